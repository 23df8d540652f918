// Replacement for outside code: one server-sent event (its data lines joined).
package ai.grazie.model.cloud.sse

class ServerSentEvent(val data: String)
