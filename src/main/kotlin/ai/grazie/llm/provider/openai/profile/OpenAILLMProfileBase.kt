package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.LLMType
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.LLMProfileMetadata

/**
 * Passes providerModelID to LLMProfile as the last argument, after deprecated, not in its position
 * here.
 */
public open class OpenAILLMProfileBase(
    id: LLMProfileID,
    providerModelID: String,
    type: LLMType,
    features: List<LLMFeature>,
    featureDefinitions: FeatureDefinitions,
    metadata: LLMProfileMetadata?,
    deprecated: Boolean,
) : LLMProfile(id, type, features, featureDefinitions, metadata, deprecated, providerModelID)
