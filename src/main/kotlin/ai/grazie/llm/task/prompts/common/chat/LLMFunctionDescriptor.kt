/*
 * Selects one function implementation from tagged variants by tag and LLM profile, and fails with
 * IllegalStateException when no variant fits.
 */
package ai.grazie.llm.task.prompts.common.chat

import ai.grazie.annotation.TestOnly
import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.profile.LLMProfileID

private const val DEFAULT_FUNCTION_TAG = "default"

/**
 * Describes a set of tagged implementations of one function.
 */
public class LLMFunctionDescriptor(private val implementations: List<TaggedLLMFunction>) {
    public fun forTag(tag: LLMFunctionTagDescriptor, llmProfile: LLMProfileID): LLMFunction {
        // The default tag matches on profile alone and takes the first implementation whose tag
        // resolves to the profile.
        val function = if (tag.tagName == DEFAULT_FUNCTION_TAG) {
            // Take function as is
            implementations.firstOrNull { it.tag.getProfileId() == llmProfile }
                ?: error("Not found default function `${tag.functionName}` implementation for model `$llmProfile`")
        } else {
            // Only the first implementation with this tag name is considered, so a later one with
            // the same name and the right profile is never chosen.
            val implementation = implementations.firstOrNull { it.tag.name == tag.tagName }
                ?: error("Not found function implementation `$tag`")
            // A name match alone is not enough; the tag's profile must also equal the task's
            // profile.
            if (implementation.tag.getProfileId() != llmProfile) {
                error("Function implementation `$tag` is for model `${implementation.tag.getProfileId()}`, but task model is `$llmProfile`")
            }
            implementation
        }

        return function.implementation
    }

    @TestOnly
    public fun getRawImplementations(): List<TaggedLLMFunction> =
        implementations
}
