/*
 * Tests the OpenAI profile catalogue: lookup by id, per-model parameter rules, token counting, the
 * TypeScript-like rendering of function schemas, and pricing. OpenAILLMProfile.get returns null
 * for unknown ids. The parameter rules of OpenAIDefinitions report each rejection as
 * BadRequestException. Token counters are built from profile metadata with one RootDataLoader,
 * which the tests of an instance share.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.llm.provider.openai.profile.definitions.OpenAIDefinitions
import ai.grazie.llm.utils.price
import ai.grazie.model.cloud.exceptions.BadRequestException
import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.parameters.LLMConfig
import ai.grazie.model.llm.parameters.LLMConfigurationOptions
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.model.llm.utils.seed
import ai.grazie.model.llm.utils.temperature
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSONObject
import ai.grazie.utils.mpp.RootDataLoader
import ai.grazie.utils.mpp.money.Dollar
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ProfileTest {
    private val loader = RootDataLoader()
    private val gpt4o = OpenAILLMProfile.Chat.GPT4o

    @Test
    fun `profiles resolve by id, deprecated ones to their replacement's model`() {
        assertSame(gpt4o, OpenAILLMProfile.get(OpenAIProfileIDs.Chat.GPT4o))
        assertEquals(128000, gpt4o.metadata!!.maxTokens)
        assertEquals(listOf(LLMFeature.Embedding), OpenAILLMProfile.get(OpenAIProfileIDs.Embedding.small)!!.features)
        // The plain id "gpt-4o" resolves to a separate profile marked deprecated. It names a dated
        // provider model but shares the very metadata object of GPT4o.
        val deprecated = OpenAILLMProfile.get(LLMProfileID("gpt-4o"))!!
        assertTrue(deprecated.deprecated)
        assertEquals("gpt-4o-2024-11-20", deprecated.providerModelID)
        assertSame(gpt4o.metadata, deprecated.metadata)
        assertNull(OpenAILLMProfile.get(LLMProfileID("unknown")))
        // Every listed profile must carry pricing, and the message of a failing check names that
        // profile's id.
        OpenAILLMProfile.all.forEach { assertNotNull(it.metadata?.pricing, "${it.id}") }
    }

    @Test
    fun `chat definitions validate parameters`() {
        val rules = OpenAIDefinitions.GPT4o.chatDefinition.parameterDefinition
        fun validate(parameters: Attributes) = rules.validateParameters("chat", parameters, gpt4o)
        // 2.0 passes and 2.01 fails, so the GPT-4o temperature range includes 2.0 as its upper
        // end.
        validate(Attributes.empty.put(LLMParameters.temperature, 2.0))
        assertFailsWith<BadRequestException> { validate(Attributes.empty.put(LLMParameters.temperature, 2.01)) }
        // predictedOutput together with a text responseFormat is rejected as one combination of
        // parameters.
        assertFailsWith<BadRequestException> {
            validate(Attributes.empty.put(LLMParameters.predictedOutput, Attributes.Value.Text("x")).put(LLMParameters.responseFormat, Attributes.Value.Json("""{"type":"text"}""")))
        }
        // topK is outside the GPT-4o rules, and the error message must contain the fully qualified
        // key of that parameter.
        val outside = assertFailsWith<BadRequestException> { validate(Attributes.empty.put(LLMParameters.topK, 1)) }
        assertTrue(LLMParameters.topK.fqdn in outside.message!!)
        val o1 = OpenAIDefinitions.O1.chatDefinition.parameterDefinition
        // The o1 rules reject the reasoning effort value "High".
        assertFailsWith<BadRequestException> {
            o1.validateParameters("chat", Attributes.empty.put(LLMParameters.reasoningEffort, Attributes.Value.Text("High")), OpenAILLMProfile.Chat.O1)
        }
        val turbo = OpenAIDefinitions.GPT4Turbo.chatDefinition.parameterDefinition
        val json = """{"type":"json"}"""
        // The rules here are GPT-4 Turbo's, while the profile argument is still GPT-4o. A plain
        // json format passes, and the same format with a schema is rejected.
        turbo.validateParameters("chat", Attributes.empty.put(LLMParameters.responseFormat, Attributes.Value.Json(json)), gpt4o)
        val schema = """{"type":"json","schema":{"type":"object"}}"""
        assertFailsWith<BadRequestException> {
            turbo.validateParameters("chat", Attributes.empty.put(LLMParameters.responseFormat, Attributes.Value.Json(schema)), gpt4o)
        }
        // The reproduce modifier turns empty attributes into seed 0 and temperature 0.0.
        val reproduced = OpenAIDefinitions.GPT4o.chatDefinition.modifiers.getValue(LLMConfigurationOptions.reproduce)(Attributes.empty)
        assertEquals(0L to 0.0, reproduced.seed to reproduced.temperature)
    }

    /**
     * One schema covers a required string with a description, an optional enum, an integer array
     * and a nested object. The counting and formatting tests both use it.
     */
    private val function = LLMFunction(
        "search", "Finds files",
        LLMFunctionParameters(JSONObject("""
            {"type": "object", "required": ["query"], "properties": {
              "query": {"type": "string", "description": "Text to find"},
              "kind": {"type": "string", "enum": ["file", "dir"]},
              "limits": {"type": "array", "items": {"type": "integer"}},
              "scope": {"type": "object", "properties": {"path": {"type": "string"}}}
            }}
        """.trimIndent()))
    )

    @Test
    fun `token counters count text, chats and functions`() = runBlocking {
        // The ChatGPT counter counts "hello world" as two tokens.
        assertEquals(2, OpenAILLMProfile.Chat.ChatGPT.metadata!!.counter(loader).count("hello world"))
        val chatGPT = OpenAILLMProfile.Chat.ChatGPT.metadata!!.counter(loader)
        val prefix = "fun main() {\n    println("
        // For completion context only the prefix counts, and the suffix adds nothing. Both the
        // Attributes and the LLMConfig overloads are checked.
        assertEquals(chatGPT.count(prefix), chatGPT.countCompletionContextTokens(prefix, ")\n}\n", Attributes.empty))
        assertEquals(chatGPT.count(prefix), chatGPT.countCompletionContextTokens(prefix, ")\n}\n", LLMConfig()))
        val counter = gpt4o.metadata!!.counter(loader)
        val chat = LLMChat(LLMChatSystemMessage("Be brief"), LLMChatUserMessage("hello world"))
        val withFunction = LLMConfig(functionConfig = LLMConfig.FunctionConfig(listOf(LLMConfig.Function(function.name, function.description, function.parameters))))
        val plain = counter.countContextTokens(chat, LLMConfig())
        // Offering one function adds exactly the tokens of its GPT-4o TypeScript rendering to the
        // count of the bare chat.
        assertEquals(plain + counter.count(OpenAIGPT4OFunctionFormat.formatFunctionDefinitions(listOf(function))), counter.countContextTokens(chat, withFunction))
        // The Ada embedding counter counts the ten letters as two tokens.
        assertEquals(2, OpenAILLMProfile.Embedding.Ada.metadata!!.counter(loader).count("abcdefghij"))
    }

    @Test
    fun `function formats render a schema as TypeScript`() {
        // In the GPT-4o format, integer stays integer, and a described property repeats its
        // description as a trailing comment. Optional properties get "?" and enums become string
        // unions.
        assertEquals("""
            |namespace functions {
            |
            |// Finds files
            |type search = (_: {
            |// Text to find
            |query: string, // description: "Text to find"
            |kind?: "file" | "dir",
            |limits?: integer[],
            |scope?: {
            |  path?: string,
            |},
            |}) => any;
            |
            |} // namespace functions
        """.trimMargin(), OpenAIGPT4OFunctionFormat.formatFunctionDefinitions(listOf(function)))
        // The older format writes the integer array as number[] and adds no trailing description
        // comment. The rest of the output matches the GPT-4o form.
        assertEquals("""
            |namespace functions {
            |
            |// Finds files
            |type search = (_: {
            |// Text to find
            |query: string,
            |kind?: "file" | "dir",
            |limits?: number[],
            |scope?: {
            |  path?: string,
            |},
            |}) => any;
            |
            |} // namespace functions
        """.trimMargin(), OpenAIFunctionFormat.formatFunctionDefinitions(listOf(function)))
    }

    @Test
    fun `pricing estimates cost of tokens`() {
        val pricing = OpenAIPricing.money(OpenAIProfileIDs.Chat.GPT4o)
        // GPT-4o input costs 2.50 dollars per million tokens. Zero tokens give null rather than a
        // zero cost, and an id without pricing also gives null.
        assertEquals(Dollar("2.50"), price(pricing?.input, 1_000_000) { "no pricing" })
        assertNull(price(pricing?.input, 0) { "no pricing" })
        assertNull(OpenAIPricing.money(LLMProfileID("unknown")))
        assertNull(price(OpenAIPricing.money(LLMProfileID("unknown"))?.input, 10) { "no pricing" })
    }
}
