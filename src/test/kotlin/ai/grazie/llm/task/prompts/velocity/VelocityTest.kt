/*
 * Checks the tasks built from a Velocity template library on the classpath and the rendering of
 * its prompts. The first two tests read the task list from VelocityTasksProvider and check ids,
 * tags, parameters, post-processors and models, and which tag task a `:default` task resolves to
 * under a fake provider. The last two render prompts/render.vm with JSON params and expect a built
 * chat, or invalid-input exceptions. The providers get `{ generic }` as a lambda, so reassigning
 * that field changes the model ids that are read afterwards.
 */
package ai.grazie.llm.task.prompts.velocity

import ai.grazie.llm.services.LLMChatServiceProvider
import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.LLMPromptTask
import ai.grazie.llm.task.prompts.common.LazyLLMChat
import ai.grazie.llm.task.prompts.common.chat.ChatTask
import ai.grazie.llm.task.prompts.common.chat.LLMFunctionTagDescriptor
import ai.grazie.llm.task.prompts.common.utils.postprocessor.RemoveContextOverlapsPostProcessor
import ai.grazie.llm.task.prompts.common.utils.postprocessor.RemoveQuotesPostProcessor
import ai.grazie.llm.task.prompts.common.utils.postprocessor.RemoveRegexpSurroundingsPostProcessor
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.Task
import ai.grazie.model.task.engine.TaskExecutionContext
import ai.grazie.model.task.engine.TaskInvalidInputException
import ai.grazie.model.task.id
import ai.grazie.model.task.id.Hidden
import ai.grazie.model.task.id.TaskModelID
import ai.grazie.model.task.library.v2.Default
import ai.grazie.model.task.library.v2.DefaultHidden
import ai.grazie.tasks.core.engine.TasksLLMServiceProviderParam
import ai.grazie.tasks.core.engine.TasksRegistryContextParam
import ai.grazie.tasks.core.impl.DefaultTask
import ai.grazie.tasks.core.impl.DefaultTaskConfiguration
import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityLibraryBuilder
import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityLibraryWalker
import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityTemplateEngine
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.data.DataHolder
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue

class VelocityTest {
    private val fast = LLMProfileID("fast-model")
    /**
     * The first test reassigns this and expects model ids read afterwards to follow it; the `!!`
     * reads rely on it never being set to null.
     */
    private var generic: LLMProfileID? = LLMProfileID("generic-model")
    private val walker = VelocityLibraryWalker.Classpath()

    /**
     * Fake provider: a profile counts as served exactly when it is one of profiles, and the other
     * three members answer null.
     */
    private fun served(vararg profiles: LLMProfileID) = object : LLMChatServiceProvider {
        override fun getChats(profile: LLMProfileID) = null
        override fun getResponses(profile: LLMProfileID) = null
        override fun profile(id: LLMProfileID) = null
        override fun supportsChats(profile: LLMProfileID) = profile in profiles
    }

    private suspend fun resolveDefault(tasks: List<Task>, name: String, provider: LLMChatServiceProvider): Task? {
        // The registry maps each task's id to the task; with associateBy, a repeated id keeps only
        // the last task.
        val context = TaskExecutionContext(TasksRegistryContextParam to tasks.associateBy { id(it) }, TasksLLMServiceProviderParam to provider)
        // single throws unless exactly one task has the id "name:default", and the cast throws if
        // that task is not a DefaultTask.
        val default = tasks.single { id(it).toString() == "$name:default" } as DefaultTask
        // Passes an empty DataHolder and a lambda that is always true; `.first` of the returned
        // pair is the chosen task, which is null when none qualifies.
        return default.resolve(context, DataHolder(emptyMap())) { true }.first
    }

