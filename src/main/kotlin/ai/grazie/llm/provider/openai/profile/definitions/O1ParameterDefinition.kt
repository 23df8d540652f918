/*
 * Parameter definition that only forwards its supported-parameter set to
 * OpenAIParameterDefinition, inheriting every other member unchanged.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.utils.attributes.Attributes

internal class O1ParameterDefinition(override val supportedParameters: Set<Attributes.Key>) : OpenAIParameterDefinition(supportedParameters)
