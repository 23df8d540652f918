@file:JvmName("TaskParametersVelocityParamsWrapperKt")

package ai.grazie.llm.task.prompts.velocity

import ai.grazie.tasks.provider.prompt.velocity.resources.utils.VelocityParamsWrapper

fun VelocityParamsWrapper.typeConversionError(type: String): Nothing = velocityParamError { "`$this` cannot be converted to $type" }

/**
 * Errors throw IllegalStateException with the dotted path first, e.g. "params.items.items[0]: …".
 */
fun VelocityParamsWrapper.velocityParamError(body: () -> String): Nothing =
    error("${this.toFqdn()}: ${body()}")

private fun VelocityParamsWrapper.toFqdn(): String = (path + velocityName).joinToString(".")
