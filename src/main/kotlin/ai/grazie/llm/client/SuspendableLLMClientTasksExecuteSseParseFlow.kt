/*
 * Parsing stage of the chain: upstream strings become continuous events, decoded with the
 * serializer and JSON instance this flow holds.
 */
package ai.grazie.llm.client

import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.KSerializer

class SuspendableLLMClientTasksExecuteSseParseFlow(
    private val upstream: Flow<String>,
    private val serializer: KSerializer<*>,
    private val json: JSON,
) : Flow<ContinuousSSEEvent> {
    override suspend fun collect(collector: FlowCollector<ContinuousSSEEvent>) {
        // Every collect call wraps its own collector in a new parse collector that shares this
        // flow's serializer and JSON settings.
        return upstream.collect(
            SuspendableLLMClientTasksExecuteSseParseCollector(
                downstream = collector,
                serializer = serializer,
                json = json,
            )
        )
    }
}
