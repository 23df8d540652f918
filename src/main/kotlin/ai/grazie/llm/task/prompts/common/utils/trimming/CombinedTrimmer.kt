/*
 * Fits a chat into a token budget. It first subtracts a response reserve from the limit, then
 * passes the chat through the option-select, content-slice and content-drop trimmers, each taking
 * the previous one's output. When tracing is on, it logs the chat before and after if trimming
 * changed it.
 */
package ai.grazie.llm.task.prompts.common.utils.trimming

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.utils.formatToString
import ai.grazie.utils.attributes.Attributes
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Applies the prompt trimmers one after another, after reserving [responseLimit] tokens
 * of the limit for the response.
 */
internal class CombinedTrimmer(
    val responseLimit: Int = RESPONSE_LIMIT,
    val enableTracing: Boolean = false,
) : LLMPromptTrimmer {
    companion object {
        const val RESPONSE_LIMIT: Int = 300
        private const val TRIM_LOGGER = "trimLogger"
        private val trimLogger = KotlinLogging.logger(TRIM_LOGGER)
    }

    // Note: order matters; trimmers are applied in this order
    private val promptTrimmers = listOf(
        OptionSelectTrimmer(),
        ContentSliceTrimmer(),
        ContentDropTrimmer(),
    )

    override suspend fun trim(chat: IntermediateChat, attributes: Attributes, trimInfo: LLMTrimInfo?): IntermediateChat {
        val info = reserveResponseTokens(trimInfo)
        val newChat = promptTrimmers.fold(chat) { currentChat, trimmer ->
            trimmer.trim(currentChat, attributes, info)
        }

        // This compares by equality, so tracing logs only when some trimmer returned a different
        // chat.
        if (enableTracing && newChat != chat) {
            trimLogger.info { "Before trimming:\n${chat.formatToString()}" }
            trimLogger.info { "After trimming:\n${newChat.formatToString()}" }
        }

        return newChat
    }

    /**
     * For example, a limit of 4096 with a responseLimit of 300 leaves 3796 for the trimmers. A
     * limit of 200 is kept unreduced, with a warning. Null passes through unchanged.
     */
    private fun reserveResponseTokens(trimInfo: LLMTrimInfo?): LLMTrimInfo? = when {
        trimInfo == null -> null
        trimInfo.limit < responseLimit -> {
            trimLogger.warn { "Max tokens limit ${trimInfo.limit} is less than response limit ${responseLimit}" }
            trimInfo
        }
        else -> trimInfo.copy(limit = trimInfo.limit - responseLimit)
    }
}
