/*
 * These functions convert task-library chat messages into intermediate messages and work on the
 * priorities stored in their content. Each function switches over every IntermediateMessage
 * subtype and delegates to the content: a Single carries one priority, and a Multipart is judged
 * by its parts. Shifting adds a baseline to each single priority and reports the new highest
 * value, while getPriority only reads the highest value. Both paths use maxOf, so they throw on an
 * empty message list or an empty parts list.
 */
package ai.grazie.llm.task.prompts.common.utils

import ai.grazie.llm.task.prompts.common.IntermediateMessage
import ai.grazie.llm.task.prompts.common.IntermediateMessageContent
import ai.grazie.model.task.library.v2.chat.TasksChatAssistantMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.grazie.model.task.library.v2.chat.TasksChatTaskCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatUserMessage

/**
 * Each supported message becomes single-part content holding its text, and a function response
 * uses its result field as that content. A task call message throws IllegalStateException through
 * error, so callers must filter those messages out first.
 */
fun TasksChatMessage.toIntermediateChatMessage(): IntermediateMessage =
    when (this) {
        is TasksChatUserMessage -> IntermediateMessage.User(IntermediateMessageContent.Single(content))
        is TasksChatAssistantMessage -> IntermediateMessage.Assistant(IntermediateMessageContent.Single(content))
        is TasksChatFunctionCallMessage -> IntermediateMessage.FunctionCall(
            functionName = functionName,
            content = IntermediateMessageContent.Single(content)
        )

        is TasksChatFunctionResponseMessage -> IntermediateMessage.FunctionResponse(
            functionName = functionName,
            content = IntermediateMessageContent.Single(result)
        )

        is TasksChatTaskCallMessage -> error("TasksChatTaskCallMessage cannot be converted to IntermediateMessage")
    }

/**
 * Only the content is swapped; role-specific fields such as functionName are kept because copy
 * changes nothing else.
 */
fun IntermediateMessage.replaceContent(newContent: IntermediateMessageContent): IntermediateMessage =
    when (this) {
        is IntermediateMessage.System -> copy(content = newContent)
        is IntermediateMessage.User -> copy(content = newContent)
        is IntermediateMessage.Assistant -> copy(content = newContent)
        is IntermediateMessage.FunctionResponse -> copy(content = newContent)
        is IntermediateMessage.FunctionCall -> copy(content = newContent)
    }

// Shifts every priority by baselinePriority and returns the highest resulting priority with the updated messages
fun List<IntermediateMessage>.lowerPriority(baselinePriority: Int): Pair<Int, List<IntermediateMessage>> {
    // Every message is shifted first. maxOf then throws NoSuchElementException if the list is
    // empty.
    val newPriorityToMessages = map { it.lowerPriority(baselinePriority) }
    // With baseline 5 and messages at priorities 1 and 3, the shifted priorities are 6 and 8. The
    // result is 8, paired with the shifted messages in their original order.
    return newPriorityToMessages.maxOf { it.first } to newPriorityToMessages.map { it.second }
}

/**
 * Each branch shifts the content, rebuilds the same subtype around it and returns the content's
 * highest new priority alongside it.
 */
fun IntermediateMessage.lowerPriority(baselinePriority: Int): Pair<Int, IntermediateMessage> =
    when (this) {
        is IntermediateMessage.System -> {
            val (newPriority, content) = content.lowerPriority(baselinePriority)
            newPriority to copy(content = content)
        }

        is IntermediateMessage.User -> {
            val (newPriority, content) = content.lowerPriority(baselinePriority)
            newPriority to copy(content = content)
        }

        is IntermediateMessage.Assistant -> {
            val (newPriority, content) = content.lowerPriority(baselinePriority)
            newPriority to copy(content = content)
        }

        is IntermediateMessage.FunctionResponse -> {
            val (newPriority, content) = content.lowerPriority(baselinePriority)
            newPriority to copy(content = content)
        }

        is IntermediateMessage.FunctionCall -> {
            val (newPriority, content) = content.lowerPriority(baselinePriority)
            newPriority to copy(content = content)
        }
    }

private fun IntermediateMessageContent.lowerPriority(baselinePriority: Int): Pair<Int, IntermediateMessageContent> {
    return when (this) {
        is IntermediateMessageContent.Single -> lowerPriority(baselinePriority)
        is IntermediateMessageContent.Multipart -> {
            val newPriorityToSingles = parts.map { it.lowerPriority(baselinePriority) }
            // A multipart reports its highest shifted part: parts at 0 and 2 with baseline 4
            // become 4 and 6, and 6 is reported. Empty parts make maxOf throw.
            newPriorityToSingles.maxOf { it.first } to copy(
                parts = newPriorityToSingles.map { it.second }
            )
        }
    }
}

private fun IntermediateMessageContent.Single.lowerPriority(baselinePriority: Int): Pair<Int, IntermediateMessageContent.Single> {
    // The baseline is added to the stored priority, so priority 2 with baseline 10 becomes 12, and
    // a negative baseline reduces it.
    val newPriority = baselinePriority + priority
    return newPriority to copy(priority = newPriority)
}

/**
 * This reads the highest priority across all messages without changing them. An empty list throws
 * NoSuchElementException.
 */
fun List<IntermediateMessage>.getPriority(): Int =
    maxOf { it.getPriority() }

fun IntermediateMessage.getPriority(): Int {
    return when (this) {
        is IntermediateMessage.System -> content.getPriority()
        is IntermediateMessage.User -> content.getPriority()
        is IntermediateMessage.Assistant -> content.getPriority()
        is IntermediateMessage.FunctionResponse -> content.getPriority()
        is IntermediateMessage.FunctionCall -> content.getPriority()
    }
}

/**
 * A single part reports its own priority, and a multipart reports the highest priority among its
 * parts.
 */
private fun IntermediateMessageContent.getPriority(): Int =
    when (this) {
        is IntermediateMessageContent.Single -> priority
        is IntermediateMessageContent.Multipart -> parts.maxOf { it.priority }
    }
