/*
 * Final typed stage of the chain: continuous events from upstream become stream responses, and
 * exception events stop the flow by being thrown.
 */
package ai.grazie.llm.client

import ai.grazie.llm.api.LLMTaskAPI
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SuspendableLLMClientTasksExecuteSseResponseFlow(
    private val upstream: Flow<ContinuousSSEEvent>,
    private val companion: ContinuousSSEEvent.Companion,
) : Flow<LLMTaskAPI.Stream.Response> {
    override suspend fun collect(collector: FlowCollector<LLMTaskAPI.Stream.Response>) {
        // Each collect call builds a fresh response collector around its own collector.
        return upstream.collect(
            SuspendableLLMClientTasksExecuteSseResponseCollector(
                downstream = collector,
                companion = companion,
            )
        )
    }
}
