/*
 * Validates OpenAI-style request parameters on top of the shared ParameterDefinition checks.
 * validateParameters first runs the inherited checks, then rejects predicted output combined with
 * response format, length, functions or number of choices, then checks temperature, top-p and
 * reasoning effort, and finally calls the overridable validateResponseFormat hook. Any parameter
 * that is absent skips its check. Subclasses supply the supported key set and may extend the
 * response-format check.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.model.cloud.exceptions.requireOrBadRequest
import ai.grazie.model.llm.definitions.ParameterDefinition
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.utils.functions
import ai.grazie.model.llm.utils.length
import ai.grazie.model.llm.utils.numberOfChoices
import ai.grazie.model.llm.utils.predictedOutput
import ai.grazie.model.llm.utils.reasoningEffort
import ai.grazie.model.llm.utils.responseFormat
import ai.grazie.model.llm.utils.temperature
import ai.grazie.model.llm.utils.topP
import ai.grazie.utils.attributes.Attributes

internal abstract class OpenAIParameterDefinition(
    override val supportedParameters: Set<Attributes.Key>
) : ParameterDefinition {
    // Reads the response format so that a malformed value fails here; subclasses may check more.
    open fun validateResponseFormat(parameters: Attributes) {
        parameters.responseFormat
    }

    override fun validateParameters(name: String, parameters: Attributes, profile: LLMProfile) {
        super.validateParameters(name, parameters, profile)

        // Predicted output excludes four other parameters; checks run in order, so only the first
        // conflict present is reported.
        if (parameters.predictedOutput != null) {
            requireOrBadRequest(parameters.responseFormat == null) { notSupportedTogether(LLMParameters.predictedOutput.fqdn, LLMParameters.responseFormat.fqdn) }
            requireOrBadRequest(parameters.length == null) { notSupportedTogether(LLMParameters.predictedOutput.fqdn, LLMParameters.length.fqdn) }
            requireOrBadRequest(parameters.functions == null) { notSupportedTogether(LLMParameters.predictedOutput.fqdn, LLMParameters.functions.fqdn) }
            requireOrBadRequest(parameters.numberOfChoices == null) { notSupportedTogether(LLMParameters.predictedOutput.fqdn, LLMParameters.numberOfChoices.fqdn) }
        }

        // Bounds are inclusive: 2.0 passes, 2.01 fails.
        parameters.temperature?.let { value ->
            requireOrBadRequest(value in 0.0..2.0) { "Acceptable values of temperature: [0.0: 2.0]" }
        }

        parameters.topP?.let { value ->
            requireOrBadRequest(value in 0.0..1.0) { "Acceptable values of top-p: [0.0: 1.0]" }
        }

        // Matching is case-sensitive, so "High" fails.
        parameters.reasoningEffort?.let { effort ->
            requireOrBadRequest(effort in listOf("low", "medium", "high")) { "Acceptable values of reasoning effort: [low, medium, high]" }
        }

        // Runs last, so range errors surface before response-format problems.
        validateResponseFormat(parameters)
    }

    /**
     * Builds the message naming both parameters by their fqdn.
     */
    private fun notSupportedTogether(a: String, b: String) = "Parameter $a not supported with parameter $b"
}
