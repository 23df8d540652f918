/*
 * Wraps a map from OpenAI profile to its reserved limits, delegating every Map call to it.
 */
package ai.grazie.llm.provider.openai.profile

public class OpenAILLMReservedLimits(
    private val limits: Map<OpenAILLMProfile, OpenAILLMProfileReservedLimits>,
) : Map<OpenAILLMProfile, OpenAILLMProfileReservedLimits> by limits {
    public constructor(vararg limits: Pair<OpenAILLMProfile, OpenAILLMProfileReservedLimits>) : this(limits.toMap())
}
