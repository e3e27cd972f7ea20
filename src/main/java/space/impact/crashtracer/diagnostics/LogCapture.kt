/*
 * Registers a Log4j appender that copies warning, error and fatal log events into tracer events.
 * Message text and exception messages pass through SensitiveText.clean first. attach must run
 * before any events are captured, and close detaches from the same logger configs that attach
 * recorded.
 */
package space.impact.crashtracer.diagnostics

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.LoggerConfig
import space.impact.crashtracer.bootstrap.TracerBootstrap

class LogCapture : AbstractAppender("CrashTracer-history", null, null, true), AutoCloseable {
	private var context: LoggerContext? = null
	private var targets: List<LoggerConfig> = emptyList()
	fun attach() {
		val ctx = LogManager.getContext(false) as? LoggerContext ?: return
		val configuration = ctx.configuration
		context = ctx
		// The root logger plus every non-additive logger, because events from non-additive loggers
		// never reach the root; distinct stops the same config from getting the appender twice.
		targets = (listOf(configuration.getLoggerConfig(LogManager.ROOT_LOGGER_NAME)) + configuration.loggers.values.filter { !it.isAdditive }).distinct()
		start()
		targets.forEach { it.addAppender(this, Level.WARN, null) }
		ctx.updateLoggers()
	}

	override fun append(event: LogEvent) {
		runCatching {
			if (event.level !in setOf(Level.WARN, Level.ERROR, Level.FATAL)) return
			// The message is cut to 4096 characters before cleaning, and runCatching swallows any
			// failure so logging callers never see it.
			TracerBootstrap.event("LOG", event.loggerName, SensitiveText.clean(event.message?.formattedMessage.orEmpty().take(4096)), event.level.name())
			event.thrown?.let { TracerBootstrap.event("LOG_EXCEPTION", event.loggerName, "${it.javaClass.name}: ${SensitiveText.clean(it.message.orEmpty())}", event.level.name()) }
		}
	}

	override fun close() {
		targets.forEach { it.removeAppender(name) }
		context?.updateLoggers()
		stop()
	}
}
