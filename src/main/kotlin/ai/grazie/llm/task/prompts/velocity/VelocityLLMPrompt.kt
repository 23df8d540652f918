/*
 * Renders a Velocity template to YAML using the task parameters and optional chat history, parses
 * that YAML into a VelocityModelChat with a shared Jackson YAML mapper, and converts the result
 * into an IntermediateChat. Rendering runs under a timeout, and parameter errors, timeouts and
 * parse failures are each reported through taskInvalidInputException. When parsing fails, the
 * rendered text and the input are logged with letters and digits masked, so their layout and
 * punctuation can be inspected without their content. The mapper carries a problem handler that
 * logs each Jackson deserialization issue with parser position and then leaves the outcome to
 * Jackson's default handling.
 */
package ai.grazie.llm.task.prompts.velocity

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.LLMPrompt
import ai.grazie.llm.task.prompts.common.LazyLLMChat
import ai.grazie.model.task.engine.taskInvalidInputException
import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityTemplateEngine
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelChat
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityParameterException
import ai.grazie.utils.data.DataHolder
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.deser.ValueInstantiator
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Holds only the template path and the engine. Parameters and history arrive per call, so one
 * instance can serve many render calls.
 */
class VelocityLLMPrompt(private val templatePath: String, private val templateEngine: VelocityTemplateEngine) : LLMPrompt {

    override suspend fun render(parameters: DataHolder, chatHistory: LazyLLMChat?): IntermediateChat {
        // Exposes the parameters and history to the template under the names "params" and
        // "chatHistory". A null history is still put in the map under that key.
        val vars = mapOf(
            PARAMS to TaskParametersVelocityParamsWrapper(parameters),
            HISTORY to chatHistory
        )
        // Steps run in order: render to text, parse the YAML into VelocityModelChat, then convert
        // that to the IntermediateChat returned.
        return VelocityModelChatConverter
            .convert(readChat(
                renderedYaml = try {
                    // If rendering does not finish within RENDER_TIMEOUT_MILLIS (5000 ms),
                    // withTimeout raises TimeoutCancellationException, which is caught below.
                    withTimeout(RENDER_TIMEOUT_MILLIS) {
                        templateEngine.render(templatePath, vars)
                    }
                } catch (e: VelocityParameterException) {
                    // Template parameter errors are reported as invalid input, carrying the
                    // engine's message and cause.
                    taskInvalidInputException(e.message, e)
                } catch (e: TimeoutCancellationException) {
                    taskInvalidInputException("template rendering timed out", e)
                },
                input = parameters
            ))
    }

    companion object {
        private val logger: MPPLogger = LoggerFactory.create<VelocityLLMPrompt>()

        /**
         * One mapper, built once and shared by all calls, with Kotlin support for constructing the
         * chat model and the logging problem handler added.
         */
        private val mapper = ObjectMapper(YAMLFactory()).registerModule(KotlinModule.Builder().build()).addDiagnostics()

        private const val PARAMS        = "params"
        private const val HISTORY       = "chatHistory"
        private const val RENDER_TIMEOUT_MILLIS = 5000L

        /**
         * Either returns the parsed chat or logs and reports the YAML as malformed input. The
         * attempt parameter is not read in this body.
         */
        internal fun readChat(renderedYaml: String, input: DataHolder, attempt: Int = 0): VelocityModelChat {
            return try {
                mapper.readValue<VelocityModelChat>(renderedYaml)
            } catch (e: Exception) {
                // The masked text is logged between <start> and <end>, so leading or trailing
                // whitespace in the rendered YAML stays visible.
                logger.error(e) {
                    "Failed to parse the rendered template: <start>${renderedYaml.anonymizeKeepingSpecialChars()}<end>\n" +
                    "For input parameters: ${input.anonymizeKeepingSpecialChars()}"
                }
                taskInvalidInputException("malformed input", e)
            }
        }

        /**
         * Rebuilds a JSON-like object text with keys left as they are and every value masked, for
         * example {"name":"Bob"} becomes {"name":"xxx"}.
         */
        internal fun Map<String, JsonElement>.anonymizeKeepingSpecialChars(): String =
            entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value.anonymizeKeepingSpecialChars()}" }

