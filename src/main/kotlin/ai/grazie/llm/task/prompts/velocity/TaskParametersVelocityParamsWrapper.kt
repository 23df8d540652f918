/*
 * Acts as the root wrapper for task parameters, named "params" with an empty path, and cannot be
 * converted to any scalar or array. get wraps each field value in JsonVelocityValueWrapper. The
 * extension helpers throw errors prefixed with the dotted location of the failing value.
 */
package ai.grazie.llm.task.prompts.velocity

import ai.grazie.tasks.provider.prompt.velocity.resources.utils.VelocityParamsWrapper
import ai.grazie.utils.data.DataHolder

class TaskParametersVelocityParamsWrapper(val params: DataHolder) : VelocityParamsWrapper {
    override val velocityName: String = "params"
    override val path: List<String> = listOf()

    override fun asString() = typeConversionError("string")

    override fun asBool() = typeConversionError("bool")

    override fun asInt() = typeConversionError("int")

    override fun asDouble() = typeConversionError("double")

    override fun asArray() = typeConversionError("array")

    /**
     * Children get the path ["params"], so a field "user" reports as params.user.
     */
    fun get(field: String): VelocityParamsWrapper = JsonVelocityValueWrapper(listOf(velocityName) + path, field, params.get(field))

    fun isNull() = false

    fun isEmpty() = params.isEmpty()

    override fun toString(): String = "$velocityName($params)"
}

fun VelocityParamsWrapper.typeConversionError(type: String): Nothing = velocityParamError { "`$this` cannot be converted to $type" }

/**
 * error throws IllegalStateException, with the message prefixed by the value's dotted location.
 */
fun VelocityParamsWrapper.velocityParamError(body: () -> String): Nothing =
    error("${this.toFqdn()}: ${body()}")

/**
 * For a path ["params","items"] and name "items[0]", this gives "params.items.items[0]".
 */
private fun VelocityParamsWrapper.toFqdn(): String = (path + velocityName).joinToString(".")
