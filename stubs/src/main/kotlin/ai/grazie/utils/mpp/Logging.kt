// Replacement for outside code: multiplatform logger facade, handing on to kotlin-logging.
package ai.grazie.utils.mpp

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

class MPPLogger(private val logger: KLogger) {
    fun warning(message: () -> Any?) = logger.warn(message)
    fun error(message: () -> Any?) = logger.error(message)
    fun error(t: Throwable?, message: () -> Any?) = logger.error(t, message)
}

object LoggerFactory {
    fun create(name: String): MPPLogger = MPPLogger(KotlinLogging.logger(name))
}

inline fun <reified T : Any> LoggerFactory.create(): MPPLogger = create(T::class.qualifiedName ?: T::class.java.name)