        private fun List<JsonElement>.anonymizeKeepingSpecialChars(): String =
            joinToString(",", "[", "]") { it.anonymizeKeepingSpecialChars() }

        /**
         * Keeps the shape of the JSON tree and hides its values. Objects and arrays recurse, null
         * stays "null", and strings are masked and then re-quoted as JSON strings.
         */
        private fun JsonElement.anonymizeKeepingSpecialChars(): String = when (this) {
            is JsonObject -> (this as Map<String, JsonElement>).anonymizeKeepingSpecialChars()
            is JsonArray -> (this as List<JsonElement>).anonymizeKeepingSpecialChars()
            JsonNull -> "null"
            is JsonPrimitive -> when {
                // isString is checked first, so the string "true" is masked to "xxxx" rather than
                // treated as a boolean.
                isString -> Json.encodeToString(content.anonymizeKeepingSpecialChars())
                // Every boolean becomes false and every other primitive, such as a number, becomes
                // 0, so neither its value nor its sign is logged.
                booleanOrNull != null -> "false"
                else -> "0"
            }
        }

        // Masks letters and digits with 'x', keeping punctuation, whitespace and letters right after a backslash
        private fun String.anonymizeKeepingSpecialChars(): String {
            // Starting prev at 'x' means the first character is masked like any other. For
            // example, "Ab1-\q" becomes "xxx-\q": A, b and 1 are masked, while the backslash and
            // the q right after it are kept.
            var prev = 'x'
            return buildString {
                for (c in this@anonymizeKeepingSpecialChars) {
                    when {
                        c.isISOControl() -> when {
                            c.isWhitespace() -> append(c)
                            else -> append("""\u${c.code.toString(16).padStart(4, '0')}""")
                        }
                        // Digits right after a backslash are kept too, not only letters.
                        c.isLetterOrDigit() -> when(prev) {
                            '\\' -> append(c)
                            else -> append('x')
                        }
                        else -> append(c)
                    }
                    // prev takes the original character, not its masked form, so only a real
                    // backslash in the input unmasks the next character.
                    prev = c
                }
            }
        }

