/*
 * Presents a flow of stream responses as a flow of their current texts; every collect call
 * collects the upstream anew through the map collector.
 */
package ai.grazie.llm.client

import ai.grazie.llm.api.LLMTaskAPI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SuspendableLLMClientTasksExecuteMapFlow(
    private val upstream: Flow<LLMTaskAPI.Stream.Response>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Map each LLMTaskAPI.Stream.Response to its current text
        return upstream.collect(SuspendableLLMClientTasksExecuteMapCollector(collector))
    }
}
