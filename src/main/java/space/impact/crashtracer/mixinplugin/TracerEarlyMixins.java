/*
 * Registers this mod's early mixins with Forge for Minecraft 1.7.10 and records the launch
 * environment for the tracer. getMixinConfig registers the Mixin error handler and names the
 * config file, and getMixins chooses the mixins by side. injectData receives FML's launch data. It
 * starts TracerBootstrap from the game directory, attaches early log capture, and records each
 * coremod and tweaker it can find.
 */
package space.impact.crashtracer.mixinplugin;

import com.gtnewhorizon.gtnhmixins.IEarlyMixinLoader;

import cpw.mods.fml.relauncher.FMLLaunchHandler;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixins;

import space.impact.crashtracer.bootstrap.EarlyLaunchCapture;
import space.impact.crashtracer.bootstrap.TracerBootstrap;

@IFMLLoadingPlugin.MCVersion("1.7.10")
@IFMLLoadingPlugin.TransformerExclusions("space.impact.crashtracer.mixinplugin")
public final class TracerEarlyMixins implements IFMLLoadingPlugin, IEarlyMixinLoader {
    @Override
    public String getMixinConfig() {
        // The handler is registered by class name, so prepare and apply failures in this config
        // are routed to TracerMixinErrors.
        Mixins.registerErrorHandlerClass("space.impact.crashtracer.mixinplugin.TracerMixinErrors");
        return "mixins.crashtracer.early.json";
    }

    @Override
    public List<String> getMixins(Set<String> loadedCoreMods) {
        List<String> accepted = new ArrayList<>(Arrays.asList(
            "minecraft.CrashReportMixin",
            "minecraft.ServerTickMixin",
            "minecraft.NetworkManagerMixin",
            "forge.LoadControllerMixin"
        ));
        // ClientTickMixin is added only when FML reports the client side; the other four mixins
        // load on both sides.
        if (FMLLaunchHandler.side().isClient()) accepted.add("minecraft.ClientTickMixin");
        for (String coreMod : loadedCoreMods) {
            // Only names are available here, so entries ending in "Tweaker" are recorded as
            // tweakers and the rest as coremods with location "unknown".
            if (coreMod.endsWith("Tweaker")) TracerBootstrap.tweaker(coreMod);
            else TracerBootstrap.coremod(coreMod, "unknown");
        }
        return accepted;
    }

    @Override public String[] getASMTransformerClass() { return new String[0]; }
    @Override public String getModContainerClass() { return null; }
    @Override public String getSetupClass() { return null; }

    @Override
    public void injectData(Map<String, Object> data) {
        Object mcLocation = data.get("mcLocation");
        // When mcLocation is missing or not a File, initialize is skipped and the later steps
        // still run.
        if (mcLocation instanceof File) TracerBootstrap.initialize((File) mcLocation);
        // Each step has its own try block, so a failure in one does not skip the next; an attach
        // failure becomes a single UNAVAILABLE event.
        try {
            EarlyLaunchCapture.attach();
        } catch (Throwable t) {
            TracerBootstrap.event("ADAPTER", "early-launch-log", t.getClass().getName(), "UNAVAILABLE");
        }
        try {
            Object list = data.get("coremodList");
            if (list instanceof Iterable<?>) {
                for (Object item : (Iterable<?>) list) {
                    // Reflection reads the coreModInstance and location fields of each entry. A
                    // missing field or a null plugin throws and ends the loop, so entries already
                    // recorded stay and one PARTIAL event is logged.
                    Field pluginField = item.getClass().getDeclaredField("coreModInstance");
                    Field locationField = item.getClass().getDeclaredField("location");
                    pluginField.setAccessible(true);
                    locationField.setAccessible(true);
                    Object plugin = pluginField.get(item);
                    Object location = locationField.get(item);
                    // A null location falls back to the code source of the plugin class, when the
                    // class has one.
                    if (location == null && plugin.getClass().getProtectionDomain().getCodeSource() != null) {
                        location = plugin.getClass().getProtectionDomain().getCodeSource().getLocation();
                    }
                    TracerBootstrap.coremod(plugin.getClass().getName(), location == null ? "unknown" : location.toString());
                }
            }
        } catch (Throwable t) {
            TracerBootstrap.event("COREMOD", "inventory", t.getClass().getName(), "PARTIAL");
        }
        try {
            // Both blackboard keys are scanned. String entries are recorded as they are, other
            // objects by class name, and nulls are skipped; any failure is silently dropped.
            for (String key : new String[] { "Tweaks", "TweakClasses" }) {
                Object value = net.minecraft.launchwrapper.Launch.blackboard.get(key);
                if (value instanceof Iterable<?>) {
                    for (Object tweak : (Iterable<?>) value) {
                        if (tweak != null) {
                            TracerBootstrap.tweaker(tweak instanceof String ? (String) tweak : tweak.getClass().getName());
                        }
                    }
                }
            }
        } catch (Throwable ignored) { }
        // With the experimental option on, only a DEFERRED event is logged; no transformer is
        // traced at this stage.
        if (TracerBootstrap.getOptions().experimentalTransformers) {
            TracerBootstrap.event("ADAPTER", "transformers", "Awaiting FML preInit; early transforms are not traced", "DEFERRED");
        }
    }

    @Override public String getAccessTransformerClass() { return null; }
}
