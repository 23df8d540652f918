/*
 * Trims a chat by choosing one alternative for each Options part. With no trim info, or no
 * positive result from countDiff, every Options part takes option 0. Otherwise the budget left
 * after fixed content is computed, each Options part starts at its last option, and parts step
 * toward option 0 while the Options-only chat stays within that budget. All choices live in one
 * priority-sorted list of OptionWithOrder, mutated in place, which applySelectedIndexes reads each
 * time it rebuilds messages.
 */
package ai.grazie.llm.task.prompts.common.utils.trimming

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.IntermediateMessage
import ai.grazie.llm.task.prompts.common.IntermediateMessageContent
import ai.grazie.llm.task.prompts.common.IntermediateSingleMessageContent
import ai.grazie.llm.task.prompts.common.utils.IntermediateChatConverter
import ai.grazie.llm.task.prompts.common.utils.contentAsString
import ai.grazie.llm.task.prompts.common.utils.replaceContent
import ai.grazie.llm.task.prompts.common.utils.trimming.ContentSliceTrimmer.OriginalIndex
import ai.grazie.utils.attributes.Attributes

class OptionSelectTrimmer : LLMPromptTrimmer {

  /**
   * One entry per Options part: origIndex locates the part, curOptionIndex is the selected option
   * and changes during the search, and contentPriority orders and groups entries.
   */
  data class OptionWithOrder(
    val origIndex: OriginalIndex,
    var curOptionIndex: Int,
    val contentPriority: Int
  )


  override suspend fun trim(chat: IntermediateChat, attributes: Attributes, trimInfo: LLMTrimInfo?): IntermediateChat {
    if (trimInfo == null) return withFirstOptions(chat)

    val diff = countDiff(chat, attributes, trimInfo, true)
    if (diff <= 0) {
      return withFirstOptions(chat)
    }

    val optionsTrimInfo = getLimitForOptions(chat.messages, trimInfo)
    val filtered = filterContentWithOptions(chat.messages, attributes, optionsTrimInfo)
    return IntermediateChat(filtered)
  }

  // A chat that needs no trimming gets the first (fullest) option of every Options part.
  private fun withFirstOptions(chat: IntermediateChat): IntermediateChat {
    val optionsList = getAllOptionsSorted(chat.messages).onEach { it.curOptionIndex = 0 }
    return IntermediateChat(applySelectedIndexes(chat.messages, optionsList, filterOnlyOptions = false))
  }

  private fun getLimitForOptions(messages: List<IntermediateMessage>, trimInfo: LLMTrimInfo): LLMTrimInfo {
    // Finds the lowest priority among Options parts, never above 0: priorities -1 and -3 give -3,
    // and all-positive priorities leave 0.
    var highestPriority = 0
    forEachSingleContent(messages) { content, _ ->
      if (content.content is IntermediateSingleMessageContent.Options && content.priority < highestPriority) {
        highestPriority = content.priority
      }
    }

    // Non-Options parts at or below that threshold count as fixed cost; with threshold -3, parts
    // at -5 and -3 count, a part at 0 does not.
    var fixedLength = 0
    forEachSingleContent(messages) { content, _ ->
      if (content.content !is IntermediateSingleMessageContent.Options && content.priority <= highestPriority) {
        fixedLength += trimInfo.tokenCounter.count(content.contentAsString(false))
      }
    }

    // A limit of 1000 with 300 fixed tokens leaves 700 for options.
    return LLMTrimInfo(trimInfo.limit - fixedLength, trimInfo.tokenCounter)
  }

  private fun forEachSingleContent(
    messages: List<IntermediateMessage>,
    func: (IntermediateMessageContent.Single, OriginalIndex) -> Unit
  ) {
    // Multipart parts get an index with message and part positions; a Single message gets only its
    // message position.
    messages.forEachIndexed { messageInd, message ->
      when (val content = message.content) {
        is IntermediateMessageContent.Multipart -> {
          content.parts.forEachIndexed { partInd, part ->
            func(part, OriginalIndex(messageInd, partInd))
          }
        }

        is IntermediateMessageContent.Single -> func(content, OriginalIndex(messageInd))
      }
    }
  }

