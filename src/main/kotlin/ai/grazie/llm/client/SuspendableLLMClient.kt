/*
 * Client for an LLM cloud service, built on the cloud client base with default JSON and V5
 * authentication. Completion and chat stream their replies as flows of text. Tasks are offered
 * through a registry whose executor sends each call as a stream request and wraps the reply in a
 * chain of flows. Embeddings take one request and one reply, and the V5 class uses the outer
 * client's connection and json.
 */
package ai.grazie.llm.client

import ai.grazie.client.cbor.extensions.sendAndGet
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.emb.DoubleTextEmbedding
import ai.grazie.llm.api.ChatAPI
import ai.grazie.llm.api.CompletionAPI
import ai.grazie.llm.api.EmbeddingAPI
import ai.grazie.llm.api.LLMTaskAPI
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.llm.annotation.ExperimentalLLM
import ai.grazie.model.llm.chat.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TasksExecutor
import ai.grazie.model.task.registry.TasksProxyingRegistry
import ai.grazie.model.task.registry.TasksRegistry
import ai.grazie.model.task.roster.TasksRoster
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SuspendableLLMClient(
    url: String,
    auth: AuthType,
    client: SuspendableHTTPClient,
) : SuspendableCloudClient(url, auth, client, JSON.Default, AuthVersion.V5) {
    /**
     * Sends prefix, postfix and profile to the V3 completion stream and keeps only each event's
     * content, so callers receive text pieces in arrival order.
     */
    suspend fun complete(
        prefix: String,
        postfix: String,
        profile: LLMProfileID,
        parameters: Attributes? = null,
    ): Flow<String> =
        receiveContinuousSSE(
            CompletionAPI.Stream.V3,
            CompletionAPI.Stream.V3.Request(prefix, postfix, profile, parameters)
        ).map { it.content }

    /**
     * Unlike complete, profile may be null and is passed into the request as it is.
     */
    suspend fun chat(
        chat: LLMChat,
        profile: LLMProfileID? = null,
        parameters: Attributes? = null,
    ): Flow<String> =
        receiveContinuousSSE(
            ChatAPI.Stream.V3,
            ChatAPI.Stream.V3.Request(chat, profile, parameters)
        ).map { it.content }

    /**
     * Each call builds a new V5 object, which keeps no state of its own and works through this
     * client.
     */
    fun v5(): V5 = V5()

    /**
     * With experimental false the roster holds only the stable tasks; true adds the experimental
     * set. Every task call is routed to executeTask.
     */
    fun tasks(experimental: Boolean = false): TasksRegistry =
        TasksProxyingRegistry(
            roster = TasksRoster.of(LLMTaskAPI.stable, if (experimental) LLMTaskAPI.experimental else null),
            executor = TasksExecutor { call -> executeTask(call) }
        )

    /**
     * Read from the inside out: the raw stream for the call's id and parameters passes through the
     * data, parse, response and map flows in that order.
     */
    private fun executeTask(call: TaskCall): Flow<String> = SuspendableLLMClientTasksExecuteMapFlow(
        SuspendableLLMClientTasksExecuteSseResponseFlow(
            SuspendableLLMClientTasksExecuteSseParseFlow(
                SuspendableLLMClientTasksExecuteSseDataFlow(receiveSSE(LLMTaskAPI.Stream, LLMTaskAPI.Stream.Request(call.id, call.parameters))),
                LLMTaskAPI.Stream.response,
                json,
            ),
            ContinuousSSEEvent,
        )
    )

    /**
     * One request and one reply; only the embeddings field is returned.
     */
    suspend fun embed(text: String, profile: LLMProfileID): DoubleTextEmbedding =
        sendAndGet(EmbeddingAPI.V1, EmbeddingAPI.V1.Request(text, profile)).embeddings

    inner class V5 {
        /**
         * Uses the same nesting as executeTask, decoding with the V5 LLMData serializer and
         * yielding LLMStreamData instead of strings. Here parameters default to empty attributes
         * rather than null.
         */
        @ExperimentalLLM
        suspend fun chat(
            prompt: LLMPromptID,
            profile: LLMProfileID,
            chat: ai.grazie.model.llm.chat.v5.LLMChat,
            parameters: Attributes = Attributes.empty,
        ): Flow<LLMStreamData> = ChatMappedFlow(
            ChatLLMDataFlow(
                ChatEventFlow(
                    ChatDataFlow(receiveSSE(ChatAPI.Stream.V5, ChatAPI.Stream.V5.Request(prompt, profile, chat, parameters))),
                    ChatAPI.Stream.V5.LLMData.serializer(),
                    json,
                ),
                ContinuousSSEEvent,
            )
        )
    }
}
