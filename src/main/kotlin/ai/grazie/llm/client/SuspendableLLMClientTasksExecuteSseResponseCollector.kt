/*
 * Unwraps continuous events into stream responses: events carrying a payload go downstream, while
 * error, cancellation and timeout events are thrown, which ends collection.
 */
package ai.grazie.llm.client

import ai.grazie.llm.api.LLMTaskAPI
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEExceptionEvent
import ai.grazie.model.cloud.sse.continuous.Data
import kotlinx.coroutines.flow.FlowCollector

class SuspendableLLMClientTasksExecuteSseResponseCollector(
    private val downstream: FlowCollector<LLMTaskAPI.Stream.Response>,
    private val companion: ContinuousSSEEvent.Companion
) : FlowCollector<ContinuousSSEEvent> {
    override suspend fun emit(value: ContinuousSSEEvent) {
        // A payload of another type fails the cast with a ClassCastException; each exception event
        // is thrown as itself and reaches whoever collects the chain.
        when (value) {
            // Extract LLMTaskAPI.Stream.Response from SSE event
            is Data -> downstream.emit(value.data as LLMTaskAPI.Stream.Response)
            // Throw any exception from SSE event
            is ContinuousSSEExceptionEvent.Error -> throw value
            is ContinuousSSEExceptionEvent.Cancellation -> throw value
            is ContinuousSSEExceptionEvent.Timeout -> throw value
        }
    }
}
