// Replacement for outside code: the YAML chat model a rendered template is read into (Jackson).
package ai.grazie.tasks.provider.prompt.velocity.resources.model

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

data class VelocityModelChat(val messages: List<VelocityModelMessage> = emptyList())

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "role")
@JsonSubTypes(
    JsonSubTypes.Type(VelocityModelMessage.System::class, name = "system"),
    JsonSubTypes.Type(VelocityModelMessage.User::class, name = "user"),
    JsonSubTypes.Type(VelocityModelMessage.Assistant::class, name = "assistant"),
    JsonSubTypes.Type(VelocityModelMessage.FunctionResponse::class, name = "function_response"),
)
sealed class VelocityModelMessage {
    abstract val content: VelocityModelMessageContent

    data class System(override val content: VelocityModelMessageContent) : VelocityModelMessage()
    data class User(override val content: VelocityModelMessageContent) : VelocityModelMessage()
    data class Assistant(override val content: VelocityModelMessageContent) : VelocityModelMessage()
    data class FunctionResponse(val functionName: String, override val content: VelocityModelMessageContent) : VelocityModelMessage()
}

/** `content:` is a text, a part (`{text|options, priority, slice}`) or a list of parts (multipart). */
@JsonDeserialize(using = VelocityModelMessageContent.Deserializer::class)
sealed class VelocityModelMessageContent {
    data class Single(val content: VelocityModelSingleMessageContent, val priority: Int = 0, val slice: String? = null) : VelocityModelMessageContent()
    data class Multipart(val parts: List<Single>) : VelocityModelMessageContent()

    class Deserializer : StdDeserializer<VelocityModelMessageContent>(VelocityModelMessageContent::class.java) {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): VelocityModelMessageContent {
            val node = p.codec.readTree<JsonNode>(p)
            return if (node.isArray) Multipart(node.map(::single)) else single(node)
        }

        private fun single(node: JsonNode): Single = when {
            node.isValueNode -> Single(VelocityModelSingleMessageContent.Plain(node.asText()))
            else -> Single(
                node["options"]?.let { o -> VelocityModelSingleMessageContent.Options(o.map { VelocityModelSingleMessageContent.Options.Option(it.asText()) }) }
                    ?: VelocityModelSingleMessageContent.Plain(node.required("text").asText()),
                node["priority"]?.asInt() ?: 0,
                node["slice"]?.asText(),
            )
        }
    }
}

sealed class VelocityModelSingleMessageContent {
    data class Plain(val value: String) : VelocityModelSingleMessageContent()
    data class Options(val options: List<Option>) : VelocityModelSingleMessageContent() {
        data class Option(val value: String)
    }
}
