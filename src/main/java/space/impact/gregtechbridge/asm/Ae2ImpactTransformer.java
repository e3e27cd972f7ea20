/*
 * Rewrites the bytecode of a fixed set of appeng classes at load time so that they link against
 * the older GregTech API class names, but only when that older layout is detected on the class
 * path. transform filters by class name and works out the detection result once, then
 * transformImpactClass parses the class into a tree and gives up early when needsRepair finds
 * nothing to adapt. Otherwise it patches specific instructions in place, deletes one guarded
 * branch in the network visualiser tool, and writes the class through a remapper that renames
 * types using IMPACT_NAMES.
 */
package space.impact.gregtechbridge.asm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.Launch;

import org.apache.logging.log4j.LogManager;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.commons.RemappingClassAdapter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

public final class Ae2ImpactTransformer implements IClassTransformer {

    /**
     * Matched against the dotted transformed name; any other class is handed back untouched.
     */
    private static final Set<String> TARGETS = new HashSet<>(Arrays.asList(
            "appeng.block.storage.BlockDrive",
            "appeng.block.storage.BlockChest",
            "appeng.items.misc.ItemEncodedPattern",
            "appeng.parts.p2p.PartP2PGT5Power",
            "appeng.items.tools.ToolNetworkVisualiser"
    ));

    /**
     * Keys are slash-separated internal names that the target classes reference, and values are
     * the names written in their place; the same table decides whether a class needs repair and
     * drives the remapper.
     */
    private static final Map<String, String> IMPACT_NAMES = new HashMap<>();

    static {
        IMPACT_NAMES.put("gregtech/api/GregTechAPI", "gregtech/api/GregTech_API");
        IMPACT_NAMES.put("gregtech/api/util/GTUtility", "gregtech/api/util/GT_Utility");
        IMPACT_NAMES.put("gregtech/api/enums/GTValues", "gregtech/api/enums/GT_Values");
        IMPACT_NAMES.put("gregtech/api/objects/GTHashSet", "gregtech/api/objects/GT_HashSet");
        IMPACT_NAMES.put("gregtech/common/items/ItemIntegratedCircuit", "gregtech/common/items/GT_IntegratedCircuit_Item");
    }

