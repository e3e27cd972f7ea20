/*
 * Exercises the GregTechBridge mod: its @Mod identity and event handlers, and the ASM transformer
 * that rewrites AE2 bytecode from GregTech names such as GTUtility to Impact's names such as
 * GT_Utility. It also covers which late mixins are chosen, and the mixin methods themselves,
 * invoked by name through call. Impact's presence is simulated by pointing Launch.classLoader at
 * one of two LaunchClassLoaders, only one of which has gregtech/api/GregTech_API.class on its
 * path. Tests change Launch.classLoader, the FML side and NEI's sound flag, so each test relies on
 * restore resetting them afterwards.
 */
package space.impact.gregtechbridge

import codechicken.nei.recipe.StackInfo
import com.caedis.duradisplay.utils.DurabilityLikeInfo
import cpw.mods.fml.common.Mod
import cpw.mods.fml.relauncher.FMLLaunchHandler
import cpw.mods.fml.relauncher.Side
import gregtech.GT_Mod
import gregtech.api.interfaces.metatileentity.IMetaTileEntity
import gregtech.api.interfaces.tileentity.IColoredTileEntity
import gregtech.api.interfaces.tileentity.IGregTechTileEntity
import gregtech.api.items.GT_RadioactiveCell_Item
import java.io.File
import java.lang.reflect.Modifier
import java.nio.file.Files
import java.util.function.Function
import net.minecraft.entity.player.EntityPlayer
import net.minecraft.init.Blocks
import net.minecraft.item.ItemStack
import net.minecraft.launchwrapper.IClassTransformer
import net.minecraft.launchwrapper.Launch
import net.minecraft.launchwrapper.LaunchClassLoader
import net.minecraft.tileentity.TileEntity
import net.minecraft.world.World
import net.minecraftforge.common.util.ForgeDirection
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.TypeInsnNode
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import space.impact.crashtracer.call
import space.impact.crashtracer.resourceJson
import space.impact.gregtechbridge.asm.GregTechBridgeLoadingPlugin
import space.impact.gregtechbridge.compat.Ae2GregTechCompat
import space.impact.gregtechbridge.mixinplugin.GregTechBridgeLateMixins
import space.impact.gregtechbridge.mixins.late.ae2.GregTechIntegrationMixin
import space.impact.gregtechbridge.mixins.late.duradisplay.ModSelfDrawnBarMixin
import space.impact.gregtechbridge.mixins.late.duradisplay.OverlayDurabilityLikeMixin
import space.impact.gregtechbridge.mixins.late.nee.GregTechRecipeProcessorMixin
import space.impact.gregtechbridge.mixins.late.nee.ItemUtilsMixin
import space.impact.gregtechbridge.mixins.late.nei.MetaGeneratedToolMixin
import space.impact.gregtechbridge.proxy.ClientProxy

class GregTechBridgeTest {
    /**
     * Kept so restore can put the process-wide loader back after each test.
     */
    private val original = Launch.classLoader
    /**
     * With no URLs this loader can find no GregTech_API class, which stands for an installation
     * without Impact.
     */
    private val withoutImpact = LaunchClassLoader(arrayOf())
    private val withImpact = Files.createTempDirectory("impact").toFile().let { folder ->
        File(folder, "gregtech/api").mkdirs()
        // The class file is empty, so the tests treat its mere presence on the loader's path as
        // Impact being installed.
        File(folder, "gregtech/api/GregTech_API.class").writeBytes(ByteArray(0))
        LaunchClassLoader(arrayOf(folder.toURI().toURL()))
    }

    /**
     * Runs after every test, so one test's loader, side or NEI flag never leaks into the next.
     */
    @AfterEach
    fun restore() {
        Launch.classLoader = original
        // CLIENT is the side the other tests assume; G1 expects a ClientProxy.
        FMLLaunchHandler.setSide(Side.CLIENT)
        StackInfo.pausedItemDamageSound = false
    }

    /**
     * Builds the transformer the way FML does, from the plugin's single class name, giving a fresh
     * instance on each call; single() also asserts that the plugin names exactly one transformer.
     */
    private fun transformer() = Class.forName(GregTechBridgeLoadingPlugin().asmTransformerClass.single()).newInstance() as IClassTransformer

    /**
     * Emits a minimal public class whose one static run(Object) method has a body supplied by the
     * caller. COMPUTE_MAXS lets ASM compute the stack and local sizes, so the placeholder
     * visitMaxs(0, 0) is harmless.
     */
    private fun aeClass(name: String, body: (MethodVisitor) -> Unit): ByteArray = ClassWriter(ClassWriter.COMPUTE_MAXS).apply {
        visit(V1_8, ACC_PUBLIC, name, null, "java/lang/Object", null)
        visitMethod(ACC_PUBLIC or ACC_STATIC, "run", "(Ljava/lang/Object;)V", null, null).apply { visitCode(); body(this); visitInsn(RETURN); visitMaxs(0, 0); visitEnd() }
        visitEnd()
    }.toByteArray()

