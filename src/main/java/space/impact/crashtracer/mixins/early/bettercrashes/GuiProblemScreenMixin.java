/*
 * Extends the BetterCrashes problem screen with a support-archive button for crashes the tracer
 * has an incident for. Attach looks up the incident, links the report, requests a support bundle
 * and adds the button; it runs at the end of initGui, and again before drawing whenever the button
 * is absent. Each frame the button is resized, placed on the bottom row, enabled and relabelled
 * from the bundle status. The screen's summary text is replaced by the bundle summary, and
 * getButtonY is lowered to leave room. A click opens the archive's folder or asks for the bundle
 * again; a failure to open the folder is shown as red text.
 */
package space.impact.crashtracer.mixins.early.bettercrashes;

import java.io.File;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;
import net.minecraft.crash.CrashReport;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import space.impact.crashtracer.bootstrap.TracerBootstrap;
import space.impact.crashtracer.diagnostics.BundleStatus;
import space.impact.crashtracer.diagnostics.SupportBundle;
import space.impact.crashtracer.diagnostics.TracerRuntime;

@Pseudo
@Mixin(targets = "vfyjxf.bettercrashes.utils.GuiProblemScreen", remap = false)
public abstract class GuiProblemScreenMixin extends GuiScreen {
    @Shadow @Final protected CrashReport report;
    /**
     * Null means no incident; the summary, draw and click hooks then leave the screen as it is.
     */
    @Unique private File crashtracer$incident;
    /**
     * The draw and click hooks find the added button only by comparing this id.
     */
    @Unique private static final int CRASHTRACER_ARCHIVE = 1734001;
    /**
     * The message shown after the folder fails to open, or null when there is none.
     */
    @Unique private String crashtracer$folderError;

    @Inject(method = {"initGui", "func_73866_w_"}, at = @At("TAIL"), remap = false, require = 1)
    private void crashtracer$init(CallbackInfo ci) {
        crashtracer$attach();
    }

    @Unique
    private void crashtracer$attach() {
        try {
            // A null incident returns before any button is added. Any throwable resets the field
            // to null, so the screen falls back to its unmodified behaviour.
            crashtracer$incident = TracerBootstrap.incidentFor(report.func_71505_b());
            if (crashtracer$incident == null) return;
            TracerBootstrap.linkMinecraftReport(report.func_71505_b(), report.func_71497_f());
            TracerRuntime.requestSupport(report.func_71505_b());
            // The button is created at 0,0; its real size and position are set by the draw hook on
            // every frame.
            this.field_146292_n.add(new GuiButton(
                CRASHTRACER_ARCHIVE,
                0,
                0,
                280,
                20,
                I18n.func_135052_a("crashtracer.gui.preparing")
            ));
        } catch (Throwable ignored) { crashtracer$incident = null; }
    }

    @Inject(
        method = "getButtonY",
        at = @At("RETURN"),
        cancellable = true,
        remap = false,
        require = 1
    )
    private void crashtracer$reserveArchiveRow(CallbackInfoReturnable<Integer> callback) {
        // This uses the lookup directly rather than the cached field. When an incident exists, the
        // returned y moves up 24 pixels, a 20-pixel button plus a gap, so 200 becomes 176.
        if (TracerBootstrap.incidentFor(report.func_71505_b()) != null) {
            callback.setReturnValue(callback.getReturnValue() - 24);
        }
    }

    @ModifyArg(
        method = {"drawScreen", "func_73863_a"},
        at = @At(
            value = "INVOKE",
            target = "Lvfyjxf/bettercrashes/utils/GuiProblemScreen;drawLongString(Lnet/minecraft/client/gui/FontRenderer;Ljava/lang/String;IIII)I",
            remap = false
        ),
        index = 1,
        remap = false,
        require = 1
    )
    private String crashtracer$summary(String original) {
        // A null status shows the wait text. The summary's language is Russian only when the key
        // "crashtracer.language" translates to "ru". Element 0 is the lead text and element 1 the
        // cause; a shorter list throws and falls back to the original text.
        if (crashtracer$incident == null) return original;
        try {
            BundleStatus status = SupportBundle.INSTANCE.state(crashtracer$incident);
            if (status == null) {
                return I18n.func_135052_a("crashtracer.gui.wait");
            }
            List<String> summary = "ru".equals(I18n.func_135052_a("crashtracer.language"))
                ? status.getSummary().getRussian()
                : status.getSummary().getEnglish();
            String detail = summary.get(1);
            String suffix = " " + I18n.func_135052_a("crashtracer.gui.send");
            String compact = summary.get(0) + " " + detail + suffix;
            // Shorten the cause until the text fits in four wrapped lines
            while (field_146289_q.func_78271_c(compact, 340).size() > 4 && detail.length() > 32) {
                // Each pass drops 8 characters and appends an ellipsis. A 100-character cause that
                // never fits stops at 28 characters after 9 passes.
                detail = detail.substring(0, detail.length() - 8);
                compact = summary.get(0) + " " + detail + "…" + suffix;
            }
            return compact;
        } catch (Throwable ignored) {
            return original;
        }
    }

