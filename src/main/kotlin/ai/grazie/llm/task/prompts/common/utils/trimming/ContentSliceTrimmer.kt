/*
 * Shrinks a chat to fit a token limit by cutting only the contents that carry a slice strategy.
 * trim measures the excess, then findContentsToSlice walks every message, collecting sliceable
 * Single contents and Plain parts of Multipart messages while subtracting the tokens of everything
 * else from the limit. doSlicing then runs three steps in order: keep whole the lowest priority
 * values while they fit, keep short contents, and split the remaining budget by length. The
 * surviving contents are sliced by their ContentSlicer and written back at their recorded message
 * and part index. One SliceContext carries the shrinking budget and per-content flags through all
 * these steps.
 */
package ai.grazie.llm.task.prompts.common.utils.trimming

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.IntermediateMessage
import ai.grazie.llm.task.prompts.common.IntermediateMessageContent
import ai.grazie.llm.task.prompts.common.IntermediateSingleMessageContent
import ai.grazie.llm.task.prompts.common.utils.contentAsString
import ai.grazie.llm.task.prompts.common.utils.replaceContent
import ai.grazie.llm.task.prompts.common.utils.trimming.slice.ContentSlicer
import ai.grazie.utils.attributes.Attributes

open class ContentSliceTrimmer : LLMPromptTrimmer {
    /**
     * contentInd stays -1 for a message whose content is Single; it is only read when the message
     * content is Multipart.
     */
    data class OriginalIndex(
        val messageInd: Int,
        val contentInd: Int = -1  // Default value for IntermediateMessageContent.Single is -1
    )

    /**
     * length is the token count of the content; needSlice is cleared once the content is kept
     * whole.
     */
    data class ContentToSlice(
        val content: IntermediateMessageContent.Single,
        val origIndex: OriginalIndex,
        var length: Int,
        var needSlice: Boolean = true
    )

    /**
     * contentLimits lines up by index with the contents still flagged needSlice, not with the full
     * contents list.
     */
    data class SliceContext(
        val contents: MutableList<ContentToSlice>,  // Original list of contents to slice
        var currentLimit: Int = 0,  // Current limit for the slicing operation
        var contentLimits: List<Int> = emptyList()  // Allowed limits for each content to slice
    )

    override suspend fun trim(chat: IntermediateChat, attributes: Attributes, trimInfo: LLMTrimInfo?): IntermediateChat {
        /**
         * Without trim info there is no limit, so the chat comes back unchanged.
         */
        if (trimInfo == null) return chat

        val excessTokens = countDiff(chat, attributes, trimInfo, false)
        if (excessTokens <= 0) return chat

        val sliceContext = findContentsToSlice(chat.messages, trimInfo)

        /**
         * The remaining budget also pays for chat tokens outside the contents; if nothing is left,
         * the chat is returned unsliced.
         */
        sliceContext.currentLimit -= additionalChatTokens(chat, trimInfo)
        if (sliceContext.currentLimit <= 0) return chat

        return IntermediateChat(doSlicing(sliceContext, chat.messages, trimInfo))
    }

    private fun findContentsToSlice(messages: List<IntermediateMessage>, trimInfo: LLMTrimInfo): SliceContext {
        var fixedLength = 0
        val sliceContext = SliceContext(mutableListOf())

        messages.forEachIndexed  { messageInd, message ->
            when (val content = message.content) {
                is IntermediateMessageContent.Single -> {
                    // Tokens are counted on the string form of the content.
                    val len = trimInfo.tokenCounter.count(content.contentAsString(false))
                    if (content.slice != null) {
                        sliceContext.contents.add(ContentToSlice(content, OriginalIndex(messageInd),len))
                    } else {
                        fixedLength += len
                    }
                }
                is IntermediateMessageContent.Multipart -> {
                    // Parts that are not Plain are neither counted against the budget nor sliced.
                    content.parts.forEachIndexed { contentInd, singleContent ->
                        if (singleContent.content is IntermediateSingleMessageContent.Plain) {
                            val len = trimInfo.tokenCounter.count(singleContent.contentAsString(false))

                            if (singleContent.slice != null) {
                                sliceContext.contents.add(ContentToSlice(singleContent, OriginalIndex(messageInd, contentInd), len))
                            } else {
                                fixedLength += len
                            }
                        }
                    }
                }
            }
        }

        // This can go negative when unsliceable content alone exceeds the limit, in which case
        // trim returns the chat as is.
        sliceContext.currentLimit = trimInfo.limit - fixedLength
        return sliceContext
    }

