/*
 * Validates the rendered message list of a chat task, throwing a task invalid input exception at
 * the first broken rule. The history check needs a non-empty list, runs the order check, then
 * needs the last message to be a user message or function response. The order check scans each
 * message once. A function call must be followed by a function response unless it is last, and a
 * function response must directly follow a call with the same function name.
 */
package ai.grazie.llm.task.prompts.common.utils.validation

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.IntermediateMessage
import ai.grazie.model.task.engine.requireOrTaskInvalidInputException
import ai.grazie.model.task.engine.taskInvalidInputException

public fun validateChatTaskRenderedHistory(chat: IntermediateChat) {
    requireOrTaskInvalidInputException(
        cond = chat.messages.isNotEmpty(),
        value = { "Empty chat history is not allowed" },
    )

    // The order check runs before the last-message rule, so a stray trailing function response
    // fails with the order message instead.
    validateChatTaskMessagesOrder(chat)

    requireOrTaskInvalidInputException(
        cond = chat.messages.last().let { message ->
            message is IntermediateMessage.User || message is IntermediateMessage.FunctionResponse
        },
        value = { "Last message must be an answer to the model (user/function response)" },
    )
}

public fun validateChatTaskMessagesOrder(chat: IntermediateChat) {
    chat.messages.forEachIndexed { idx, message ->
        when (message) {
            is IntermediateMessage.System -> Unit

            is IntermediateMessage.User -> Unit

            is IntermediateMessage.Assistant -> Unit

            is IntermediateMessage.FunctionCall -> {
                // This return only ends this element's lambda; the scan goes on with the next
                // index.
                return@forEachIndexed when (idx) {
                    // A trailing function call has no response yet
                    chat.messages.lastIndex -> { /* OK */ }

                    else -> {
                        val nextMessage = chat.messages[idx + 1]
                        requireOrTaskInvalidInputException(
                            cond = nextMessage is IntermediateMessage.FunctionResponse,
                            value = { "Function call message must be followed by a function response message" },
                        )
                    }
                }
            }

            is IntermediateMessage.FunctionResponse -> {
                requireOrTaskInvalidInputException(
                    cond = idx != 0,
                    value = { "First message cannot be a function response message" },
                )
                // idx - 1 is in range because index 0 was rejected above; for example, [User,
                // FunctionResponse] throws here.
                val precedingFunctionCall = chat.messages[idx - 1] as? IntermediateMessage.FunctionCall
                    ?: taskInvalidInputException("Function response message must be the next message after the function call")
                requireOrTaskInvalidInputException(
                    cond = precedingFunctionCall.functionName == message.functionName,
                    value = { "Function response message must match the preceding function call" },
                )
            }
        }
    }
}
