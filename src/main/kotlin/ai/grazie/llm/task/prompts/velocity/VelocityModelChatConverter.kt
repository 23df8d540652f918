/*
 * Turns a Velocity chat model into the matching intermediate chat by walking its tree from the top
 * down. Each message keeps its role, its content is mapped as single or multipart, and each single
 * content is mapped as options or plain text. The mapping keeps no state between calls.
 */
package ai.grazie.llm.task.prompts.velocity

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.IntermediateMessage
import ai.grazie.llm.task.prompts.common.IntermediateMessageContent
import ai.grazie.llm.task.prompts.common.IntermediateSingleMessageContent
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelChat
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelMessage
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelMessageContent
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelSingleMessageContent

/**
 * Every when below has no else branch, so adding a subtype to any of the source hierarchies stops
 * this file compiling until it is mapped.
 */
internal object VelocityModelChatConverter {

    /**
     * Message order is kept as is, and an empty message list gives an empty chat.
     */
    fun convert(model: VelocityModelChat): IntermediateChat =
        IntermediateChat(messages = model.messages.map { it.convert() })

    /**
     * The role is chosen by subtype, and only a function response carries an extra field, its
     * function name, which is passed across with the converted content.
     */
    private fun VelocityModelMessage.convert(): IntermediateMessage = when (this) {
        is VelocityModelMessage.User -> IntermediateMessage.User(content.convert())
        is VelocityModelMessage.Assistant -> IntermediateMessage.Assistant(content.convert())
        is VelocityModelMessage.System -> IntermediateMessage.System(content.convert())
        is VelocityModelMessage.FunctionResponse -> IntermediateMessage.FunctionResponse(functionName, content.convert())
    }

    /**
     * After the smart cast, the Single branch resolves to the more specific Single.convert below
     * instead of recursing into this function, and multipart parts keep their order.
     */
    private fun VelocityModelMessageContent.convert(): IntermediateMessageContent = when (this) {
        is VelocityModelMessageContent.Single -> convert()
        is VelocityModelMessageContent.Multipart -> IntermediateMessageContent.Multipart(parts = parts.map { it.convert() })
    }

    /**
     * Priority and slice pass through unchanged, and only the inner content is converted.
     */
    private fun VelocityModelMessageContent.Single.convert(): IntermediateMessageContent.Single =
        IntermediateMessageContent.Single(content = content.convert(), priority = priority, slice = slice)

    /**
     * Options keep their order, and plain content passes its value through unchanged.
     */
    private fun VelocityModelSingleMessageContent.convert(): IntermediateSingleMessageContent = when (this) {
        is VelocityModelSingleMessageContent.Options -> IntermediateSingleMessageContent.Options(options = options.map { it.convert() })
        is VelocityModelSingleMessageContent.Plain -> IntermediateSingleMessageContent.Plain(value)
    }

    /**
     * Each option carries only its value.
     */
    private fun VelocityModelSingleMessageContent.Options.Option.convert(): IntermediateSingleMessageContent.Options.Option =
        IntermediateSingleMessageContent.Options.Option(value)
}
