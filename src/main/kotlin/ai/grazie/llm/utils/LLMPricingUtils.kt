/*
 * Turns a token count into a price using a resource's pricing, returning null for non-positive
 * counts or for missing pricing, which is also logged as an error.
 */
package ai.grazie.llm.utils

import ai.grazie.model.llm.bdg.pricing.ResourcePricing
import ai.grazie.utils.mpp.money.Money
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger { }

fun <T : Money<T>> price(resourcePricing: ResourcePricing<T>?, tokens: Int, lazyMessage: () -> Any?): T? = when {
    tokens <= 0 -> null
    resourcePricing == null -> {
        logger.error { "${lazyMessage()}. Got $tokens tokens" }
        null
    }
    else -> with(resourcePricing) { estimate(tokens) }
}