    /** Every member and type an instruction names, as owner.name+desc. */
    private fun references(bytes: ByteArray) = ClassNode().also { ClassReader(bytes).accept(it, 0) }.methods.flatMap { it.instructions.toArray().toList() }.mapNotNull {
        // Loads, constants, jumps and other instructions map to null and drop out, and the order
        // follows the methods and their instructions.
        when (it) {
            is MethodInsnNode -> "${it.owner}.${it.name}${it.desc}"
            is FieldInsnNode -> "${it.owner}.${it.name}"
            is TypeInsnNode -> it.desc
            else -> null
        }
    }

    /**
     * A minimal GregTech machine tile: dead feeds isDead, and owned decides whether its meta tile
     * entity hands back this Machine or null.
     */
    class Machine(private val dead: Boolean, owned: Boolean) : TileEntity(), IGregTechTileEntity, IColoredTileEntity {
        /**
         * In this lambda, this is the enclosing Machine, not the meta tile entity.
         */
        private val meta = IMetaTileEntity { if (owned) this else null }
        var color: Byte = 3
        override fun getMetaTileEntity() = meta
        override fun isDead() = dead
        override fun getColorization() = color
        /**
         * Stores the new colour and returns it, so tests can read the result through color.
         */
        override fun setColorization(value: Byte) = value.also { color = it }
    }

    @Test
    fun `G1 the mod object carries BuildConfig's identity and hands each event to the side's proxy`() {
        val mod = GregTechBridgeMod::class.java.getAnnotation(Mod::class.java)
        assertEquals(listOf("gregtechbridge", "GregTechBridge", "1.0.3", "net.shadowfacts.forgelin.KotlinAdapter"), listOf(mod.modid, mod.name, mod.version, mod.modLanguageAdapter))
        // A ClientProxy is expected because restore leaves the side on CLIENT.
        assertTrue(GregTechBridgeMod.proxy is ClientProxy)
        val handlers = GregTechBridgeMod::class.java.methods.filter { it.isAnnotationPresent(Mod.EventHandler::class.java) }
        assertEquals(8, handlers.size)
        // Each of the eight handlers is invoked on the mod object with a new instance of its one
        // parameter type. This works because every event class used has a no-argument constructor,
        // and the test passes as long as no handler throws.
        handlers.forEach { it.invoke(GregTechBridgeMod, it.parameterTypes.single().newInstance()) }
    }

    @Test
    fun `G2 the plugin's transformer moves AE2 to Impact's names only when Impact is present`() {
        // Pushes long 0, calls GTUtility.getTier(J)B and pops the byte result.
        val bytes = aeClass("appeng/block/storage/BlockDrive") { it.visitInsn(LCONST_0); it.visitMethodInsn(INVOKESTATIC, "gregtech/api/util/GTUtility", "getTier", "(J)B", false); it.visitInsn(POP) }
        Launch.classLoader = withImpact
        // Only the owner is renamed, to GT_Utility; the name and descriptor stay the same.
        assertEquals(listOf("gregtech/api/util/GT_Utility.getTier(J)B"), references(transformer().transform("appeng.block.storage.BlockDrive", "appeng.block.storage.BlockDrive", bytes)))
        // A class outside the targeted names comes back as the very same array.
        assertSame(bytes, transformer().transform("appeng.block.storage.Other", "appeng.block.storage.Other", bytes))
        Launch.classLoader = withoutImpact
        // Without Impact, even the targeted class is returned unchanged.
        assertSame(bytes, transformer().transform("appeng.block.storage.BlockDrive", "appeng.block.storage.BlockDrive", bytes))
    }

