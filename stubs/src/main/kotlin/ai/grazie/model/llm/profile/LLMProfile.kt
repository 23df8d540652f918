// Replacement for outside code: LLM profiles (a model with its id, features, definitions and metadata).
package ai.grazie.model.llm.profile

import ai.grazie.model.llm.LLMType
import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricing
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.tokens.LLMTokenCounter
import ai.grazie.utils.mpp.FromResourceProvider
import ai.grazie.utils.mpp.RootDataLoader
import kotlinx.serialization.Serializable

@Serializable
data class LLMProfileID(val id: String) {
    override fun toString(): String = id
}

enum class LLMFeature { Chat, MultiModalChat, Completion, Embedding }

open class LLMProfile(
    val id: LLMProfileID,
    val type: LLMType,
    val features: List<LLMFeature>,
    val featureDefinitions: FeatureDefinitions,
    val metadata: LLMProfileMetadata?,
    val deprecated: Boolean,
    /** The model's name at its provider. */
    val providerModelID: String,
) {
    override fun toString(): String = id.id
}

class LLMProfileMetadata(
    val tokenCounterProvider: FromResourceProvider<out LLMTokenCounter>,
    val maxTokens: Int,
    val maxOutputTokens: Int?,
    val pricing: LLMPerTokenPricing<*>,
    val useTokensMetadataBilling: Boolean,
    val isReasoningModel: Boolean,
) {
    suspend fun counter(loader: RootDataLoader): LLMTokenCounter = tokenCounterProvider.load(loader)
}

/** A profile kept under an old id; requests under it go to [replaceModel]. */
interface DeprecatedLLMProfile {
    val replaceModel: LLMProfile
}
