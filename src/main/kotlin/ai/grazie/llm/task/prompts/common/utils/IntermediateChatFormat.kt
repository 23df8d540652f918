/*
 * Renders an IntermediateChat as an indented text outline for reading. Each message becomes a role
 * header followed by its content. Content indents two spaces per level, and each text value is one
 * dash-led item. Over-long values keep only their head and tail plus the original length.
 */
package ai.grazie.llm.task.prompts.common.utils

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.IntermediateMessage
import ai.grazie.llm.task.prompts.common.IntermediateMessageContent
import ai.grazie.llm.task.prompts.common.IntermediateSingleMessageContent

fun IntermediateChat.formatToString(): String {
    val res = StringBuilder()

    messages.forEach {
        res.append(it.formatToString())
    }

    // Each message block ends in a newline, so only the final one is trimmed.
    return res.toString().removeSuffix("\n")
}

fun IntermediateMessage.formatToString(): String {
    // The runtime subclass's simple name, such as User or FunctionCall, serves as the role label.
    val roleString = this::class.java.simpleName
    val contentString = content.contentToString(level = 2)

    // Function messages also show the function name in parentheses.
    return when (this) {
        is IntermediateMessage.Assistant -> "$roleString:\n$contentString"
        is IntermediateMessage.User -> "$roleString:\n$contentString"
        is IntermediateMessage.System -> "$roleString:\n$contentString"
        is IntermediateMessage.FunctionCall -> "$roleString($functionName):\n$contentString"
        is IntermediateMessage.FunctionResponse -> "$roleString($functionName):\n$contentString"
    }
}

/**
 * level indents the header line; fragments go two spaces deeper.
 */
fun IntermediateMessageContent.contentToString(level: Int = 0): String {
    val indent = " ".repeat(level)
    return when (this) {
        is IntermediateMessageContent.Single -> {
            indent +
                    "Content: \n" +
                    content.format(level = level + 2, priority = priority)
        }

        is IntermediateMessageContent.Multipart -> {
            indent +
                    "Content parts: \n" +
                    parts
                        .joinToString("") {
                            // Each part carries its own priority, whereas Single content passes
                            // the one on the content itself.
                            it.content.format(
                                level = level + 2,
                                priority = it.priority
                            )
                        }
        }
    }
}


fun IntermediateSingleMessageContent.format(
    level: Int = 0,
    priority: Int = 0
): String {
    val indent = " ".repeat(level)
    return when (this) {
        is IntermediateSingleMessageContent.Plain -> value.singleValue(level = level, priority = priority)

        is IntermediateSingleMessageContent.Options -> {
            // The Options header always prints its priority, even zero. Each option is listed one
            // level deeper with priority 0, which hides it.
            indent + "- Options (priority=$priority): \n" +
                    options
                        .joinToString("") { option ->
                            option.value.singleValue(level = level + 2)
                        }
        }
    }
}

internal fun String.singleValue(
    level: Int = 0,
    priority: Int = 0,
    lengthLimit: Int = 80
): String {
    val indent = " ".repeat(level)
    // Only a positive priority is printed.
    val priorityString = if (priority > 0) " (priority=$priority)" else ""
    val value = this.removeSuffix("\n")
    // With lengthLimit 80, a 100-char value becomes its first 40 chars, "..", its last 40 chars,
    // then " (length=100)".
    val truncatedValue = if (value.length > lengthLimit) {
        value.substring(0, lengthLimit / 2) +
                ".." +
                value.substring(value.length - lengthLimit / 2, value.length) +
                " (length=${value.length})"
    } else {
        value
    }

    val res = StringBuilder()
    // Continuation lines add two spaces so they sit under the text after "- ".
    truncatedValue.lines().forEachIndexed { ind, line ->
        if (ind == 0) {
            res.append(indent + "- $line" + priorityString + "\n")
        } else {
            res.append("$indent  $line\n")
        }
    }

    return res.toString()
}
