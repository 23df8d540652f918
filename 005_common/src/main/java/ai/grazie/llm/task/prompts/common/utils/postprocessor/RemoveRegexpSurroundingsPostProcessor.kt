package ai.grazie.llm.task.prompts.common.utils.postprocessor

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * File-level logger shared by the code in this file.
 */
private val logger = KotlinLogging.logger {  }