    /**
     * Example: A(priority 1, 30 tokens), B(priority 2, 50 tokens), limit 100. At priority 1 the
     * sum is 30, so A is kept and the limit drops to 70. At priority 2 only B is still flagged, 50
     * < 70, so B is kept too and the limit drops to 20.
     */
    private fun skipSlicingForHighPriority(context: SliceContext) {
        val priorities = context.contents.map { it.content.priority }.toSortedSet()

        for (priority in priorities) {
            val contentsToKeep = context.contents.filter {it.needSlice && it.content.priority <= priority}
            val tmpSumLen = contentsToKeep.sumOf { it.length }

            // Stops at the first priority group that does not fit, so all higher priority values
            // stay sliceable even if a later group alone would fit.
            if (tmpSumLen >= context.currentLimit) break

            //keep content without slicing
            context.contents.forEach {
                if (it.content.priority <= priority) {
                    it.needSlice = false
                }
            }
            context.currentLimit -= tmpSumLen
        }
    }

    open suspend fun doSlicing(
        sliceContext: SliceContext,
        originalMessages: List<IntermediateMessage>,
        trimInfo: LLMTrimInfo
    ): List<IntermediateMessage> {
        skipSlicingForHighPriority(sliceContext)
        prepareContentLimits(sliceContext)
        return sliceLongContents(sliceContext, originalMessages, trimInfo)
    }

    private fun prepareContentLimits(sliceContext: SliceContext) {
        excludeShortContents(sliceContext)
        calculateLimits(sliceContext)
    }

    private fun excludeShortContents(sliceContext: SliceContext) {
        val toSlice = sliceContext.contents.filter { it.needSlice }
        toSlice.forEach { content ->
            val len = content.length
            // The threshold divides by all contents, including ones already kept, and the limit
            // shrinks inside the loop. Example: limit 120 with 3 contents gives a threshold of 20;
            // keeping a 15-token content drops the limit to 105 and the next threshold to 17.
            if (len <= sliceContext.currentLimit / (sliceContext.contents.size * 2)) {
                sliceContext.currentLimit -= len
                content.needSlice = false
            }
        }
    }

    private fun calculateLimits(sliceContext: SliceContext) {
        val lengths = sliceContext.contents.filter { it.needSlice }
            .map { it.length }

        // Each share is proportional and rounded down. Example: lengths 300 and 100 with limit 80
        // give 60 and 20.
        sliceContext.contentLimits = lengths.map {
            (it.toDouble() / lengths.sum() * sliceContext.currentLimit).toInt()
        }
    }

    private suspend fun sliceLongContents(
        sliceContext: SliceContext,
        originalMessages: List<IntermediateMessage>,
        trimInfo: LLMTrimInfo
    ): List<IntermediateMessage> {
        val updatedOriginal = originalMessages.toMutableList()
        // Same filter as calculateLimits, so index matches contentLimits.
        val toSlice = sliceContext.contents.filter { it.needSlice }

        toSlice.forEachIndexed { index, contentToSlice ->
            val content = contentToSlice.content
            // slice is non-null because findContentsToSlice collected only contents that had one.
            val slicer = ContentSlicer.get(content.slice!!)
            val slicedContent = slicer.slice(content.contentAsString(false), sliceContext.contentLimits[index], trimInfo)
            val newContent = IntermediateMessageContent.Single(
                slicedContent,
                content.priority,
                content.slice
            )

            val messageInd = contentToSlice.origIndex.messageInd
            // The message is read from the updated list, so several parts sliced in one message
            // keep each other's changes.
            val origMessage = updatedOriginal[messageInd]

            when (val origContent = origMessage.content) {
                is IntermediateMessageContent.Multipart -> {
                    val parts = origContent.parts.toMutableList()
                    // Only the recorded part is replaced; the other parts keep their place.
                    parts[contentToSlice.origIndex.contentInd] = newContent
                    updatedOriginal[messageInd] = origMessage.replaceContent(IntermediateMessageContent.Multipart(parts))
                }
                is IntermediateMessageContent.Single -> {
                    updatedOriginal[messageInd] = origMessage.replaceContent(newContent)
                }
            }
        }

        return updatedOriginal
    }
}
