@file:JvmName("RegroupSystemMessagesTransformerKt")

package ai.grazie.llm.task.prompts.common.utils.transform

import ai.grazie.llm.task.prompts.common.IntermediateChat

/**
 * Transform current chat into chat with all system messages joined into the first system message
 * see: [RegroupSystemMessagesTransformer]
 */
public fun IntermediateChat.regroupSystemMessages(): IntermediateChat {
    // With no system messages, the result holds only the other messages.
    return RegroupSystemMessagesTransformer.transform(this)
}
