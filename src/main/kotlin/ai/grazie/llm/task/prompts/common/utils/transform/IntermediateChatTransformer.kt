/*
 * Declares a single-method contract for turning one IntermediateChat into another, such as the
 * system-message regrouping.
 */
package ai.grazie.llm.task.prompts.common.utils.transform

import ai.grazie.llm.task.prompts.common.IntermediateChat

public interface IntermediateChatTransformer {
    public fun transform(chat: IntermediateChat): IntermediateChat
}
