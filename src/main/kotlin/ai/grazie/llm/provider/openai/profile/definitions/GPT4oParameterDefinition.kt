/*
 * Adds no behavior of its own and simply overrides supportedParameters with the set given at
 * construction.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.utils.attributes.Attributes

internal class GPT4oParameterDefinition(override val supportedParameters: Set<Attributes.Key>) : OpenAIParameterDefinition(supportedParameters)
