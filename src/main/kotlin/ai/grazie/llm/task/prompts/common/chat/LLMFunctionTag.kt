/*
 * Names an implementation tag and resolves its LLM profile lazily through getProfileId, which may
 * return null.
 */
package ai.grazie.llm.task.prompts.common.chat

import ai.grazie.model.llm.profile.LLMProfileID

public class LLMFunctionTag(
    public val name: String,
    public val getProfileId: () -> LLMProfileID?,
) {
    @Deprecated(message = "in favour of primary constructor, since 30 Jan 2025")
    @Suppress("DeprecatedCallableAddReplaceWith")
    public constructor(name: String, model: LLMProfileID) : this(name, { model })

    @Deprecated(message = "in favour of `getProfileId`, since 30 Jan 2025")
    @Suppress("DeprecatedCallableAddReplaceWith")
    public val model: LLMProfileID get() = checkNotNull(getProfileId()) { "Undefined LLM profile id for function $name" }

    override fun toString(): String {
        // Calls getProfileId each time the tag is printed.
        return "LLMFunctionTag($name, profileId=${getProfileId()})"
    }
}
