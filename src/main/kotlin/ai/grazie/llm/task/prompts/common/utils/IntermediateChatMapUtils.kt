/*
 * Extension functions here rewrite the text of an intermediate chat while keeping its structure.
 * The chat maps each message with a caller-supplied function, and content mapping descends from
 * multipart to single parts and down to each plain value or option value.
 */
package ai.grazie.llm.task.prompts.common.utils

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.IntermediateMessage
import ai.grazie.llm.task.prompts.common.IntermediateMessageContent
import ai.grazie.llm.task.prompts.common.IntermediateSingleMessageContent

fun IntermediateChat.map(body: (IntermediateMessage) -> IntermediateMessage): IntermediateChat =
    IntermediateChat(messages = messages.map(body))

/**
 * Single content is handled by the Single overload below through the smart cast. Multipart content
 * keeps its other fields and maps every part the same way, so body runs once for each text value
 * found.
 */
fun IntermediateMessageContent.map(body: (message: String) -> String): IntermediateMessageContent =
    when (this) {
        is IntermediateMessageContent.Single -> map(body)
        is IntermediateMessageContent.Multipart -> copy(parts = parts.map { it.map(body) })
    }

/**
 * Plain content has its one value replaced. Options content has body applied to each option's
 * value, so three options call body three times, and copy keeps the other option fields.
 */
fun IntermediateMessageContent.Single.map(body: (message: String) -> String): IntermediateMessageContent.Single =
    copy(
        content = when (val content = this.content) {
            is IntermediateSingleMessageContent.Plain -> content.copy(
                value = body(content.value)
            )

            is IntermediateSingleMessageContent.Options -> content.copy(
                options = content.options.map { it.copy(value = body(it.value)) }
            )
        }
    )
