/*
 * Tests the prompt layer: building, converting and formatting IntermediateChat, streaming
 * post-processors, the combined trimmer, and prompt and chat tasks run through
 * EngineTasksExecutor. Tasks run against EchoService, which records each chat and config it
 * receives and streams the last message back in three-character chunks. The tests can therefore
 * check both what reached the model and what post-processing made of the reply. Provider serves
 * that single service only for its own profile id. QuotingPrompt, RecapPrompt and SystemPrompt are
 * the fixed prompts the tasks render.
 */
package ai.grazie.llm.task.prompts.common

import ai.grazie.llm.services.LLMChatService
import ai.grazie.llm.services.LLMChatServiceProvider
import ai.grazie.llm.task.prompts.common.chat.ChatTask
import ai.grazie.llm.task.prompts.common.chat.LLMFunctionDescriptor
import ai.grazie.llm.task.prompts.common.chat.LLMFunctionTag
import ai.grazie.llm.task.prompts.common.chat.LLMFunctionTagDescriptor
import ai.grazie.llm.task.prompts.common.chat.TaggedLLMFunction
import ai.grazie.llm.task.prompts.common.utils.IntermediateChatConverter
import ai.grazie.llm.task.prompts.common.utils.contentAsString
import ai.grazie.llm.task.prompts.common.utils.formatToString
import ai.grazie.llm.task.prompts.common.utils.map
import ai.grazie.llm.task.prompts.common.utils.postprocessor.*
import ai.grazie.llm.task.prompts.common.utils.replaceContent
import ai.grazie.llm.task.prompts.common.utils.toLLMChat
import ai.grazie.llm.task.prompts.common.utils.transform.regroupSystemMessages
import ai.grazie.llm.task.prompts.common.utils.trimming.CombinedTrimmer
import ai.grazie.llm.task.prompts.common.utils.trimming.LLMTrimInfo
import ai.grazie.llm.task.prompts.common.utils.trimming.slice.TokenCounter
import ai.grazie.llm.task.prompts.common.utils.trimming.slice.trimContentByLines
import ai.grazie.llm.utils.ApproximationTokenCounter
import ai.grazie.model.llm.LLMType
import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.metadata.LlmRequestContext
import ai.grazie.model.llm.chat.v5.*
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.parameters.LLMConfig
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.data.v3.*
import ai.grazie.model.task.engine.TaskInvalidInputException
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.library.v2.Default
import ai.grazie.model.task.library.v2.chat.*
import ai.grazie.model.task.validation.TaskSchema
import ai.grazie.tasks.core.engine.EngineTasksExecutor
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.data.DataHolder
import ai.grazie.utils.data.fromMap
import ai.grazie.utils.mpp.RootDataLoader
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlin.test.*

class PromptsTest {
    @Test
    fun intermediateChatConvertsAndFormats() {
        // The user message has two parts. Conversion joins their text with no separator, and the
        // priority of 1 shows up only in the formatted string.
        val chat = IntermediateChat.build {
            system("Be brief.")
            user { single("Hello, "); single("world", priority = 1) }
            functionCall("search", "{\"q\":\"kotlin\"}")
            functionResponse("search", "found")
        }
        assertEquals(
            LLMChat(
                LLMChatSystemMessage("Be brief."),
                LLMChatUserMessage("Hello, world"),
                LLMChatAssistantMessage(null, LLMChatAssistantMessage.FunctionCallResponse("search", "{\"q\":\"kotlin\"}")),
                LLMChatFunctionMessage("search", "found"),
            ),
            chat.toLLMChat()
        )
        // Single content is printed under "Content:" and multipart content under "Content parts:",
        // with the value lines two spaces deeper. The expected text has no final newline because
        // formatToString strips it.
        assertEquals(
            """
            |System:
            |  Content: 
            |    - Be brief.
            |User:
            |  Content parts: 
            |    - Hello, 
            |    - world (priority=1)
            |FunctionCall(search):
            |  Content: 
            |    - {"q":"kotlin"}
            |FunctionResponse(search):
            |  Content: 
            |    - found
            """.trimMargin(),
            chat.formatToString()
        )
        // map with replaceContent uppercases each part of the user message, which then reads back
        // as one string.
        assertEquals("HELLO, WORLD", chat.map { it.replaceContent(it.content.map(String::uppercase)) }.messages[1].content.contentAsString())

        // regroupSystemMessages merges both system messages into one, joined by a newline, and
        // places it before the user message.
        val regrouped = IntermediateChat.build { user("u"); system("a"); system("b") }.regroupSystemMessages()
        assertEquals(listOf("a\nb", "u"), regrouped.messages.map { it.content.contentAsString() })
        assertIs<IntermediateMessage.System>(regrouped.messages.first())

        val options = IntermediateChat.build { user { singleOptions(listOf("long option", "short")) } }
        // A chat with options fails plain conversion. With allowOptions it converts, and the first
        // option becomes the content.
        assertFails { options.toLLMChat() }
        assertEquals("long option", IntermediateChatConverter.convert(options, allowOptions = true).messages.single().content)
    }