        /**
         * apply returns the same mapper after the handler is added.
         */
        private fun ObjectMapper.addDiagnostics(): ObjectMapper = apply {
            addHandler(object : DeserializationProblemHandler() {
                // Adds ": message" only when a message exists, so a null message leaves no
                // dangling colon.
                private fun show(s: String?) = if(s != null) ": $s" else ""
                private fun JsonParser.context() = "${this::class.qualifiedName}(field: ${this.currentName()}, token: ${this.currentToken}, location: ${this.currentLocation()})"
                // Uses the explicit parser if given, else the context's parser. If neither exists
                // the result is an empty string.
                private fun DeserializationContext?.parsingContext(p: JsonParser? = null): String {
                    val parser = p ?: this?.parser
                    return if (parser != null) parser.context() else ""
                }

                override fun handleInstantiationProblem(ctxt: DeserializationContext?, instClass: Class<*>?, argument: Any?, t: Throwable?): Any {
                    logger.error(t) { "Instantiation problem. Class: $instClass, argument: $argument, ${ctxt.parsingContext()}." }
                    // Every handler logs and then returns the base class result, so Jackson's
                    // usual failure for each problem is unchanged.
                    return super.handleInstantiationProblem(ctxt, instClass, argument, t)
                }

                override fun handleMissingInstantiator(ctxt: DeserializationContext?, instClass: Class<*>?, valueInsta: ValueInstantiator?, p: JsonParser?, msg: String?): Any {
                    logger.error { "Missing instantiator${show(msg)}. Class: $instClass, instantiator: $valueInsta, ${ctxt.parsingContext(p)}." }
                    return super.handleMissingInstantiator(ctxt, instClass, valueInsta, p, msg)
                }

                override fun handleMissingTypeId(ctxt: DeserializationContext?, baseType: JavaType?, idResolver: TypeIdResolver?, failureMsg: String?): JavaType {
                    logger.error { "Missing type id${show(failureMsg)}. Base type: $baseType, idResolver: $idResolver, ${ctxt.parsingContext()}." }
                    return super.handleMissingTypeId(ctxt, baseType, idResolver, failureMsg)
                }

                override fun handleUnexpectedToken(ctxt: DeserializationContext?, targetType: JavaType?, t: JsonToken?, p: JsonParser?, failureMsg: String?): Any {
                    logger.error { "Unexpected token $t${show(failureMsg)}. Target type: $targetType, ${ctxt.parsingContext(p)}." }
                    return super.handleUnexpectedToken(ctxt, targetType, t, p, failureMsg)
                }

                override fun handleUnknownProperty(ctxt: DeserializationContext?, p: JsonParser?, deserializer: JsonDeserializer<*>?, beanOrClass: Any?, propertyName: String?): Boolean {
                    logger.error { "Unknown property '$propertyName'. Class: $beanOrClass, deserializer: $deserializer, ${ctxt.parsingContext(p)}." }
                    // The base class returns false, so an unknown property still fails the parse
                    // as it would without this handler, after it has been logged.
                    return super.handleUnknownProperty(ctxt, p, deserializer, beanOrClass, propertyName)
                }

                override fun handleUnknownTypeId(ctxt: DeserializationContext?, baseType: JavaType?, subTypeId: String?, idResolver: TypeIdResolver?, failureMsg: String?): JavaType {
                    logger.error { "Unknown type id${show(failureMsg)}. Base type: $baseType, subTypeId: $subTypeId, idResolver: $idResolver, ${ctxt.parsingContext()}." }
                    return super.handleUnknownTypeId(ctxt, baseType, subTypeId, idResolver, failureMsg)
                }

                override fun handleWeirdKey(ctxt: DeserializationContext?, rawKeyType: Class<*>?, keyValue: String?, failureMsg: String?): Any {
                    // rawKeyType may be null, so the safe call logs null instead of throwing
                    // inside the handler.
                    logger.error { "Weird key${show(failureMsg)}. Key type: ${rawKeyType?.canonicalName}, key value: '$keyValue', ${ctxt.parsingContext()}." }
                    return super.handleWeirdKey(ctxt, rawKeyType, keyValue, failureMsg)
                }

                // p is passed through, so the log shows the parser's field, token and location
                // when one is provided.
                override fun handleWeirdNativeValue(ctxt: DeserializationContext?, targetType: JavaType?, valueToConvert: Any?, p: JsonParser?): Any {
                    logger.error { "Weird native value. Target type: $targetType, value: $valueToConvert, ${ctxt.parsingContext(p)}." }
                    return super.handleWeirdNativeValue(ctxt, targetType, valueToConvert, p)
                }

                override fun handleWeirdNumberValue(ctxt: DeserializationContext?, targetType: Class<*>?, valueToConvert: Number?, failureMsg: String?): Any {
                    logger.error { "Weird number value${show(failureMsg)}. Target type: $targetType, value: $valueToConvert, ${ctxt.parsingContext()}." }
                    return super.handleWeirdNumberValue(ctxt, targetType, valueToConvert, failureMsg)
                }

                override fun handleWeirdStringValue(ctxt: DeserializationContext?, targetType: Class<*>?, valueToConvert: String?, failureMsg: String?): Any {
                    logger.error { "Weird string value${show(failureMsg)}. Target type: $targetType, value: $valueToConvert, ${ctxt.parsingContext()}." }
                    return super.handleWeirdStringValue(ctxt, targetType, valueToConvert, failureMsg)
                }
            })
        }
    }
}
