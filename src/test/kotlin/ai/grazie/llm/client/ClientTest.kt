/*
 * Tests SuspendableLLMClient against an LLMCloudServer started locally for each test instance,
 * with user authentication and the gpt-4o profile. Each returned flow is collected with toList, so
 * the tests check both the streamed pieces and errors that arise while a stream is read. The
 * expected values follow the server's replies: completions and chats come back word by word, a
 * chat echoes its last user message, and an invalid chat ends with an SSE error event.
 */
package ai.grazie.llm.client

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEExceptionEvent
import ai.grazie.model.llm.chat.LLMChat
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.standin.LLMCloudServer
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ai.grazie.model.llm.chat.v5.LLMChat as LLMChatV5
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals

class ClientTest {
    /**
     * The test runner makes a new instance for each test method, so every test gets its own
     * server, and stop shuts it down afterwards.
     */
    private val server = LLMCloudServer().start()
    private val client = SuspendableLLMClient(server.url, AuthType.User, SuspendableHTTPClient())
    private val profile = LLMProfileID("gpt-4o")
    private val prompt = LLMPromptID("test-prompt")

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun `complete streams the completion in pieces`() = runBlocking<Unit> {
        // Each streamed piece keeps its trailing space, so joining the list gives back the
        // original text.
        assertEquals(listOf("val ", "x ", "= ", "1"), client.complete("val x = 1", "", profile).toList())
    }

    @Test
    fun `chat streams the answer to a two-message chat`() = runBlocking<Unit> {
        val chat = LLMChat(listOf(LLMChat.Message(LLMChatRole.System, "Be brief"), LLMChat.Message(LLMChatRole.User, "Hello there")))
        assertEquals(listOf("Hello ", "there"), client.chat(chat, profile).toList())
    }

    @Test
    fun `v5 chat streams text, a function call when functions are offered, and throws an error event`() = runBlocking<Unit> {
        val chat = LLMChatV5(LLMChatSystemMessage("Be brief"), LLMChatUserMessage("What time is it"))
        val v5 = client.v5()
        assertEquals(listOf("What ", "time ", "is ", "it").map(::LLMStreamText), v5.chat(prompt, profile, chat).toList())
        // Functions reach the v5 API as a JSON string under LLMParameters.functions. When
        // functions are present, the reply is a call to the first listed function, with the user
        // text as its arguments.
        val functions = Attributes.empty.put(LLMParameters.functions, Attributes.Value.Json(JSON.Default.string(listOf(LLMFunction("clock", "Tells the time"), LLMFunction("date", "Tells the date")))))
        assertEquals(listOf(LLMStreamFunctionCall("clock", "What time is it")), v5.chat(prompt, profile, chat, functions).toList())
        // toList is inside assertFailsWith because the server's error event is thrown as
        // ContinuousSSEExceptionEvent.Error while the stream is collected.
        assertFailsWith<ContinuousSSEExceptionEvent.Error> { v5.chat(prompt, profile, LLMChatV5()).toList() }
    }

    @Test
    fun `tasks run on the server, experimental ones only when asked for`() = runBlocking<Unit> {
        val call = TaskCall("summarize:default", JsonObject(mapOf("text" to JsonPrimitive("abc"))))
        assertEquals(listOf("summarize:default", " text=\"abc\""), client.tasks().execute(call).toList())
        val experimental = call.copy(id = "draft:new", experimental = true)
        // Without the experimental flag, execute rejects the call itself with
        // IllegalArgumentException, before any stream exists to collect.
        assertFailsWith<IllegalArgumentException> { client.tasks().execute(experimental) }
        // Only the first streamed piece is checked, and it is the task id, as in the first call
        // above.
        assertEquals("draft:new", client.tasks(experimental = true).execute(experimental).toList().first())
    }

    @Test
    fun `embed gives different vectors of the same size for different texts`() = runBlocking<Unit> {
        val first = client.embed("kotlin", profile)
        val second = client.embed("java", profile)
        // The vector size is not fixed by the test, only that it is equal for both texts while the
        // values differ.
        assertEquals(first.values.size, second.values.size)
        assertNotEquals(first.values, second.values)
    }

    @Test
    fun `a v3 chat without a user message ends with the error event thrown`() = runBlocking<Unit> {
        val chat = LLMChat(listOf(LLMChat.Message(LLMChatRole.System, "Be brief")))
        // A v3 chat with only a system message fails during collection, in the same way as the
        // empty v5 chat above.
        assertFailsWith<ContinuousSSEExceptionEvent.Error> { client.chat(chat, profile).toList() }
    }
}