    /**
     * Null means detection has not run yet; it is computed when the first target class arrives and
     * then reused for the rest of the session.
     */
    private Boolean impact;

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // A null byte array means there is no class definition to patch, so it is passed through
        // like a non-target.
        if (bytes == null || !TARGETS.contains(transformedName)) {
            return bytes;
        }
        if (impact == null) {
            impact = isImpactPresent();
        }
        return impact ? transformImpactClass(transformedName, bytes) : bytes;
    }

    public static boolean isImpactPresent() {
        // True only when the old-name class file resource exists and the new-name one does not; if
        // both are present the result is false and target classes stay as they are.
        return Launch.classLoader.getResource("gregtech/api/GregTech_API.class") != null
                && Launch.classLoader.getResource("gregtech/api/GregTechAPI.class") == null;
    }

    static byte[] transformImpactClass(String transformedName, byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.EXPAND_FRAMES);
        // Returning the original array skips both the rewrite and the log line for classes with no
        // matching references.
        if (!needsRepair(node)) return bytes;
        for (MethodNode method : node.methods) {
            // Branch removal runs before the instruction scan, so the deleted instructions are
            // never patched.
            if (transformedName.equals("appeng.items.tools.ToolNetworkVisualiser")) removeGtnhProxyHatchBranch(method);
            // Iterates over an array snapshot, so replacing nodes with set() does not disturb the
            // loop.
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof FieldInsnNode) {
                    FieldInsnNode field = (FieldInsnNode) insn;
                    // The field read pushes one reference and the no-argument static call that
                    // replaces it also pushes one String, so the stack shape is unchanged.
                    if (field.owner.equals("gregtech/api/enums/SoundResource") && field.name.equals("IC2_MACHINES_MACHINE_OVERLOAD")) {
                        method.instructions.set(field, new MethodInsnNode(Opcodes.INVOKESTATIC,
                                "space/impact/gregtechbridge/compat/Ae2GregTechCompat", "overloadSound", "()Ljava/lang/String;", false));
                    }
                } else if (insn instanceof MethodInsnNode) {
                    MethodInsnNode call = (MethodInsnNode) insn;
                    if (call.owner.equals("gregtech/api/util/GTUtility") && call.name.equals("sendSoundToPlayers")) {
                        // Only the descriptor and owner change: the SoundResource parameter
                        // becomes a String, which matches the value that overloadSound now
                        // supplies. This must happen before the remapping pass, which would
                        // otherwise have turned the GTUtility owner into GT_Utility.
                        call.desc = call.desc.replace("Lgregtech/api/enums/SoundResource;", "Ljava/lang/String;");
                        call.owner = "space/impact/gregtechbridge/compat/Ae2GregTechCompat";
                    } else if (call.owner.equals("gregtech/api/interfaces/tileentity/IEnergyConnected")
                            && call.name.equals("injectEnergyUnits")
                            && call.desc.equals("(Lnet/minecraftforge/common/util/ForgeDirection;JJ)J")) {
                        // The interface call becomes a static call that takes the receiver as its
                        // first argument, so the receiver already on the stack is consumed
                        // unchanged.
                        method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC,
                                "space/impact/gregtechbridge/compat/Ae2GregTechCompat", "injectEnergyUnits",
                                "(Lgregtech/api/interfaces/tileentity/IEnergyConnected;Lnet/minecraftforge/common/util/ForgeDirection;JJ)J", false));
                    }
                }
            }
        }
        // COMPUTE_MAXS recomputes the maximum stack and local sizes only; stack map frames are the
        // ones read in expanded form, not recomputed.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(new RemappingClassAdapter(writer, new Remapper() {
            @Override
            public String map(String typeName) {
                // Names not in the table map to themselves; for example
                // gregtech/api/util/GTUtility becomes gregtech/api/util/GT_Utility in owners and
                // descriptors.
                return IMPACT_NAMES.getOrDefault(typeName, typeName);
            }
        }));
        LogManager.getLogger("GregTechBridge").info("Adapted AE2 class {} for GregTech Impact", transformedName);
        return writer.toByteArray();
    }

    /**
     * Returns true at the first field or method instruction whose owner is a table key, or the
     * first type instruction naming a key or the crafting input hatch class. Field and method
     * signatures themselves are not inspected.
     */
    private static boolean needsRepair(ClassNode node) {
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof FieldInsnNode && IMPACT_NAMES.containsKey(((FieldInsnNode) insn).owner)) return true;
                if (insn instanceof MethodInsnNode && IMPACT_NAMES.containsKey(((MethodInsnNode) insn).owner)) return true;
                if (insn instanceof TypeInsnNode) {
                    String type = ((TypeInsnNode) insn).desc;
                    if (IMPACT_NAMES.containsKey(type) || type.equals("gregtech/common/tileentities/machines/MTEHatchCraftingInputME")) return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the first INSTANCEOF of the hatch class and walks back to the nearest read of
     * Platform.isGTLoaded. It then expects an IFEQ as the next real instruction and deletes
     * everything from the read up to that jump's target label. Only the first match in a method is
     * handled, and any other layout throws, which makes loading the class fail.
     */
    private static void removeGtnhProxyHatchBranch(MethodNode method) {
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn instanceof TypeInsnNode && insn.getOpcode() == Opcodes.INSTANCEOF
                    && ((TypeInsnNode) insn).desc.equals("gregtech/common/tileentities/machines/MTEHatchCraftingInputME")) {
                AbstractInsnNode start = insn.getPrevious();
                while (start != null && (!(start instanceof FieldInsnNode)
                        || !((FieldInsnNode) start).owner.equals("appeng/util/Platform")
                        || !((FieldInsnNode) start).name.equals("isGTLoaded"))) start = start.getPrevious();
                if (start == null) throw new IllegalStateException("AE2 proxy hatch guard changed: " + method.name);
                AbstractInsnNode jump = start.getNext();
                while (jump != null && jump.getOpcode() < 0) jump = jump.getNext();
                if (!(jump instanceof JumpInsnNode) || jump.getOpcode() != Opcodes.IFEQ) {
                    throw new IllegalStateException("AE2 proxy hatch branch changed: " + method.name);
                }
                LabelNode end = ((JumpInsnNode) jump).label;
                Set<LabelNode> removedLabels = new HashSet<>();
                // The loop removes the guard read, the IFEQ and the guarded body, but stops before
                // the end label, so other jumps to that label stay valid.
                while (start != end) {
                    if (start == null) throw new IllegalStateException("Missing AE2 proxy hatch branch end");
                    AbstractInsnNode next = start.getNext();
                    if (start instanceof LabelNode) removedLabels.add((LabelNode) start);
                    method.instructions.remove(start);
                    start = next;
                }
                if (method.localVariables != null) {
                    // Local variable entries whose scope starts or ends at a deleted label would
                    // point at labels that are no longer in the list, so they are dropped.
                    method.localVariables.removeIf(v -> removedLabels.contains(v.start) || removedLabels.contains(v.end));
                }
                return;
            }
        }
    }
}
