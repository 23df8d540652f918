// Replacement for outside code: the events of a continuous SSE stream and their parsing.
package ai.grazie.model.cloud.sse.continuous

import ai.grazie.utils.json.JSON
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

sealed interface ContinuousSSEEvent {
    companion object
}

/** A data event, carrying its decoded payload. */
class Data(val data: Any) : ContinuousSSEEvent

sealed class ContinuousSSEExceptionEvent(message: String) : Exception(message), ContinuousSSEEvent {
    class Error(message: String) : ContinuousSSEExceptionEvent(message)
    class Cancellation(message: String) : ContinuousSSEExceptionEvent(message)
    class Timeout(message: String) : ContinuousSSEExceptionEvent(message)
}

/** An event's data is a JSON object: `{"event_type": "error"|"cancellation"|"timeout", "message": …}` or a payload. */
fun ContinuousSSEEvent.Companion.parse(value: String, serializer: KSerializer<*>, json: JSON): ContinuousSSEEvent {
    val element = json.parseJsonElement(value).jsonObject
    val message = element["message"]?.jsonPrimitive?.content.orEmpty()
    return when (element["event_type"]?.jsonPrimitive?.content) {
        "error" -> ContinuousSSEExceptionEvent.Error(message)
        "cancellation" -> ContinuousSSEExceptionEvent.Cancellation(message)
        "timeout" -> ContinuousSSEExceptionEvent.Timeout(message)
        else -> Data(json.json.decodeFromJsonElement(serializer, element)!!)
    }
}
