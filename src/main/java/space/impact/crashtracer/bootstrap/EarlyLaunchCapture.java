/*
 * Listens to LaunchWrapper's log for the error it logs when the game cannot start ("Unable to launch",
 * with the exception), and hands that exception to TracerBootstrap.launchFailure. This is how a launch
 * that fails before FML starts reaches the tracer.
 */
package space.impact.crashtracer.bootstrap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;

public final class EarlyLaunchCapture extends AbstractAppender {
    private EarlyLaunchCapture() { super("CrashTracer-launch", null, null, true); }

    /**
     * Throws when log4j has no core LoggerContext; the caller records the adapter as unavailable.
     */
    public static void attach() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        EarlyLaunchCapture appender = new EarlyLaunchCapture();
        appender.start();
        context.getConfiguration().getLoggerConfig("LaunchWrapper").addAppender(appender, Level.ERROR, null);
        context.updateLoggers();
    }

    @Override
    public void append(LogEvent event) {
        if ("LaunchWrapper".equals(event.getLoggerName()) && event.getThrown() != null && event.getMessage() != null
            && "Unable to launch".equals(event.getMessage().getFormattedMessage())) {
            TracerBootstrap.launchFailure(event.getThrown());
        }
    }
}
