// Replacement for outside code: the parameter wrapper that Velocity templates read.
package ai.grazie.tasks.provider.prompt.velocity.resources.utils

interface VelocityParamsWrapper {
    val path: List<String>
    val velocityName: String

    fun asString(): String
    fun asBool(): Boolean
    fun asInt(): Int
    fun asDouble(): Double
    fun asArray(): List<VelocityParamsWrapper>
}
