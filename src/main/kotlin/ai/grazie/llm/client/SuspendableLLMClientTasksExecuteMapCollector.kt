/*
 * Adapts a collector of plain strings so that it accepts stream responses, forwarding only each
 * response's current text, with one emit per response.
 */
package ai.grazie.llm.client

import ai.grazie.llm.api.LLMTaskAPI
import kotlinx.coroutines.flow.FlowCollector

class SuspendableLLMClientTasksExecuteMapCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<LLMTaskAPI.Stream.Response> {
    override suspend fun emit(value: LLMTaskAPI.Stream.Response) {
        // Extract the current text from LLMTaskAPI.Stream.Response
        downstream.emit(value.current)
    }
}
