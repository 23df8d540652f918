/*
 * Assigns each listed OpenAI profile ID fixed per-token prices in dollars for input, output and,
 * where set, cached input tokens, all chosen by one when expression in money. Any ID that no
 * branch matches falls to else and gets null, so callers must handle profiles that have no
 * pricing.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricing
import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricingProvider
import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricingProviderMoney
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.utils.mpp.money.Dollar

public object OpenAIPricing : LLMPerTokenPricingProvider, LLMPerTokenPricingProviderMoney<Dollar> {
    /**
     * Branches compare id by equality and the first match wins; a branch that lists two IDs gives
     * both of them the same pricing.
     */
    override fun money(id: LLMProfileID): LLMPerTokenPricing<Dollar>? = when (id) {
        // Example: 1,000,000 input tokens at 0.000_0025 cost 2.5 dollars, and cachedInput
        // 0.000_00125 is half the input rate.
        OpenAIProfileIDs.Chat.GPT4o -> LLMPerTokenPricing(
            input = Dollar("0.000_0025"),
            output = Dollar("0.000_01"),
            cachedInput = Dollar("0.000_00125")
        )

        OpenAIProfileIDs.Chat.GPT4oMini -> LLMPerTokenPricing(
            input = Dollar("0.000_000_15"),
            output = Dollar("0.000_000_6"),
            cachedInput = Dollar("0.000_000_075")
        )

        // No cachedInput is passed here, so whatever default LLMPerTokenPricing declares for it
        // applies; the same holds for the other entries without it.
        OpenAIProfileIDs.Chat.GPT4Turbo -> LLMPerTokenPricing(
            input = Dollar("0.000_01"),
            output = Dollar("0.000_03")
        )

        OpenAIProfileIDs.Chat.GPT4 -> LLMPerTokenPricing(
            input = Dollar("0.000_03"),
            output = Dollar("0.000_06")
        )

        OpenAIProfileIDs.Chat.chatGPT, OpenAIProfileIDs.Chat.chatGPT16k -> LLMPerTokenPricing(
            input = Dollar("0.000_000_5"),
            output = Dollar("0.000_0015")
        )

        // Both rates are zero, so using this snapshot adds no cost.
        OpenAIProfileIDs.Chat.GPT4oAlphaSnapshot -> LLMPerTokenPricing(
            input = Dollar("0.0"),
            output = Dollar("0.0")
        )

        OpenAIProfileIDs.Chat.o1Mini -> LLMPerTokenPricing(
            input = Dollar("0.000_0011"),
            output = Dollar("0.000_0044"),
            cachedInput = Dollar("0.000_00055")
        )

        // Same three rates as o1Mini.
        OpenAIProfileIDs.Chat.o3Mini -> LLMPerTokenPricing(
            input = Dollar("0.000_0011"),
            output = Dollar("0.000_0044"),
            cachedInput = Dollar("0.000_00055")
        )

        OpenAIProfileIDs.Chat.o1 -> LLMPerTokenPricing(
            input = Dollar("0.000_015"),
            output = Dollar("0.000_06"),
            cachedInput = Dollar("0.000_0075")
        )

        OpenAIProfileIDs.Chat.GPT4_5 -> LLMPerTokenPricing(
            input = Dollar("0.000_075"),
            output = Dollar("0.000_15"),
            cachedInput = Dollar("0.000_0375")
        )

        OpenAIProfileIDs.Completion.instructGPT -> LLMPerTokenPricing(
            input = Dollar("0.000_0015"),
            output = Dollar("0.000_002")
        )

        // Embedding profiles charge only input tokens; output is set explicitly to Dollar.ZERO.
        OpenAIProfileIDs.Embedding.ada -> LLMPerTokenPricing(
            input = Dollar("0.000_000_1"),
            output = Dollar.ZERO
        )

        OpenAIProfileIDs.Embedding.small -> LLMPerTokenPricing(
            input = Dollar("0.000_000_02"),
            output = Dollar.ZERO
        )

        OpenAIProfileIDs.Embedding.large -> LLMPerTokenPricing(
            input = Dollar("0.000_000_13"),
            output = Dollar.ZERO
        )

        else -> null
    }
}