    @Test
    fun postProcessorsOnSplitStreams() = runTest {
        // Each process call feeds its strings as separate stream chunks, so quotes, fences and
        // whitespace that are split across chunk borders must still be found.
        assertEquals("hi", RemoveQuotesPostProcessor.process("\"", "h", "i\""))
        // The opening fence and the language tag are split across two chunks, and so is the
        // closing fence. Text without a fence passes through unchanged.
        assertEquals("fun main() {}", ExtractFencedCodeBlockContentPostProcessor.process("``", "`kotlin\nfun ", "main() {}\n`", "``\n"))
        assertEquals("no fence", ExtractFencedCodeBlockContentPostProcessor.process("no ", "fence"))
        assertEquals("hi there", RemoveSurroundingWhitespacesPostProcessor.process(" ", " \n hi", " there ", "\n"))
        // With no maximum length, the reply "x = foo(1)\n" overlaps the prefix parameter "val x =
        // " by "x = " and the suffix parameter ")\n}" by ")\n". Both overlaps are cut, which
        // leaves "foo(1".
        val overlaps = RemoveContextOverlapsPostProcessor.fromParamNames(null, "prefix", "suffix")
        val context = dataOf("prefix" to JsonPrimitive("val x = "), "suffix" to JsonPrimitive(")\n}"))
        assertEquals("foo(1", overlaps.process("x = foo(", "1", ")\n", params = context))
        // The marker "<|end|>" is removed even though it spans three chunks.
        assertEquals("ab", RemoveEntryPostProcessor("<|end|>").process("a<|e", "nd|", ">b"))
        assertEquals("x", NoOpPostProcessor.process("x"))
        // Whitespace removal comes first in the list. That brings the quotes to the ends of the
        // text, so the quote remover can strip them.
        val chained = flowOf(TaskStreamText(" \"hi"), TaskStreamText("\" ")).postProcess(
            listOf(RemoveSurroundingWhitespacesPostProcessor, RemoveQuotesPostProcessor), dataOf()
        )
        assertEquals("hi", chained.text())

        val call = TaskStreamFunctionCall("f", "{}")
        val finish = TaskStreamFinishMetadata("stop")
        // The function call and the finish metadata pass through in their order. The text chunks
        // around them are processed as one text "\"ab\"", which becomes "ab".
        val mixed = RemoveQuotesPostProcessor.postProcess(
            flowOf(TaskStreamText("\"a"), call, TaskStreamText("b\""), finish), null
        ).toList()
        assertEquals(listOf(call, finish), mixed.filter { it !is TaskStreamText })
        assertEquals("ab", mixed.asFlow().text())
    }

    @Test
    fun combinedTrimmerFitsTheLimit() = runTest {
        // One trimmer with no tokens reserved for the reply is run at different limits. Each
        // result converts with toLLMChat, so resolved options become plain text.
        val trimmer = CombinedTrimmer(responseLimit = 0)
        suspend fun IntermediateChat.trim(limit: Int) = trimmer.trim(this, Attributes.empty, LLMTrimInfo(limit, ApproximationTokenCounter(1)))

        val dropping = IntermediateChat.build { system { single("keep"); single("drop me please", priority = 3) }; user("q") }
        // At limit 10 the part with priority 3 is dropped whole and the priority 0 part stays. At
        // 100 the chat comes back equal to the input.
        assertEquals(listOf("keep", "q"), dropping.trim(10).messages.map { it.content.contentAsString() })
        assertEquals(dropping, dropping.trim(100))

        val slicing = IntermediateChat.build { system("sys"); user { single("l1\nl2\nl3\nl4\nl5", slice = "slice-prefix-line") } }
        // A part sliced by "slice-prefix-line" loses whole lines from its start. At limit 12 the
        // first two of five lines go.
        assertEquals("l3\nl4\nl5", slicing.trim(12).messages[1].content.contentAsString())
        val twoSliced = IntermediateChat.build { user { single("a1\na2\na3\na4", slice = "slice-prefix-line"); single("b1\nb2\nb3\nb4", slice = "slice-prefix-line") } }
        // Two sliced parts with equal priority are both cut to their last two lines. Parts join
        // with no separator, which gives "a4b3".
        assertEquals("a3\na4b3\nb4", twoSliced.trim(12).messages.single().content.contentAsString())
        val levels = IntermediateChat.build { user { single("aaaa", slice = "slice-prefix-line"); single("bbbb", priority = 1, slice = "slice-prefix-line"); single("c1\nc2\nc3\nc4\nc5\nc6", priority = 2, slice = "slice-prefix-line") } }
        // Only the priority 2 part loses lines, two of six. The priority 0 and 1 parts stay whole,
        // so a higher number is cut first.
        assertEquals("aaaabbbbc3\nc4\nc5\nc6", levels.trim(20).messages.single().content.contentAsString())
        val byChars = TokenCounter(LLMTrimInfo(5, ApproximationTokenCounter(1)))
        // Empty input stays empty. "\nlong line" under a limit of 5 gives an empty string rather
        // than a lone newline.
        assertEquals("", trimContentByLines("", 5, byChars, prefix = true))
        assertEquals("", trimContentByLines("\nlong line", 5, byChars, prefix = false))

        val choosing = IntermediateChat.build { user { single("Pick: "); singleOptions(listOf("the longest option", "mid option", "short")) } }
        // At 16 the trimmer chooses "mid option" over both the longest and the shortest option. At
        // 100, and even with null trim info, the first option is kept.
        assertEquals("Pick: mid option", choosing.trim(16).toLLMChat().messages.single().content)
        assertEquals("Pick: the longest option", choosing.trim(100).toLLMChat().messages.single().content)
        assertEquals("Pick: the longest option", trimmer.trim(choosing, Attributes.empty, null).toLLMChat().messages.single().content)
    }

