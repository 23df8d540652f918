/*
 * Catalogues the OpenAI model profiles as singleton objects, each binding a profile id to a
 * provider model string, a context limit, an optional output limit, feature definitions, a token
 * counter and billing and reasoning flags. Chat, completion and embedding profiles go through the
 * secondary constructors, which build LLMProfileMetadata and look up pricing by profile id.
 * Deprecated profiles instead copy every field from a replacement profile and mark themselves
 * deprecated. The companion gathers all profiles into one lazily built list, and get resolves an
 * id against that list.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.llm.provider.openai.profile.definitions.OpenAIDefinitions
import ai.grazie.model.llm.LLMType
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.marker.DevMarker
import ai.grazie.model.llm.profile.DeprecatedLLMProfile
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.LLMProfileMetadata
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.model.llm.tokens.LLMTokenCounter
import ai.grazie.utils.mpp.FromResourceProvider

/**
 * Primary constructor takes ready-made metadata and the deprecated flag; in this file only
 * DeprecatedOpenAILLMProfile calls it directly with true, while both secondary constructors pass
 * false.
 */
sealed class OpenAILLMProfile(
    id: LLMProfileID,
    providerModelID: String,
    type: LLMType,
    features: List<LLMFeature>,
    featureDefinitions: FeatureDefinitions,
    metadata: LLMProfileMetadata?,
    deprecated: Boolean,
) : OpenAILLMProfileBase(
    id,
    providerModelID,
    type,
    features,
    featureDefinitions,
    metadata,
    deprecated
) {
    /**
     * Assembles the metadata from the limits and flags and collects the vararg features into a
     * list in the order given. The pricing lookup uses !!, so every id built through here needs a
     * pricing entry, or a NullPointerException is thrown when that object is first initialised.
     */
    constructor(
        id: LLMProfileID,
        providerModelID: String,
        tokenLimit: Int,
        maxOutputTokens: Int?,
        featureDefinitions: FeatureDefinitions,
        tokenCounterProvider: FromResourceProvider<out LLMTokenCounter>,
        useTokensMetadataBilling: Boolean,
        isReasoningModel: Boolean,
        vararg features: LLMFeature
    ) : this(
        id,
        providerModelID,
        LLMType.OpenAI,
        features.toList(),
        featureDefinitions,
        LLMProfileMetadata(tokenCounterProvider, tokenLimit, maxOutputTokens, OpenAIPricing.credits(id)!!, useTokensMetadataBilling, isReasoningModel),
        false
    )

    /**
     * Supplies OpenAIChatGPTLLMTokenCounter as the token counter; ChatGPT, GPT4, GPT4Turbo and
     * InstructGPT rely on this default.
     */
    constructor(
        id: LLMProfileID,
        providerModelID: String,
        tokenLimit: Int,
        maxOutputTokens: Int?,
        featureDefinitions: FeatureDefinitions,
        useTokensMetadataBilling: Boolean,
        isReasoningModel: Boolean,
        vararg features: LLMFeature
    ) : this(
        id,
        providerModelID,
        tokenLimit,
        maxOutputTokens,
        featureDefinitions,
        OpenAIChatGPTLLMTokenCounter,
        useTokensMetadataBilling,
        isReasoningModel,
        *features
    )

    object Chat {
        object ChatGPT : OpenAILLMProfile(
            OpenAIProfileIDs.Chat.chatGPT,
            "gpt-3.5-turbo-0125",
            16385,
            4096,
            OpenAIDefinitions,
            false,
            false,
            LLMFeature.Chat)

        object GPT4 : OpenAILLMProfile(
            OpenAIProfileIDs.Chat.GPT4,
            "gpt-4-0613",
            8192,
            8192,
            OpenAIDefinitions,
            false,
            false,
            LLMFeature.Chat)

        object GPT4Turbo : OpenAILLMProfile(
            OpenAIProfileIDs.Chat.GPT4Turbo,
            "gpt-4-turbo-2024-04-09",
            128000,
            4096,
            OpenAIDefinitions.GPT4Turbo,
            false,
            false,
            LLMFeature.Chat)

        // GPT4oAlphaSnapshot reads this object's metadata, so touching the snapshot initialises
        // GPT4o first.
        object GPT4o : OpenAILLMProfile(
            OpenAIProfileIDs.Chat.GPT4o,
            "gpt-4o-2024-11-20",
            128000,
            16384,
            OpenAIDefinitions.GPT4o,
            OpenAIGPT4OLLMTokenCounter,
            false,
            false,
            LLMFeature.Chat, LLMFeature.MultiModalChat
        )

        // Reuses GPT4o's limits, billing settings and feature definitions
        object GPT4oAlphaSnapshot : OpenAILLMProfile(
            OpenAIProfileIDs.Chat.GPT4oAlphaSnapshot,
            "gpt-4o-alpha-2025-02-27",
            GPT4o.metadata!!.maxTokens,
            GPT4o.metadata!!.maxOutputTokens,
            GPT4o.featureDefinitions,
            OpenAIGPT4OLLMTokenCounter,
            GPT4o.metadata!!.useTokensMetadataBilling,
            GPT4o.metadata!!.isReasoningModel,
            LLMFeature.Chat, LLMFeature.MultiModalChat
        ), DevMarker

        // Shares GPT4o's feature definitions and token counter, but pricing is looked up under its
        // own id.
        object GPT4oMini : OpenAILLMProfile(
            OpenAIProfileIDs.Chat.GPT4oMini,
            "gpt-4o-mini-2024-07-18",
            128000,
            16384,
            OpenAIDefinitions.GPT4o,
            OpenAIGPT4OLLMTokenCounter,
            false,
            false,
            LLMFeature.Chat, LLMFeature.MultiModalChat
        )

        // Along with O1Mini and O3Mini, this profile sets isReasoningModel to true and counts
        // tokens with OpenAIO1LLMTokenCounter.
        object O1 : OpenAILLMProfile(
            OpenAIProfileIDs.Chat.o1,
            "o1-2024-12-17",
            200000,
            100000,
            OpenAIDefinitions.O1,
            OpenAIO1LLMTokenCounter,
            false,
            true,
            LLMFeature.Chat
        )

        object O1Mini : OpenAILLMProfile(
            OpenAIProfileIDs.Chat.o1Mini,
            "o1-mini-2024-09-12",
            128000,
            65536,
            OpenAIDefinitions.O1Mini,
            OpenAIO1LLMTokenCounter,
            false,
            true,
            LLMFeature.Chat
        )

        object O3Mini : OpenAILLMProfile(
            OpenAIProfileIDs.Chat.o3Mini,
            "o3-mini-2025-01-31",
            200000,
            100000,
            OpenAIDefinitions.O3Mini,
            OpenAIO1LLMTokenCounter,
            false,
            true,
            LLMFeature.Chat
        )

        // Counts tokens with the GPT4o counter while its metadata sets isReasoningModel to true.
        object GPT4_5 : OpenAILLMProfile(
            OpenAIProfileIDs.Chat.GPT4_5,
            "gpt-4.5-preview",
            200_000,
            100_000,
            OpenAIDefinitions.GPT4_5,
            OpenAIGPT4OLLMTokenCounter,
            false,
            true,
            LLMFeature.Chat
        )
    }

    object Completion {
        object InstructGPT : OpenAILLMProfile(
            OpenAIProfileIDs.Completion.instructGPT,
            "gpt-3.5-turbo-instruct",
            4096,
            4096,
            OpenAIDefinitions,
            false,
            false,
            LLMFeature.Completion
        )
    }

    /**
     * Embedding profiles pass null for maxOutputTokens, use the approximation counter and set
     * useTokensMetadataBilling to true.
     */
    object Embedding {
        object Ada : OpenAILLMProfile(
            OpenAIProfileIDs.Embedding.ada,
            "text-embedding-ada-002",
            8192,
            null,
            OpenAIDefinitions.Ada,
            OpenAIApproximationTokenCounter,
            true,
            false,
            LLMFeature.Embedding
        )

        /**
         * Small and Large share the Text3Embedding definitions and differ only in id and provider
         * model string.
         */
        object Small : OpenAILLMProfile(
            OpenAIProfileIDs.Embedding.small,
            "text-embedding-3-small",
            8192,
            null,
            OpenAIDefinitions.Text3Embedding,
            OpenAIApproximationTokenCounter,
            true,
            false,
            LLMFeature.Embedding
        )

        object Large : OpenAILLMProfile(
            OpenAIProfileIDs.Embedding.large,
            "text-embedding-3-large",
            8192,
            null,
            OpenAIDefinitions.Text3Embedding,
            OpenAIApproximationTokenCounter,
            true,
            false,
            LLMFeature.Embedding
        )
    }

    /**
     * Each subclass keeps its own id but takes providerModelID, type, features, definitions and
     * metadata from replaceModel. A request under an old id therefore reaches the same provider
     * model and pricing as its replacement. Building one initialises its replacement object first.
     */
    @Deprecated("Left for backward compatibility, use other OpenAILLMProfile classes instead (see replaceModel)")
    sealed class DeprecatedOpenAILLMProfile(
        id: LLMProfileID,
        override val replaceModel: OpenAILLMProfile,
    ) : OpenAILLMProfile(id, replaceModel.providerModelID, replaceModel.type,
        replaceModel.features, replaceModel.featureDefinitions, replaceModel.metadata,
        true), DeprecatedLLMProfile {

        /**
         * The old id resolves to the Chat.GPT4Turbo model and limits.
         */
        object GPT4Turbo : DeprecatedOpenAILLMProfile(
            LLMProfileID("gpt-4-1106-preview"),
            OpenAILLMProfile.Chat.GPT4Turbo,
        )

        /**
         * The old id resolves to the Chat.ChatGPT model and limits.
         */
        object ChatGPT16k : DeprecatedOpenAILLMProfile(
            OpenAIProfileIDs.Chat.chatGPT16k,
            OpenAILLMProfile.Chat.ChatGPT,
        )

        object GPT4o : DeprecatedOpenAILLMProfile(
            LLMProfileID("gpt-4o"),
            OpenAILLMProfile.Chat.GPT4o,
        )
    }

    companion object {
        /**
         * Built on first access, which initialises every listed object at that moment, so a
         * missing pricing entry surfaces here. The order here differs from declaration order, with
         * GPT4_5 ahead of O1, and it decides which entry get returns if two share an id.
         */
        val all: List<LLMProfile> by lazy {
            listOf(
                Chat.ChatGPT,
                Chat.GPT4,
                Chat.GPT4Turbo,
                Chat.GPT4o,
                Chat.GPT4oAlphaSnapshot,
                Chat.GPT4oMini,
                Chat.GPT4_5,
                Chat.O1,
                Chat.O1Mini,
                Chat.O3Mini,
                Completion.InstructGPT,
                Embedding.Ada,
                Embedding.Small,
                Embedding.Large,
                DeprecatedOpenAILLMProfile.GPT4o,
                DeprecatedOpenAILLMProfile.GPT4Turbo,
                DeprecatedOpenAILLMProfile.ChatGPT16k,
            )
        }

        /**
         * Scans the list linearly and returns null when no profile matches. When ids repeat, the
         * earlier list entry wins.
         */
        fun get(id: LLMProfileID): LLMProfile? = all.find { it.id == id }
    }
}
