/*
 * Carries a mutable, nullable reserved-capacity flag through coroutines as a context element.
 */
package ai.grazie.llm.provider.common.context

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

public data class LLMRequestContext(var reservedCapacity: Boolean? = null) : AbstractCoroutineContextElement(LLMRequestContext) {
    /**
     * The companion object is the lookup key for this element.
     */
    public companion object Key : CoroutineContext.Key<LLMRequestContext>
}