    @Test
    fun promptTaskRunsThroughTheEngine() = runTest {
        val service = EchoService("p1")
        // Both prompt tasks use QuotingPrompt and RemoveQuotesPostProcessor. "lost" asks for
        // profile p0, which Provider does not serve.
        val engine = engine(service, promptTask("echo", "p1", Attributes.empty.put(LLMParameters.temperature, 0.5)), promptTask("lost", "p0"))

        // The model gets the text in quotes, EchoService streams it back in chunks, and the
        // post-processor strips the quotes again.
        val answer = engine.execute(TaskID(TaskName("echo"), "default"), dataOf("text" to JsonPrimitive("quoted answer"))).text()

        assertEquals("quoted answer", answer)
        assertEquals(LLMChat(LLMChatSystemMessage("Answer in quotes."), LLMChatUserMessage("\"quoted answer\"")), service.chats.single())
        // The Attributes parameters of the task reach the service as LLMConfig, with temperature
        // 0.5.
        assertEquals(0.5, service.configs.single().temperature)
        // No text() follows, so the IllegalStateException for the unserved profile comes from
        // execute itself.
        assertFailsWith<IllegalStateException> { engine.execute(TaskID(TaskName("lost"), "default"), dataOf("text" to JsonPrimitive("x"))) }
    }

    @Test
    fun chatTaskRunsItsDefiningTask() = runTest {
        val service = EchoService("p1")
        val search = LLMFunction("search", "Searches the web")
        // The library entry "search" holds one function under the tag "default", whose lambda
        // gives profile p1.
        val library = mapOf("search" to LLMFunctionDescriptor(listOf(TaggedLLMFunction(LLMFunctionTag("default") { LLMProfileID("p1") }, search))))
        val chatTask = ChatTask(name("chat"), Default, schema, SystemPrompt("You are a chat."), functions = listOf(LLMFunctionTagDescriptor("search")), functionLibrary = library) { LLMProfileID("p1") }
        val recap = LLMPromptTask(name("recap"), Default, schema, RecapPrompt) { LLMProfileID("p1") }
        // The "other" task asks for p2, which the provider does not serve. The last assertion
        // below relies on that.
        val engine = engine(service, chatTask, recap, promptTask("echo", "p1"), promptTask("other", "p2"))
        suspend fun ask(vararg messages: TasksChatMessage) =
            engine.execute(TaskID(TaskName("chat"), "default"), dataOf("history" to Json.encodeToJsonElement(TasksChat(messages.toList())), "functions" to Json.encodeToJsonElement(listOf("search"))))

        // The last message calls "echo" with text "x". The echo prompt replaces the chat task's
        // system prompt and keeps the earlier history, and the quoted "x" becomes the last user
        // message.
        val answer = ask(
            TasksChatUserMessage("hi"), TasksChatAssistantMessage("hello"),
            TasksChatTaskCallMessage("echo", parameters = mapOf("text" to JsonPrimitive("x")))
        ).text()

        assertEquals("x", answer)
        assertEquals(
            LLMChat(LLMChatSystemMessage("Answer in quotes."), LLMChatUserMessage("hi"), LLMChatAssistantMessage("hello"), LLMChatUserMessage("\"x\"")),
            service.chats.single()
        )
        // The function named in the "functions" input still reaches the service as function
        // config, even though the echo task produced the prompt.
        assertEquals(listOf("search"), service.configs.single().functionConfig?.functions?.map { it.name })
        // The called task reads the history before its call, rendered lazily with the chat task's prompt
        assertEquals("You are a chat.|hi|hello", ask(TasksChatUserMessage("hi"), TasksChatAssistantMessage("hello"), TasksChatTaskCallMessage("recap")).text())

        // An empty history, a history ending in a function response, and a call to a task with an
        // unserved profile are all rejected as invalid input.
        assertFailsWith<TaskInvalidInputException> { ask() }
        assertFailsWith<TaskInvalidInputException> { ask(TasksChatUserMessage("hi"), TasksChatFunctionResponseMessage("search", "found")) }
        assertFailsWith<TaskInvalidInputException> { ask(TasksChatTaskCallMessage("other", parameters = mapOf("text" to JsonPrimitive("x")))) }
    }

