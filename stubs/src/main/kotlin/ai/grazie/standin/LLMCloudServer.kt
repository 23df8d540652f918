// Stand-in, not the real cloud: a small LLM server on loopback whose answers are computed from each request.
package ai.grazie.standin

import ai.grazie.client.common.cloud.CloudEndpoint
import ai.grazie.emb.DoubleTextEmbedding
import ai.grazie.llm.api.ChatAPI
import ai.grazie.llm.api.CompletionAPI
import ai.grazie.llm.api.EmbeddingAPI
import ai.grazie.llm.api.LLMTaskAPI
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.utils.functions
import ai.grazie.utils.json.JSON
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.InetSocketAddress
import kotlin.math.sqrt

/**
 * Chat and completion stream back the last user text / the prefix word by word; offered functions make it
 * call the first one with the user text; a task streams back its id and parameters; an embedding is the
 * text's normalised letter counts. A request it cannot answer gets an error event.
 */
@OptIn(ExperimentalSerializationApi::class)
class LLMCloudServer(port: Int = 0) {
    private val json = JSON.Default
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): LLMCloudServer = apply {
        server.createContext("/", ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) = exchange.use {
        val body = it.requestBody.readBytes()
        if (it.requestURI.path == EmbeddingAPI.V1.path) {
            val text = Cbor.decodeFromByteArray(EmbeddingAPI.V1.request, body).text
            val answer = Cbor.encodeToByteArray(EmbeddingAPI.V1.response, EmbeddingAPI.V1.Response(embed(text)))
            it.sendResponseHeaders(200, answer.size.toLong())
            it.responseBody.write(answer)
            return@use
        }
        val events = try {
            answer(it.requestURI.path, body.decodeToString())
        } catch (e: Exception) {
            listOf(JsonObject(mapOf("event_type" to JsonPrimitive("error"), "message" to JsonPrimitive(e.message))).toString())
        }
        it.responseHeaders.add("Content-Type", "text/event-stream")
        it.sendResponseHeaders(200, 0)
        for (event in events) it.responseBody.apply { write("data: $event\n\n".toByteArray()); flush() }
    }

    private fun answer(path: String, body: String): List<String> = when (path) {
        CompletionAPI.Stream.V3.path -> CompletionAPI.Stream.V3.reply(body) { words(it.prefix).map(CompletionAPI.Stream.V3::Response) }
        ChatAPI.Stream.V3.path -> ChatAPI.Stream.V3.reply(body) { request ->
            val text = request.chat.messages.lastOrNull { it.role == LLMChatRole.User }?.text
            words(requireNotNull(text) { "The chat has no user message" }).map(ChatAPI.Stream.V3::Response)
        }
        ChatAPI.Stream.V5.path -> ChatAPI.Stream.V5.reply(body) { request ->
            val text = requireNotNull(request.chat.messages.filterIsInstance<LLMChatUserMessage>().lastOrNull()?.content) { "The chat has no user message" }
            val function = request.parameters.functions?.firstOrNull()
            if (function != null) listOf(ChatAPI.Stream.V5.LLMData.FunctionCall(function.name, text))
            else words(text).map(ChatAPI.Stream.V5.LLMData::Content)
        }
        LLMTaskAPI.Stream.path -> LLMTaskAPI.Stream.reply(body) { request ->
            (listOf(request.id) + request.parameters.map { (name, value) -> " $name=$value" }).map(LLMTaskAPI.Stream::Response)
        }
        else -> throw IllegalArgumentException("Unknown request: $path")
    }

    private fun <Req, Resp> CloudEndpoint<Req, Resp>.reply(body: String, answer: (Req) -> List<Resp>): List<String> =
        answer(json.parse(request, body)).map { json.string(response, it) }

    private fun words(text: String) = Regex("\\S+\\s*").findAll(text).map { it.value }.toList()

    private fun embed(text: String): DoubleTextEmbedding {
        val counts = DoubleArray(26) { i -> text.lowercase().count { it == 'a' + i }.toDouble() }
        val norm = sqrt(counts.sumOf { it * it }).takeIf { it > 0 } ?: 1.0
        return DoubleTextEmbedding(counts.map { it / norm })
    }
}
