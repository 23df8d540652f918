/*
 * Starts a local LLMCloudServer, calls it directly through a SuspendableLLMClient for one
 * completion and one embedding, then runs a "rewrite" task and an "assistant" chat task through an
 * EngineTasksExecutor. CloudLLMService adapts the client to LLMService, and the anonymous provider
 * hands one to the executor for any profile it asks for. The server is stopped in finally, so it
 * shuts down even when a call throws.
 */
package ai.grazie.example

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.emb.DoubleTextEmbedding
import ai.grazie.llm.client.SuspendableLLMClient
import ai.grazie.llm.provider.openai.profile.OpenAILLMProfile
import ai.grazie.llm.services.LLMService
import ai.grazie.llm.services.LLMServiceProvider
import ai.grazie.llm.task.prompts.velocity.VelocityTasksProvider
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.llm.chat.metadata.LlmRequestContext
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.embedding.LLMEmbeddingData
import ai.grazie.model.llm.parameters.LLMConfig
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.data.v3.TaskStreamText
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.library.v2.chat.TasksChat
import ai.grazie.model.task.library.v2.chat.TasksChatAssistantMessage
import ai.grazie.model.task.library.v2.chat.TasksChatUserMessage
import ai.grazie.standin.LLMCloudServer
import ai.grazie.tasks.core.engine.EngineTasksExecutor
import ai.grazie.tasks.core.impl.DefaultTaskConfiguration
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.data.DataHolder
import ai.grazie.utils.data.fromMap
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.RootDataLoader
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

/**
 * The caller's part: an LLM service that sends chats to the cloud through the client.
 */
class CloudLLMService(private val client: SuspendableLLMClient, override val profile: LLMProfile) : LLMService {
    override val name: String = "cloud"

    /**
     * Function definitions from the config are serialized to JSON under LLMParameters.functions;
     * every other config value is left out of the request.
     */
    override suspend fun chat(chat: LLMChat, config: LLMConfig, requestContext: LlmRequestContext): Flow<LLMStreamData> {
        val functions = config.functionConfig?.functions?.map { it.toLLMFunction() }
        // Parameters stay empty only when functionConfig or its list is null; an empty list is not
        // null, so it still produces a functions attribute.
        val parameters = if (functions == null) Attributes.empty
        else Attributes.empty.put(LLMParameters.functions, Attributes.Value.Json(JSON.Default.string(functions)))
        // Every chat uses the fixed prompt id "example" and this service's profile id.
        return client.v5().chat(LLMPromptID("example"), profile.id, chat, parameters)
    }

    /**
     * Delegates to chat, so both entry points send the same request.
     */
    override suspend fun chatResponses(chat: LLMChat, config: LLMConfig, requestContext: LlmRequestContext): Flow<LLMStreamData> =
        chat(chat, config, requestContext)

    /**
     * Makes one embed call per text, one after another, so results keep input order; an empty list
     * makes no calls.
     */
    override suspend fun embedWithMetadata(text: List<String>, config: LLMConfig, requestContext: LlmRequestContext): LLMEmbeddingData =
        LLMEmbeddingData(text.map { client.embed(it, profile.id) })
}

/**
 * Collects the whole flow, keeps only TaskStreamText items and joins their content with no
 * separator, so function calls and quota metadata are dropped.
 */
private suspend fun Flow<*>.text(): String = filterIsInstance<TaskStreamText>().toList().joinToString("") { it.content }

/**
 * Each value is formatted to two decimals with the default locale, e.g. 0.123 and -0.5 give
 * "[0.12, -0.50]".
 */
private fun DoubleTextEmbedding.show(): String = values.joinToString(prefix = "[", postfix = "]") { "%.2f".format(it) }

/**
 * runBlocking keeps main from returning until every suspend call below has finished.
 */
fun main(args: Array<String>) = runBlocking {
    val server = LLMCloudServer().start()
    try {
        val client = SuspendableLLMClient(server.url, AuthType.User, SuspendableHTTPClient())
        val gpt4o = OpenAILLMProfile.Chat.GPT4o
        // The model fills the gap between the prefix and the postfix; the streamed pieces are
        // joined with no separator.
        println("complete: " + client.complete("fun main() = println(", ")", gpt4o.id).toList().joinToString(""))
        println("embed: " + client.embed("Kotlin", OpenAILLMProfile.Embedding.Small.id).show())

        val provider = object : LLMServiceProvider {
            override val profiles: List<LLMProfile> = OpenAILLMProfile.all
            // A new CloudLLMService is created on every call, all sharing one client.
            override fun service(profile: LLMProfile): LLMService = CloudLLMService(client, profile)
        }
        val tasks = VelocityTasksProvider(DefaultTaskConfiguration()).tasks
        val engine = EngineTasksExecutor(tasks, provider, RootDataLoader())

        // Arguments are joined with spaces; no arguments or only blanks fall back to the default
        // text.
        val text = args.joinToString(" ").ifBlank { "Hello from the example" }
        val rewrite = engine.execute(TaskID(TaskName("rewrite"), "default"), DataHolder.fromMap(mapOf("text" to JsonPrimitive(text))))
        println("rewrite task: " + rewrite.text())

        val history = TasksChat(listOf(TasksChatAssistantMessage("How can I help?"), TasksChatUserMessage("Tell me about Kotlin")))
        // The history is passed as JSON, and the functions parameter is supplied but empty, so it
        // names no function.
        val chat = engine.execute(TaskID(TaskName("assistant"), "default"), DataHolder.fromMap(
            mapOf("history" to JSON.Default.json.encodeToJsonElement(history), "functions" to JsonArray(emptyList()))
        ))
        println("chat task: " + chat.text())
    } finally {
        // Runs after success or failure alike.
        server.stop()
    }
}
