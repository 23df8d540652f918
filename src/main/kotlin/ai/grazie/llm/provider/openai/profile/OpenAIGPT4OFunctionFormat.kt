/*
 * Converts LLM function definitions, each carrying a JSON schema for its parameters, into a
 * TypeScript-like text block inside a `functions` namespace. formatFunctionDefinitions hands each
 * schema's root object to formatObjectProperties, which writes one line per property.
 * formatTypeCompositionOrType then chooses between a plain type and the anyOf/oneOf/allOf/not
 * combinators, and it recurses back into property formatting, two spaces deeper, for nested
 * objects. All output goes into one StringBuilder passed down the calls, so the order of the
 * appends is the order of the text.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Renders function definitions as a TypeScript-like `functions` namespace.
 */
object OpenAIGPT4OFunctionFormat {

    /**
     * A function gets `() => any` when its schema is absent, its root is not a JSON object, or the
     * root has no non-empty "properties" object. Otherwise it gets a single object parameter. The
     * result has no trailing newline.
     */
    fun formatFunctionDefinitions(functions: List<LLMFunction>): String {
        return buildString {
            appendLine("namespace functions {")
            appendLine()

            functions.forEach { function ->
                if (!function.description.isNullOrBlank()) {
                    appendLine("// ${function.description}")
                }

                val schema = function.parameters?.schema
                val jsonElement =
                    (schema?.json?.parseJsonElement(schema.content) as? JsonObject)
                val properties =
                    jsonElement?.get("properties") as? JsonObject

                if (jsonElement == null || properties == null || properties.isEmpty()) {
                    appendLine("type ${function.name} = () => any;")
                } else {
                    appendLine("type ${function.name} = (_: {")
                    // Indent 0 marks the top level, where each property's description is also
                    // written as a comment line above it.
                    formatObjectProperties(this, jsonElement, 0)
                    appendLine("}) => any;")
                }

                appendLine()
            }

            append("} // namespace functions")
        }
    }

    private val logger: MPPLogger = LoggerFactory.create("ai.grazie.llm.provider.openai.profile.OpenAIFunctionFormat")

    private fun formatObjectProperties(result: StringBuilder, parameters: JsonObject, indent: Int) {
        val properties = parameters["properties"] as? JsonObject ?: return
        if (properties.isEmpty()) {
            return
        }

        val isTopLevel = indent == 0
        // Only string entries of "required" count. When "required" is missing, every property gets
        // the "?" optional marker.
        val requiredParams = asListOrEmpty(parameters["required"])
            .mapNotNull { primitiveContentOrNull(it) }

        for (propertyName in properties.keys) {
            // A property whose schema is not a JSON object is skipped silently.
            val props = properties[propertyName] as? JsonObject ?: continue

            if (isTopLevel) {
                val description = props["description"]?.let { primitiveContentOrNull(it) }
                if (!description.isNullOrEmpty()) {
                    result.appendLine("// $description")
                }
            }

            // For example, an optional property `size` with type "integer" renders as `size?:
            // integer,`, followed by any trailing comment.
            result.append(" ".repeat(indent))
            result.append(propertyName)
            if (propertyName !in requiredParams) {
                result.append("?")
            }

            result.append(": ")
            formatTypeCompositionOrType(props, indent, result)
            result.append(",")
            formatTypeComment(props, result)
            result.appendLine()
        }
    }

    private fun formatTypeCompositionOrType(props: JsonObject, indent: Int, result: StringBuilder) {
        when {
            // "type" takes precedence over the combinators. A schema with none of these keys
            // reaches formatType with a null type and prints its enum values or `any`.
            props.containsKey("type") -> formatType(props, indent, result)
            // anyOf and oneOf both become an unparenthesized union, while allOf wraps each member
            // in parentheses and joins them with `&`.
            props.contains("anyOf") -> formatBareTypeComposition(props, result, indent, "anyOf", "|")
            props.contains("oneOf") -> formatBareTypeComposition(props, result, indent, "oneOf", "|")
            props.contains("allOf") -> formatTypeComposition(props, result, indent, "allOf", "&")
            props.contains("not") -> formatTypeCompositionExclude(props, result, indent, "not", "&")
            else -> formatType(props, indent, result)
        }
    }

    private fun formatTypeComment(props: JsonObject, result: StringBuilder) {
        // Only schemas with an explicit "type" key get a trailing comment.
        if (!props.containsKey("type")) return
        val stringFormatKeys = listOf(
            "enum",
            "items",
            "type",
            "properties",
            "deprecated",
            "readOnly",
            "writeOnly",
            "uniqueItems"
        )

        // The leftover keys, such as description or minimum, are written as `key: value` pairs
        // separated by ", ". For example, {"type":"integer","minimum":1} yields ` // minimum:
        // 1.0`.
        val propsFiltered = props
            .filterKeys { it !in stringFormatKeys }
            .toList()
        propsFiltered.forEachIndexed { idx, (key, value) ->
            if (idx == 0) result.append(" // ")
            if (key == "pattern" && value is JsonPrimitive) {
                // A pattern is shown as a regex literal rather than as a quoted string.
                result.append("$key: /${value.content}/")
            } else {
                result.append("$key: ${stringify(value)}")
            }
            if (idx < propsFiltered.size - 1) result.append(", ")
        }
    }

