// Replacement for outside code: prices of LLM usage.
package ai.grazie.model.llm.bdg.pricing

import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.utils.mpp.money.Money

/** The price of a resource, by the tokens used. */
interface ResourcePricing<T : Money<T>> {
    fun estimate(tokens: Int): T
}

class PerTokenPricing<T : Money<T>>(val perToken: T) : ResourcePricing<T> {
    override fun estimate(tokens: Int): T = perToken * tokens
}

class LLMPerTokenPricing<T : Money<T>>(input: T, output: T, cachedInput: T? = null) {
    val input: ResourcePricing<T> = PerTokenPricing(input)
    val output: ResourcePricing<T> = PerTokenPricing(output)
    val cachedInput: ResourcePricing<T>? = cachedInput?.let { PerTokenPricing(it) }
}

interface LLMPerTokenPricingProviderMoney<T : Money<T>> {
    fun money(id: LLMProfileID): LLMPerTokenPricing<T>?
}

/** Pricing of the profiles in the cloud's credits; a provider that prices in money bills those amounts. */
interface LLMPerTokenPricingProvider {
    fun credits(id: LLMProfileID): LLMPerTokenPricing<*>? = (this as? LLMPerTokenPricingProviderMoney<*>)?.money(id)
}
