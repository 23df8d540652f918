// Replacement for outside code: JSON (de)serialization over kotlinx-serialization.
package ai.grazie.utils.json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder

class JSON(val json: Json) {
    inline fun <reified T> string(value: T): String = json.encodeToString(value)
    fun <T> string(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)
    inline fun <reified T> parse(text: String): T = json.decodeFromString(text)
    fun <T> parse(serializer: DeserializationStrategy<T>, text: String): T = json.decodeFromString(serializer, text)
    fun parseJsonElement(text: String): JsonElement = json.parseToJsonElement(text)

    companion object {
        val Default = JSON(Json { ignoreUnknownKeys = true })
    }
}

/** A JSON object kept as its text, e.g. a JSON schema; in JSON it is written as the object itself. */
@Serializable(with = JSONObject.Serializer::class)
class JSONObject(definition: String, val json: JSON = JSON.Default) {
    val content: String = definition

    override fun equals(other: Any?): Boolean = other is JSONObject && other.content == content
    override fun hashCode(): Int = content.hashCode()
    override fun toString(): String = content

    internal object Serializer : KSerializer<JSONObject> {
        override val descriptor = String.serializer().descriptor
        override fun serialize(encoder: Encoder, value: JSONObject) = when (encoder) {
            is JsonEncoder -> encoder.encodeJsonElement(value.json.parseJsonElement(value.content))
            else -> encoder.encodeString(value.content)
        }

        override fun deserialize(decoder: Decoder): JSONObject = when (decoder) {
            is JsonDecoder -> JSONObject(decoder.decodeJsonElement().toString())
            else -> JSONObject(decoder.decodeString())
        }
    }
}
