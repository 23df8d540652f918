/*
 * Finds the request context element in a coroutine context and reads its reserved-capacity flag.
 */
package ai.grazie.llm.provider.common.context

import ai.grazie.utils.mpp.LoggerFactory
import kotlin.coroutines.CoroutineContext

private val logger = LoggerFactory.create("ai.grazie.llm.provider.common.context.ContextExtensions")

public fun CoroutineContext.LLMRequestContext(): LLMRequestContext? = get(LLMRequestContext)

public fun CoroutineContext.reservedCapacity(): Boolean? {
    val llmRequestContext = LLMRequestContext()
    if (llmRequestContext == null) {
        logger.error { "LLMRequestContext should be set for LLM requests" }
    }
    // Null means either no element (an error is logged first) or a flag never set.
    return llmRequestContext?.reservedCapacity
}