    private fun formatTypeComposition(
        props: JsonObject,
        result: StringBuilder,
        indent: Int,
        key: String,
        operator: String
    ) {
        // Members of the combinator array that are not objects are dropped, and an empty array
        // appends nothing.
        val values = asListOrEmpty(props[key]).filterIsInstance<JsonObject>()
        values.forEachIndexed { idx, value ->
            if (idx != 0) result.append(" $operator ")
            result.append("(")
            formatTypeCompositionOrType(value, indent, result)
            result.append(")")
        }
    }

    private fun formatTypeCompositionExclude(
        props: JsonObject,
        result: StringBuilder,
        indent: Int,
        key: String,
        operator: String
    ) {
        // When the "not" value is not an object, nothing is appended and the property line is left
        // as `name: ,`.
        val type = props[key] as? JsonObject ?: return
        result.append("Exclude<any, ")
        formatTypeCompositionOrType(type, indent, result)
        result.append(">")
    }

    private fun formatBareTypeComposition(
        props: JsonObject,
        result: StringBuilder,
        indent: Int,
        key: String,
        operator: String
    ) {
        val values = asListOrEmpty(props[key]).filterIsInstance<JsonObject>()
        values.forEachIndexed { idx, value ->
            if (idx != 0) result.append(" $operator ")
            formatTypeCompositionOrType(value, indent, result)
        }
    }

    private fun formatType(props: JsonObject, indent: Int, result: StringBuilder) {
        // Only a string-valued "type" is matched. An array-valued type such as ["string","null"]
        // lands in the null branch.
        when (val type = (props["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content) {
            "string" -> {
                if (props.containsKey("enum")) {
                    result.append(stringifyEnumValuesOrEmpty(props))
                } else {
                    result.append("string")
                }
            }

            "number", "integer" -> {
                if (props.containsKey("enum")) {
                    result.append(stringifyEnumValuesOrEmpty(props))
                } else {
                    // The schema name is written as it stands, so "integer" appears as `integer`.
                    result.append(type)
                }
            }

            "boolean" -> result.append("boolean")
            "null" -> result.append("null")
            "object" -> {
                // Nested properties sit two spaces deeper, and the closing brace aligns with the
                // parent's indent. An object without properties renders as `{` followed by a
                // newline and `}`.
                result.append("{\n")
                formatObjectProperties(result, props, indent + 2)
                result.append(" ".repeat(indent))
                result.append("}")
            }

            "array" -> {
                val items = props["items"] as? JsonObject
                if (items != null) {
                    // Items go through formatType directly, so an items schema without "type"
                    // becomes `any[]` or an enum union followed by `[]`.
                    formatType(items, indent, result)
                    result.append("[]")
                } else {
                    result.append("any[]")
                }
            }

            null -> {
                if (props.containsKey("enum")) {
                    result.append(stringifyEnumValuesOrEmpty(props))
                } else {
                    result.append("any")
                }
            }

            else -> logger.warning { "Encountered unexpected type: $type" }
        }
    }

    private fun stringifyEnumValuesOrEmpty(props: JsonObject): String {
        // A missing enum, or one that is not an array, gives an empty string.
        return asListOrEmpty(props["enum"])
            .joinToString(" | ") { stringify(it) }
    }

    private fun stringify(element: JsonElement): String {
        return when (element) {
            is JsonPrimitive -> {
                // Strings are quoted without escaping. Values that parse as Int get ".0" appended,
                // so 5 becomes `5.0`. Other numbers, booleans and null print their content
                // unchanged.
                if (element.isString) {
                    "\"${element.content}\""
                } else if (element.intOrNull != null) {
                    "${element.content}.0"
                } else {
                    element.content
                }
            }
            is JsonArray -> element.toString()
            is JsonObject -> element.toString().replace("\":", "\": ")
        }
    }

    private fun asListOrEmpty(element: JsonElement?): List<JsonElement> {
        // Null, or any element that is not an array, becomes an empty list, so callers never need
        // a separate null check.
        return (element as? JsonArray)?.toList() ?: listOf()
    }

    /**
     * Returns content only for string primitives. Numbers, booleans, arrays and objects give null.
     */
    private fun primitiveContentOrNull(element: JsonElement): String? =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.content
}