    @Test
    fun `sound and energy calls go to the compat object and the proxy-hatch branch is dropped`() {
        val bytes = aeClass("appeng/items/tools/ToolNetworkVisualiser") { m ->
            val skip = Label()
            // When isGTLoaded is false, execution jumps past the crafting-input-hatch instanceof
            // check.
            m.visitFieldInsn(GETSTATIC, "appeng/util/Platform", "isGTLoaded", "Z"); m.visitJumpInsn(IFEQ, skip)
            m.visitVarInsn(ALOAD, 0); m.visitTypeInsn(INSTANCEOF, "gregtech/common/tileentities/machines/MTEHatchCraftingInputME"); m.visitInsn(POP)
            m.visitLabel(skip)
            m.visitVarInsn(ALOAD, 0); m.visitTypeInsn(CHECKCAST, "gregtech/api/interfaces/tileentity/IEnergyConnected")
            m.visitFieldInsn(GETSTATIC, "net/minecraftforge/common/util/ForgeDirection", "UP", "Lnet/minecraftforge/common/util/ForgeDirection;")
            m.visitInsn(LCONST_0); m.visitInsn(LCONST_1)
            // POP2 drops the long that injectEnergyUnits returns.
            m.visitMethodInsn(INVOKEINTERFACE, "gregtech/api/interfaces/tileentity/IEnergyConnected", "injectEnergyUnits", "(Lnet/minecraftforge/common/util/ForgeDirection;JJ)J", true); m.visitInsn(POP2)
            // The arguments are a null world, the sound constant, two float 1s and three double
            // 0s.
            m.visitInsn(ACONST_NULL); m.visitFieldInsn(GETSTATIC, "gregtech/api/enums/SoundResource", "IC2_MACHINES_MACHINE_OVERLOAD", "Lgregtech/api/enums/SoundResource;")
            m.visitInsn(FCONST_1); m.visitInsn(FCONST_1); m.visitInsn(DCONST_0); m.visitInsn(DCONST_0); m.visitInsn(DCONST_0)
            m.visitMethodInsn(INVOKESTATIC, "gregtech/api/util/GTUtility", "sendSoundToPlayers", "(Lnet/minecraft/world/World;Lgregtech/api/enums/SoundResource;FFDDD)Z", false); m.visitInsn(POP)
        }
        Launch.classLoader = withImpact
        val references = references(transformer().transform("appeng.items.tools.ToolNetworkVisualiser", "appeng.items.tools.ToolNetworkVisualiser", bytes))
        val compat = Ae2GregTechCompat::class.java.methods.filter { Modifier.isStatic(it.modifiers) }.map { "space/impact/gregtechbridge/compat/Ae2GregTechCompat.${it.name}${Type.getMethodDescriptor(it)}" }
        val calls = references.filter { it.startsWith("space/impact/gregtechbridge/compat/Ae2GregTechCompat.") }
        // The calls appear in instruction order: the energy call, then overloadSound in place of
        // the SoundResource field read, then the sound call.
        assertEquals(listOf("injectEnergyUnits", "overloadSound", "sendSoundToPlayers"), calls.map { it.substringAfter('.').substringBefore('(') })
        // Every rewritten call must match the name and descriptor of one of Ae2GregTechCompat's
        // static methods, or it would not link.
        assertTrue(compat.containsAll(calls), calls.toString())
        // The guarded hatch branch, its flag and every SoundResource reference must all be gone.
        assertFalse(references.any { it.contains("MTEHatchCraftingInputME") || it.contains("isGTLoaded") || it.contains("SoundResource") }, references.toString())
    }

    @Test
    fun `G3 late mixins follow the side, Impact's presence and the loaded mods`() {
        val all = setOf("appliedenergistics2", "gregtech", "NotEnoughItems", "neenergistics", "duradisplay")
        val config = resourceJson(GregTechBridgeLateMixins().mixinConfig)
        fun mixins(side: Side, loader: LaunchClassLoader, mods: Set<String> = all): List<String> {
            FMLLaunchHandler.setSide(side)
            Launch.classLoader = loader
            // Each returned name is resolved without initialisation in the config's package, so a
            // name without a class fails here.
            return GregTechBridgeLateMixins().getMixins(mods).onEach { Class.forName(config.get("package").asString + "." + it, false, javaClass.classLoader) }
        }
        // The AE2 and NEE mixins need Impact but not a side; the client group needs the client
        // side and the duradisplay mod.
        val ae2 = listOf("ae2.GregTechIntegrationMixin", "nee.GregTechRecipeProcessorMixin", "nee.ItemUtilsMixin")
        val client = listOf("nei.MetaGeneratedToolMixin", "duradisplay.OverlayDurabilityLikeMixin", "duradisplay.ModSelfDrawnBarMixin")
        assertEquals(ae2 + client, mixins(Side.CLIENT, withImpact))
        assertEquals(ae2, mixins(Side.SERVER, withImpact))
        assertEquals(client, mixins(Side.CLIENT, withoutImpact))
        // Without duradisplay, both DuraDisplay mixins drop out and only the NEI one is left.
        assertEquals(listOf("nei.MetaGeneratedToolMixin"), mixins(Side.CLIENT, withoutImpact, all - "duradisplay"))
    }

