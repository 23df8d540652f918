/*
 * Renders LLM functions as TypeScript-like type declarations inside a functions namespace, read
 * from each function's JSON schema parameters. formatFunctionDefinitions hands each parameter
 * object to formatObjectProperties, which writes one line per property via
 * formatTypeCompositionOrType. That method and formatType recurse into each other for unions,
 * intersections, arrays and nested objects. All helpers append to one shared StringBuilder, so
 * output order follows call order.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.utils.mpp.LoggerFactory

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Formats openAI functions.
 * <p/>
 * Function definitions are rendered as TypeScript-like declarations.
 */
internal object OpenAIFunctionFormat {
    fun formatFunctionDefinitions(functions: List<LLMFunction>): String {
        val result = StringBuilder()
        result.appendLine("namespace functions {").appendLine()

        for (llmFunction in functions) {
            if (!llmFunction.description.isNullOrBlank()) {
                result.appendLine("// ${llmFunction.description}")
            }

            // A schema whose parsed content is not a JSON object is treated the same as having no
            // schema.
            val parameters = llmFunction.parameters?.schema?.let { schema ->
                schema.json.parseJsonElement(schema.content) as? JsonObject
            }
            val properties = parameters?.get("properties") as? JsonObject

            // With no schema or no properties the function is declared as taking no arguments,
            // e.g. type f = () => any;.
            if (parameters == null || properties.isNullOrEmpty()) {
                result.appendLine("type ${llmFunction.name} = () => any;")
            } else {
                result.appendLine("type ${llmFunction.name} = (_: {")

                formatObjectProperties(result, parameters, 0)

                result.appendLine("}) => any;")
            }
            result.appendLine()
        }

        result.append("} // namespace functions")
        return result.toString()
    }

    /**
     * A property name gets a trailing ? unless listed in required, so properties a (string) and b
     * (array of integer) with required [a] give the lines a: string, and b?: number[],.
     */
    private fun formatObjectProperties(result: StringBuilder, parameters: JsonObject, indent: Int) {
        val properties = parameters["properties"] as? JsonObject

        if (properties.isNullOrEmpty()) {
            return
        }

        // Descriptions and defaults are written only for top-level properties, where indent is 0;
        // nested object fields omit them.
        val isTopLevel = indent == 0

        val requiredParams = parameters["required"].asListOrEmpty().mapNotNull { it.asStringOrNull() }

        for (param in properties.keys) {
            val props = properties[param] as? JsonObject ?: continue
            if (isTopLevel) {
                val paramDescription = props["description"]?.asStringOrNull()
                if (paramDescription?.isNotEmpty() == true) {
                    result.append("// $paramDescription").appendLine()
                }
            }

            result.append(" ".repeat(indent))
            result.append(param)
            if (param !in requiredParams) {
                result.append("?")
            }
            result.append(": ")
            formatTypeCompositionOrType(props, indent, result)
            result.append(",")

            if (isTopLevel) {
                // The default is the element's JSON text, so string defaults keep their quotes;
                // the replace adds a space after each key colon, turning {"unit":"c"} into
                // {"unit": "c"}.
                val paramDefault = props["default"]?.toString()
                if (paramDefault?.isNotEmpty() == true) {
                    result.append(" // default: ${paramDefault.replace("\":", "\": ")}").appendLine()
                }
            }
            result.appendLine()
        }
    }

    private fun formatTypeCompositionOrType(props: JsonObject, indent: Int, result: StringBuilder) {
        // A type key takes precedence over any composition keyword, and anyOf is checked before
        // oneOf, which is checked before allOf.
        when {
            "type" in props -> {
                formatType(props, indent, result)
            }

            "anyOf" in props -> {
                formatTypeComposition(props, result, indent, "anyOf", "|")
            }

            "oneOf" in props -> {
                formatTypeComposition(props, result, indent, "oneOf", "|")
            }

            "allOf" in props -> {
                formatTypeComposition(props, result, indent, "allOf", "&")
            }

            else -> {
                formatType(props, indent, result)
            }
        }
    }

    private fun formatTypeComposition(
        props: JsonObject,
        result: StringBuilder,
        indent: Int,
        key: String,
        operator: String
    ) {
        // Entries that are not JSON objects are dropped, and the remaining members are joined with
        // the operator, so anyOf [string, null] renders as string | null.
        val values = props[key].asListOrEmpty().filterIsInstance<JsonObject>()

        values.forEachIndexed { idx, value ->
            if (idx != 0) {
                result.append(" $operator ")
            }

            formatTypeCompositionOrType(value, indent, result)
        }
    }

    private fun formatType(props: JsonObject, indent: Int, result: StringBuilder) {
        // A type that is not a single string, such as an array of types, yields null and falls to
        // the enum-or-any branch.
        val type = (props["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content

        when (type) {
            null -> {
                if ("enum" in props) {
                    result.append(enumValuesToString(props))
                } else {
                    result.append("any")
                }
            }

            "string" -> {
                if ("enum" in props) {
                    result.append(enumValuesToString(props))
                } else {
                    result.append("string")
                }
            }

            "number", "integer" -> {
                if ("enum" in props) {
                    result.append(enumValuesToString(props))
                } else {
                    result.append("number")
                }
            }

            "boolean" -> {
                result.append("boolean")
            }

            "null" -> {
                result.append("null")
            }

            "array" -> {
                // Array items go straight to formatType, so items holding only a composition
                // keyword and no type render as any.
                val items = props["items"] as? JsonObject

                if (items != null) {
                    formatType(items, indent, result)
                    result.append("[]")
                } else {
                    result.append("any[]")
                }
            }

            "object" -> {
                // Nested object fields are indented two spaces more than the enclosing level, and
                // the closing brace aligns with the enclosing level.
                result.append("{\n")
                formatObjectProperties(result, props, indent + 2)

                result.append(" ".repeat(indent)).append("}")
            }

            else -> {
                logger.warning { "Encountered unexpected type: $type" }
            }
        }
    }

    private fun enumValuesToString(props: JsonObject): String {
        // Each enum value's primitive content is quoted and joined, so [1, "a"] becomes "1" | "a";
        // numbers are quoted too.
        return props["enum"]
            .asListOrEmpty()
            .map { it.asPrimitiveContentOrNull() }
            .joinToString("\" | \"", "\"", "\"")
    }

    private fun JsonElement?.asListOrEmpty(): List<JsonElement> {
        return (this as? JsonArray)?.toList() ?: emptyList()
    }

    private fun JsonElement.asStringOrNull(): String? {
        return (this as? JsonPrimitive)?.takeIf { it.isString }?.content
    }

    private fun JsonElement.asPrimitiveContentOrNull(): String? {
        return (this as? JsonPrimitive)?.content
    }

    private val logger = LoggerFactory.create("ai.grazie.llm.provider.openai.profile.OpenAIFunctionFormat")
}
