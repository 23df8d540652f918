/*
 * Limits JSON response formats for this open definition: a Json format must carry no schema name
 * and no schema, and any breach is reported as a bad-request error with a valid example.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.model.cloud.exceptions.badRequest
import ai.grazie.model.llm.chat.response.LLMResponseFormat
import ai.grazie.model.llm.utils.getResponseFormat
import ai.grazie.utils.attributes.Attributes

internal open class GPT4TurboParameterDefinition(supportedParameters: Set<Attributes.Key>) : OpenAIParameterDefinition(supportedParameters) {
    override fun validateResponseFormat(parameters: Attributes) {
        // runCatching also catches failures thrown by getResponseFormat itself, so those produce
        // the same bad-request message, while non-Json formats pass unchecked.
        runCatching {
            val format = parameters.getResponseFormat()
            if (format is LLMResponseFormat.Json) {
                require(format.schemaName == null)
                require(format.schema == null)
            }
        }.exceptionOrNull()?.let {
            badRequest(
                """
                    Model doesn't support json schema
                    Valid example:
                    {
                        "type": "json"
                    }
                """.trimIndent()
            )
        }
    }
}
