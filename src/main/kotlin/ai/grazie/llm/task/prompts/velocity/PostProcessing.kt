/*
 * Turns the post-processor descriptors of Velocity model resources into PostProcessor objects that
 * are applied to model output. Descriptor cases without settings map to shared processor objects.
 * Cases with settings are converted field by field: plain surroundings become prefix and suffix
 * pairs, and regexp surroundings keep a missing prefix or suffix as null while each present one
 * becomes a RegexpInfo. Context-overlap settings go to a factory that takes the maximum length and
 * the two parameter names.
 */
package ai.grazie.llm.task.prompts.velocity

import ai.grazie.llm.task.prompts.common.utils.postprocessor.PostProcessor
import ai.grazie.llm.task.prompts.common.utils.postprocessor.RegexpInfo
import ai.grazie.llm.task.prompts.common.utils.postprocessor.RegexpSurroundings
import ai.grazie.llm.task.prompts.common.utils.postprocessor.RemoveContextOverlapsPostProcessor
import ai.grazie.llm.task.prompts.common.utils.postprocessor.RemoveRegexpSurroundingsPostProcessor
import ai.grazie.llm.task.prompts.common.utils.postprocessor.RemoveSurroundingsPostProcessor
import ai.grazie.llm.task.prompts.common.utils.postprocessor.ExtractFencedCodeBlockContentPostProcessor
import ai.grazie.llm.task.prompts.common.utils.postprocessor.RemoveQuotesPostProcessor
import ai.grazie.llm.task.prompts.common.utils.postprocessor.RemoveSurroundingWhitespacesPostProcessor
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelPostProcessorDescriptor

/**
 * The first three descriptors map to shared instances; the rest build a new post-processor from
 * the descriptor's settings on each call.
 */
fun VelocityModelPostProcessorDescriptor.instantiate(): PostProcessor = when (this) {
    // The when is used as an expression and has no else branch, so a new descriptor case will not
    // compile until it is mapped here.
    VelocityModelPostProcessorDescriptor.RemoveQuotes -> RemoveQuotesPostProcessor
    VelocityModelPostProcessorDescriptor.RemoveFramingWhitespaces -> RemoveSurroundingWhitespacesPostProcessor
    VelocityModelPostProcessorDescriptor.ExtractFencedCodeBlockContent -> ExtractFencedCodeBlockContentPostProcessor
    is VelocityModelPostProcessorDescriptor.RemovePlainSurroundings -> RemoveSurroundingsPostProcessor(this.surroundings.map { it.prefix to it.suffix })
    is VelocityModelPostProcessorDescriptor.RemoveRegexpSurroundings -> RemoveRegexpSurroundingsPostProcessor(
        this.surroundings.map { RegexpSurroundings(it.prefix?.toInfo(), it.suffix?.toInfo()) })
    is VelocityModelPostProcessorDescriptor.RemoveContextOverlaps ->
        RemoveContextOverlapsPostProcessor.fromParamNames(this.maxOverlapLength, this.prefixParamName, this.suffixParamName)
}

// Without an explicit limit, a match may be at most 200 characters long
private fun VelocityModelPostProcessorDescriptor.RemoveRegexpSurroundings.Affix.toInfo(): RegexpInfo =
    RegexpInfo(pattern, maxMatchLength ?: 200)
