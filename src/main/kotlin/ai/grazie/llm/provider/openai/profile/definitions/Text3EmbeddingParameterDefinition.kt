/*
 * Applies the OpenAI parameter checks unchanged to its given supported parameter set.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.utils.attributes.Attributes

internal class Text3EmbeddingParameterDefinition(
    override val supportedParameters: Set<Attributes.Key>
) : OpenAIParameterDefinition(supportedParameters)