    @Test
    fun `G4 the AE2 integration hashes GregTech machines and removes colours`() {
        val mixin = object : GregTechIntegrationMixin() {}
        // A live owned machine hashes to 2, while a dead or unowned one hashes to 1.
        assertEquals(listOf(2, 1, 1), listOf(Machine(false, true), Machine(true, true), Machine(false, false)).map { mixin.getGTMachineHash(it) })
        val world = World()
        val player = EntityPlayer().apply { field_70170_p = world }
        world.func_147465_d(0, 0, 0, Blocks.field_150399_cn, 4, 3)
        // Recolouring the block placed at the origin succeeds and replaces it with
        // Blocks.field_150359_w.
        assertTrue(mixin.removeColor(player, 0, 0, 0, ForgeDirection.UP))
        assertSame(Blocks.field_150359_w, world.func_147439_a(0, 0, 0))
        val machine = Machine(false, true)
        world.func_147455_a(1, 1, 1, machine)
        // The first call sets the machine's colour to -1 and returns true; the second finds
        // nothing to remove and returns false.
        assertEquals(listOf(true, false), List(2) { mixin.removeColor(player, 1, 1, 1, ForgeDirection.UP) })
        assertEquals((-1).toByte(), machine.color)
    }

    @Test
    fun `G5 NEE loads GregTech classes by Impact's names`() {
        // The mixin methods are called with no instance; each maps a class name to Impact's name.
        assertEquals("gregtech.nei.GT_NEI_DefaultHandler", call(null, GregTechRecipeProcessorMixin::class.java, "gregtechbridge\$handlerClass", "gregtech.nei.GTNEIDefaultHandler"))
        assertEquals("gregtech.api.items.GT_MetaGenerated_Tool", call(null, ItemUtilsMixin::class.java, "gregtechbridge\$toolClass", "gregtech.api.items.MetaGeneratedTool"))
    }

    @Test
    fun `G6 GregTech tools stay silent while NEI pauses item damage sounds`() {
        val mixin = object : MetaGeneratedToolMixin() {}
        // Collects the results of the tool-sound check and the breaking-sound check, using
        // "random.break" with 1 and 1f.
        fun sounds() = listOf(call(mixin, MetaGeneratedToolMixin::class.java, "gregtechbridge\$toolSound", true), call(mixin, MetaGeneratedToolMixin::class.java, "gregtechbridge\$breakingSound", "random.break", 1, 1f))
        assertEquals(listOf(true, true), sounds())
        StackInfo.pausedItemDamageSound = true
        // While NEI pauses item damage sounds, both checks return false.
        assertEquals(listOf(false, false), sounds())
    }

    @Test
    fun `G7 DuraDisplay changes GregTech's bars, restores them and maps item classes`() {
        // The proxy is shared GregTech state, so its flags carry over across the calls below.
        val proxy = GT_Mod.gregtechproxy
        val change = CallbackInfo("changeGTDurabilitybar", true)
        call(null, ModSelfDrawnBarMixin::class.java, "gregtechbridge\$changeDurabilityBar", false, change)
        call(null, ModSelfDrawnBarMixin::class.java, "gregtechbridge\$changeChargeBar", false, CallbackInfo("changeGTChargebar", true))
        // Both change calls turn their bar flag off, and the durability change also cancels its
        // callback.
        assertEquals(listOf(false, false, true), listOf(proxy.mRenderItemDurabilityBar, proxy.mRenderItemChargeBar, change.isCancelled))
        // The flag is already false when this second change runs, yet the restores below must
        // still give true, so the value restored is not taken from that call.
        call(null, ModSelfDrawnBarMixin::class.java, "gregtechbridge\$changeDurabilityBar", false, CallbackInfo("changeGTDurabilitybar", true))
        call(null, ModSelfDrawnBarMixin::class.java, "gregtechbridge\$restoreDurabilityBar", CallbackInfo("restoreGTDurabilitybar", true))
        call(null, ModSelfDrawnBarMixin::class.java, "gregtechbridge\$restoreChargeBar", CallbackInfo("restoreGTChargebar", true))
        assertEquals(listOf(true, true), listOf(proxy.mRenderItemDurabilityBar, proxy.mRenderItemChargeBar))

        val overlay = object : OverlayDurabilityLikeMixin() {}
        val type = OverlayDurabilityLikeMixin::class.java
        assertEquals("gregtech.common.items.GT_MetaGenerated_Item_01", call(overlay, type, "gregtechbridge\$replaceItemClass", "gregtech.common.items.MetaGeneratedItem01"))
        val handler = Function<ItemStack, DurabilityLikeInfo> { DurabilityLikeInfo.of(0.0, 1.0) }
        // The MetaBaseItem handler is passed through as the same instance.
        assertSame(handler, call(overlay, type, "gregtechbridge\$replaceItemHandler", handler, "gregtech.api.items.MetaBaseItem", handler))
        @Suppress("UNCHECKED_CAST")
        val cell = (call(overlay, type, "gregtechbridge\$replaceItemHandler", handler, "gregtech.api.items.ItemRadioactiveCell", handler) as Function<ItemStack, DurabilityLikeInfo>)
            .apply(ItemStack(GT_RadioactiveCell_Item(100), 1, 30))
        // The cell is built with 100 and the stack carries damage 30, so the new handler gives 100
        // - 30 = 70 out of 100.
        assertEquals(70.0 to 100.0, cell.current to cell.max)
    }
}
