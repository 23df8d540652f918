// Replacement for outside code: a parameter wrapper's error raised while a template renders.
package ai.grazie.tasks.provider.prompt.velocity.resources.model

class VelocityParameterException(override val message: String, cause: Throwable) : RuntimeException(message, cause)