  private suspend fun filterContentWithOptions(
    originalMessages: List<IntermediateMessage>,
    attributes: Attributes,
    optionsTrimInfo: LLMTrimInfo
  ): List<IntermediateMessage> {
    // start with all options
    val optionsList = getAllOptionsSorted(originalMessages).toMutableList()

    // Measures a chat of only Options parts at their last option; if even that exceeds the budget,
    // those last options are used for the full chat.
    val optionsMessages = applySelectedIndexes(originalMessages, optionsList, true)
    var currentLength = optionsTrimInfo.tokenCounter.countContextTokens(
      IntermediateChatConverter.convert(IntermediateChat(optionsMessages)), attributes
    )
    if (currentLength > optionsTrimInfo.limit) {
      return applySelectedIndexes(originalMessages, optionsList, filterOnlyOptions = false)
    }

    // option groups are processed in ascending contentPriority order
    var startIndexOfGroup = 0

    // Since optionsList is sorted by priority and groupBy keeps first-seen order, each group is a
    // contiguous run, and startIndexOfGroup maps group positions back into optionsList.
    optionsList.groupBy { it.contentPriority }.values.forEach { options ->
      var previousLength = 0
      // Passes repeat while the previous pass raised the token count; a pass that accepts nothing,
      // or no growing step, ends the loop.
      while (isMaxIncreased(previousLength, currentLength)) {
        previousLength = currentLength
        for (index in options.indices) {
          val currentIndex = startIndexOfGroup + index
          val order = optionsList[currentIndex]
          if (order.curOptionIndex <= 0)
            continue // option already minimized

          val oldOptionIndex = order.curOptionIndex
          // A part with three options starts at 2, may move to 1 in one pass and to 0 in the next.
          order.curOptionIndex--

          val messages = applySelectedIndexes(originalMessages, optionsList, true)
          val current =
            optionsTrimInfo.tokenCounter.countContextTokens(IntermediateChatConverter.convert(IntermediateChat(messages), true), attributes)
          // The limit is inclusive; a step exceeding it is undone.
          if (isFitLimit(current, optionsTrimInfo)) {
            currentLength = current
          } else {
            // rollback index
            order.curOptionIndex = oldOptionIndex
          }
        }
      }
      startIndexOfGroup += options.size
    }

    return applySelectedIndexes(originalMessages, optionsList, filterOnlyOptions = false)
  }

  private fun isMaxIncreased(curValue: Int, maxValue: Int): Boolean = curValue < maxValue
  private fun isFitLimit(length: Int, trimInfo: LLMTrimInfo): Boolean = length <= trimInfo.limit

  private fun getAllOptionsSorted(messages: List<IntermediateMessage>): List<OptionWithOrder> {
    val result = mutableListOf<OptionWithOrder>()
    forEachSingleContent(messages) { part, index ->
      val content = part.content
      if (content is IntermediateSingleMessageContent.Options) {
        val maxOrder = content.options.size - 1
        result.add(OptionWithOrder(index, maxOrder, part.priority))
      }
    }
    // sortBy is stable, so equal priorities keep document order.
    result.sortBy { it.contentPriority }
    return result
  }

  /**
   * With filterOnlyOptions, non-Options parts and Single messages are dropped, but a Multipart
   * message is kept even if no parts remain.
   */
  private fun applySelectedIndexes(
    messages: List<IntermediateMessage>,
    optionsList: List<OptionWithOrder>,
    filterOnlyOptions: Boolean
  ): List<IntermediateMessage> {
    val filtered = mutableListOf<IntermediateMessage>()
    messages.forEachIndexed { messageInd, message ->
      when (val content = message.content) {
        is IntermediateMessageContent.Multipart -> {
          val newParts = mutableListOf<IntermediateMessageContent.Single>()
          content.parts.forEachIndexed { index, part ->
            if (filterOnlyOptions && part.content !is IntermediateSingleMessageContent.Options) return@forEachIndexed
            val newContent = contentWithSelectedOption(part, OriginalIndex(messageInd, index), optionsList)
            newParts.add(newContent)
          }
          filtered.add(message.replaceContent(IntermediateMessageContent.Multipart(newParts)))
        }

        is IntermediateMessageContent.Single -> {
          if (filterOnlyOptions && content.content !is IntermediateSingleMessageContent.Options) return@forEachIndexed

          val origIndex = OriginalIndex(messageInd)
          val newContent = contentWithSelectedOption(content, origIndex, optionsList)
          filtered.add(message.replaceContent(newContent))
        }
      }
    }
    return filtered
  }

  private fun contentWithSelectedOption(
    singlePart: IntermediateMessageContent.Single,
    index: OriginalIndex,
    optionsList: List<OptionWithOrder>
  ): IntermediateMessageContent.Single {
    return when (val content = singlePart.content) {
      is IntermediateSingleMessageContent.Options -> {
        val options = content.options
        // Linear lookup by original position; an unmatched part is returned unchanged, and a match
        // keeps its priority and slice with the chosen option's value.
        val order = optionsList.firstOrNull { it.origIndex == index }
        if (order != null) {
          val selectedOption = options[order.curOptionIndex]
          IntermediateMessageContent.Single(selectedOption.value, singlePart.priority, singlePart.slice)
        } else {
          singlePart
        }
      }

      else -> singlePart
    }
  }
}