    @Test
    fun `tasks of the template library`() = runTest {
        val tasks = VelocityTasksProvider(DefaultTaskConfiguration(), walker, { generic }).tasks

        // The expected order puts each template's tag tasks before its `:default` task, in
        // template order.
        assertEquals(
            listOf("complete:fast", "complete:clean", "complete:default", "internal:only", "internal:default", "assistant:main", "assistant:default"),
            tasks.map { id(it).toString() },
        )
        // The first two tasks are complete:fast and complete:clean; assertIs both checks and casts
        // each.
        val (fastTask, cleanTask) = tasks.take(2).map { assertIs<LLMPromptTask>(it) }
        // Both complete tasks are hidden, but only the fast one is marked experimental.
        assertTrue(fastTask.tagDescriptor is Hidden && fastTask.tagDescriptor.experimental && !cleanTask.tagDescriptor.experimental)
        assertEquals(Attributes.build {
            optDouble(LLMParameters.temperature.fqdn, 0.5); optLong(LLMParameters.length.fqdn, 64); optText(LLMParameters.stopToken.fqdn, "\n")
        }, fastTask.llmParameters)
        assertEquals(listOf("search"), fastTask.inChatTaskBehavior.functions)
        assertTrue(fastTask.inChatTaskBehavior.dropChatHistory)
        assertEquals(TaskModelID("fast-model"), fastTask.modelID)

        // RemoveQuotesPostProcessor is checked by identity, the other two only by type, and all
        // three by position in the list.
        assertSame(RemoveQuotesPostProcessor, cleanTask.postProcessors[0])
        assertIs<RemoveRegexpSurroundingsPostProcessor>(cleanTask.postProcessors[1])
        assertIs<RemoveContextOverlapsPostProcessor>(cleanTask.postProcessors[2])
        // The clean task has no model of its own, so it takes the one from the `generic` lambda.
        assertEquals(TaskModelID("generic-model"), cleanTask.modelID)
        generic = LLMProfileID("other-model")
        // The new value shows that modelID is read through the lambda each time, not fixed when
        // the task is built.
        assertEquals(TaskModelID("other-model"), cleanTask.modelID)

        assertEquals(Default, tasks[2].tagDescriptor)
        assertEquals(DefaultHidden, tasks[4].tagDescriptor)
        assertEquals("Completes the code after a prefix", (tasks[2] as DefaultTask).description)
        // With both models served, the default picks complete:fast over complete:clean.
        assertSame(fastTask, resolveDefault(tasks, "complete", served(fast, generic!!)))

        val chatTask = assertIs<ChatTask>(tasks[5])
        assertEquals(listOf(LLMFunctionTagDescriptor("search")), chatTask.functions)
        assertEquals(TaskModelID("other-model"), chatTask.modelID)
        // `generic` now holds "other-model", the assistant's model, so only that model is served
        // here.
        assertSame(chatTask, resolveDefault(tasks, "assistant", served(generic!!)))

        val engine = VelocityTemplateEngine.create(walker.rootUri, false) {}
        val library = VelocityTasksProducer(VelocityLibraryBuilder(walker).build(), engine, DefaultTaskConfiguration()) { generic }
            .readFunctionLibrary()
        val search = library.getValue("search").forTag(LLMFunctionTagDescriptor("search"), generic!!)
        assertEquals("search" to "Searches the docs", search.name to search.description)
        // Both sides are parsed to JSON, so key order and spacing in the schema text do not affect
        // the comparison.
        assertEquals(Json.parseToJsonElement("""{"type":"object","properties":{"query":{"type":"string"}}}"""),
            Json.parseToJsonElement(search.parameters!!.schema.content))
    }

    @Test
    fun `default task passes over a tag task whose model is not served`() = runTest {
        val tasks = VelocityTasksProvider(DefaultTaskConfiguration(), walker, { generic }).tasks
        // With only generic-model served, fast-model's task is passed over and complete:clean is
        // chosen.
        assertEquals("complete:clean", id(resolveDefault(tasks, "complete", served(generic!!))!!).toString())
        // With nothing served, no tag task qualifies and resolution gives null.
        assertEquals(null, resolveDefault(tasks, "complete", served()))
    }

    /**
     * Property initializers run when the instance is built, before any test runs, so the tests
     * above can use this; the first test declares its own local `engine`, which shadows it.
     */
    private val engine = VelocityTemplateEngine.create(walker.rootUri, false) {}

    /**
     * The cast throws ClassCastException if the JSON is not an object.
     */
    private fun params(json: String) = DataHolder(Json.parseToJsonElement(json) as JsonObject)

    @Test
    fun `render reads params and chat history`() = runTest {
        val history = LazyLLMChat { LLMChat(LLMChatUserMessage("Hello"), LLMChatUserMessage("Bye")) }
        val chat = VelocityLLMPrompt("prompts/render.vm", engine).render(
            params("""{"name":"Ann","count":3,"items":["a","b"],"style":{"short":"Be brief.","long":"Explain."}}"""), history,
        )
        // Expected order: the system line, then the history messages as they came, then one user
        // message built from parts, with the two style texts given as one options group.
        assertEquals(IntermediateChat.build {
            system("You help Ann.")
            user("Hello")
            user("Bye")
            user {
                single("Count: 3", priority = 1)
                single("a")
                single("b")
                singleOptions(listOf("Be brief.", "Explain."))
            }
        }, chat)
    }

    @Test
    fun `bad parameter, malformed yaml and timeout are invalid input`() = runBlocking {
        val prompt = VelocityLLMPrompt("prompts/render.vm", engine)
        // A fragment without braces, spliced into each params object so that only name and count
        // vary.
        val good = """"items":[],"style":{"short":"s","long":"l"}"""
        val wrongType = assertFailsWith<TaskInvalidInputException> { prompt.render(params("""{"name":"Ann","count":"three",$good}"""), null) }
        // The message names the parameter path and the value that failed to convert.
        assertEquals("params.count: `three` cannot be converted to int", wrongType.message)
        // A name containing a double quote must also fail as invalid input.
        assertFailsWith<TaskInvalidInputException> { prompt.render(params("""{"name":"say \"hi\"","count":3,$good}"""), null) }
        assertFailsWith<TaskInvalidInputException> { VelocityLLMPrompt("prompts/endless.vm", engine).render(params("{}"), null) }
        // assertFailsWith returns the exception, so without this line runBlocking, and with it the
        // test function, would return that exception instead of Unit.
        Unit
    }
}