    @Inject(
        method = {"drawScreen", "func_73863_a"},
        at = @At("HEAD"),
        remap = false,
        require = 1
    )
    private void crashtracer$draw(int mouseX, int mouseY, float partialTicks, CallbackInfo callback) {
        // When the button is missing, attach runs again. With no incident it therefore retries the
        // lookup on every frame.
        boolean present = false;
        for (Object component : field_146292_n) {
            if (((GuiButton) component).field_146127_k == CRASHTRACER_ARCHIVE) present = true;
        }
        if (!present) crashtracer$attach();
        if (crashtracer$incident == null) return;
        try {
            BundleStatus status = SupportBundle.INSTANCE.state(crashtracer$incident);
            for (Object component : field_146292_n) {
                GuiButton button = (GuiButton) component;
                if (button.field_146127_k == CRASHTRACER_ARCHIVE) {
                    // The width is min(280, screenWidth - 32) and the button is centred 24 pixels
                    // above the bottom. For a screen 250 wide the button is 218 wide at x 16.
                    button.field_146120_f = Math.min(280, field_146294_l - 32);
                    button.field_146128_h = (field_146294_l - button.field_146120_f) / 2;
                    button.field_146129_i = field_146295_m - 24;
                    // The button is enabled only once an archive exists or the bundle has failed;
                    // the label shows open first, then retry, then preparing.
                    button.field_146124_l = status != null && (status.getArchive() != null || status.getFailed());
                    button.field_146126_j = I18n.func_135052_a(
                        status != null && status.getArchive() != null ? "crashtracer.gui.open"
                            : status != null && status.getFailed() ? "crashtracer.gui.retry" : "crashtracer.gui.preparing"
                    );
                }
            }
        } catch (Throwable ignored) { }
    }

    @Inject(method = {"drawScreen", "func_73863_a"}, at = @At("TAIL"), remap = false, require = 1)
    private void crashtracer$folderError(int mouseX, int mouseY, float partialTicks, CallbackInfo callback) {
        // The message is trimmed to the screen width minus 16 and drawn centred 36 pixels above
        // the bottom, just above the button.
        if (crashtracer$folderError != null) {
            func_73732_a(
                field_146289_q,
                field_146289_q.func_78269_a(crashtracer$folderError, field_146294_l - 16),
                field_146294_l / 2,
                field_146295_m - 36,
                0xFF9999
            );
        }
    }

    @Inject(
        method = {"actionPerformed", "func_146284_a"},
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 1
    )
    private void crashtracer$action(GuiButton button, CallbackInfo callback) {
        // Other buttons reach the original handler; the archive button cancels it.
        if (button.field_146127_k != CRASHTRACER_ARCHIVE || crashtracer$incident == null) return;
        callback.cancel();
        BundleStatus status = SupportBundle.INSTANCE.state(crashtracer$incident);
        // With no status or no archive yet, the bundle is requested again, which is how a failed
        // bundle is retried.
        if (status == null || status.getArchive() == null) {
            TracerRuntime.requestSupport(report.func_71505_b());
            return;
        }
        // The folder holding the archive is opened, not the file itself. AWT Desktop is used when
        // supported, otherwise LWJGL openURL with a file URI, and a false result raises an
        // IOException. Success clears any earlier error.
        File archive = status.getArchive().getParentFile();
        try {
            if (java.awt.Desktop.isDesktopSupported()) java.awt.Desktop.getDesktop().open(archive);
            else if (!org.lwjgl.Sys.openURL(archive.toURI().toString())) throw new java.io.IOException("Folder open failed");
            crashtracer$folderError = null;
        } catch (Exception e) {
            crashtracer$folderError = I18n.func_135052_a("crashtracer.gui.folderFailed") + " " +
                archive.getAbsolutePath();
        }
    }
}
