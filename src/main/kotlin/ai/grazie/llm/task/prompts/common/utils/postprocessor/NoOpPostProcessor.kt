/*
 * Hands back the same stream and ignores the task parameters, so it is a post-processor that
 * leaves output untouched.
 */
package ai.grazie.llm.task.prompts.common.utils.postprocessor

import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.utils.data.DataHolder
import kotlinx.coroutines.flow.Flow

public object NoOpPostProcessor : PostProcessor {
    override fun postProcess(flow: Flow<TaskStreamData>, taskParameters: DataHolder?): Flow<TaskStreamData> {
        return flow
    }
}
