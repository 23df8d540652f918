/*
 * Wraps an optional JSON element so template code can read it as a string, bool, int, double or
 * list, or step into an object field or array index. Each child wrapper gets its parent's path
 * plus the parent's name, so errors name a dotted location. Any read that does not match the
 * element's type throws through typeConversionError.
 */
package ai.grazie.llm.task.prompts.velocity

import ai.grazie.tasks.provider.prompt.velocity.resources.utils.VelocityParamsWrapper

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

class JsonVelocityValueWrapper(
    override val path: List<String>,
    override val velocityName: String,
    private val element: JsonElement?
) : VelocityParamsWrapper {
    /**
     * Only JSON strings pass, so a numeric primitive such as 3, or a missing element, fails rather
     * than yielding "3".
     */
    override fun asString(): String = (element as? JsonPrimitive)?.takeIf { it.isString }?.content ?: typeConversionError("string")

    override fun asBool() = (element as? JsonPrimitive)?.booleanOrNull ?: typeConversionError("bool")

    override fun asInt() = (element as? JsonPrimitive)?.intOrNull ?: typeConversionError("int")

    override fun asDouble() = (element as? JsonPrimitive)?.doubleOrNull ?: typeConversionError("double")

    /**
     * Children are named with their index, for example items[0], and their path gains the parent's
     * name.
     */
    override fun asArray(): List<VelocityParamsWrapper> = (element as? JsonArray ?: typeConversionError("array")).mapIndexed { i, element ->
        JsonVelocityValueWrapper(path + velocityName, "$velocityName[$i]", element)
    }

    fun get(field: String): VelocityParamsWrapper = when (element) {
        is JsonObject -> JsonVelocityValueWrapper(path + velocityName, field, element[field])
        is JsonArray -> {
            // The field must parse as an integer index, such as "2"; an index outside the array
            // throws from the list lookup.
            val index = field.toIntOrNull() ?: velocityParamError { "`$field` is not an integer for array `$this`" }
            JsonVelocityValueWrapper(path + velocityName, field, element[index])
        }
        else -> velocityParamError { "failed to get field `$field`, `$this` is not an object" }
    }

    fun isNull() = element is JsonNull || element == null

    fun isEmpty() = when (element) {
        is JsonNull, null -> true
        is JsonObject -> velocityParamError { "isEmpty is not applicable to `$this`" }
        is JsonArray -> element.isEmpty()
        is JsonPrimitive -> element.content.isBlank()
    }

    /**
     * Primitives print their raw content, which keeps error messages readable.
     */
    override fun toString(): String = if (element is JsonPrimitive) element.content else "VelocityParamsWrapper($element)"
}
