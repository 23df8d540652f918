package ai.grazie.llm.task.prompts.common.utils.postprocessor

import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.utils.data.DataHolder
import kotlinx.coroutines.flow.Flow

/**
 * A post-processor transforms a flow of data (typically LLM model's output stream);
 *
 * It is used to clean up and format LLM model's outputs
 * (e.g. removing quotes, extracting code blocks).
 */
public interface PostProcessor {
    /**
     * taskParameters defaults to null, so callers without task data may omit it, and
     * implementations must accept null.
     */
    public fun postProcess(
        flow: Flow<TaskStreamData>,
        taskParameters: DataHolder? = null
    ): Flow<TaskStreamData>
}