    // Wraps each string as a text chunk, runs the processor over the stream, and joins the text
    // that comes out.
    private suspend fun PostProcessor.process(vararg chunks: String, params: DataHolder = dataOf()): String =
        postProcess(chunks.map { TaskStreamText(it) }.asFlow(), params).text()

    // Only TaskStreamText chunks are joined, and other stream data is skipped.
    private suspend fun Flow<TaskStreamData>.text() = toList().filterIsInstance<TaskStreamText>().joinToString("") { it.content }

    private fun dataOf(vararg values: Pair<String, kotlinx.serialization.json.JsonElement>) = DataHolder.fromMap(mapOf(*values))

    private val schema = object : TaskSchema {}

    private fun name(value: String) = object : TaskNameDescriptor {
        override val name = TaskName(value)
    }

    // Each prompt task quotes its "text" parameter and strips the quotes from the reply, so an
    // echoed answer equals the input text.
    private fun promptTask(name: String, profile: String, parameters: Attributes = Attributes.empty) = LLMPromptTask(
        name(name), Default, schema, QuotingPrompt, parameters, listOf(RemoveQuotesPostProcessor)
    ) { LLMProfileID(profile) }

    private fun engine(service: LLMChatService, vararg tasks: ai.grazie.model.task.Task) =
        EngineTasksExecutor(tasks.toList(), Provider(service), RootDataLoader())

    private object QuotingPrompt : LLMPrompt {
        override suspend fun render(parameters: DataHolder, chatHistory: LazyLLMChat?) = IntermediateChat.build {
            system("Answer in quotes.")
            user("\"${parameters.getNonNull<String>("text")}\"")
        }
    }

    private object RecapPrompt : LLMPrompt {
        /**
         * chatHistory is asserted non-null, so this prompt must be rendered with a history. A
         * message with null content adds an empty string between the "|" separators.
         */
        override suspend fun render(parameters: DataHolder, chatHistory: LazyLLMChat?) =
            IntermediateChat.build { user(chatHistory!!.messages.joinToString("|") { it.content.orEmpty() }) }
    }

    private class SystemPrompt(val text: String) : LLMPrompt {
        override suspend fun render(parameters: DataHolder, chatHistory: LazyLLMChat?) = IntermediateChat.build { system(text) }
    }

    /** Streams the last message back in chunks of three characters. */
    private class EchoService(id: String) : LLMChatService {
        val chats = mutableListOf<LLMChat>()
        val configs = mutableListOf<LLMConfig>()

        /**
         * The profile's definitions come from NoDefinitions, each of which throws if read.
         */
        override val profile = LLMProfile(LLMProfileID(id), LLMType.OpenAI, listOf(LLMFeature.Chat), NoDefinitions, null, false, id)

        override suspend fun chat(chat: LLMChat, config: LLMConfig, requestContext: LlmRequestContext): Flow<LLMStreamData> {
            chats += chat
            configs += config
            // Chunking by three splits "\"x\"" into one chunk and "\"quoted answer\"", fifteen
            // characters, into five.
            return chat.messages.last().content.orEmpty().chunked(3).map { LLMStreamText(it) }.asFlow()
        }
    }

    private object NoDefinitions : FeatureDefinitions {
        override val chatDefinition get() = error("unused")
        override val completionDefinition get() = error("unused")
        override val embeddingDefinition get() = error("unused")
    }

    private class Provider(val service: LLMChatService) : LLMChatServiceProvider {
        /**
         * profile and getChats match only the service's own id and give null for any other.
         * getResponses gives null for every id.
         */
        override fun profile(id: LLMProfileID) = service.profile.takeIf { it.id == id }
        override fun getChats(profile: LLMProfileID) = service.takeIf { it.profile.id == profile }
        override fun getResponses(profile: LLMProfileID) = null
    }
}
