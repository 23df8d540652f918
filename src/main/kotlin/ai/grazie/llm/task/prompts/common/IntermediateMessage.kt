/*
 * Models one chat message as one of five closed kinds, each holding its content, where function
 * call and response kinds also record a function name.
 */
package ai.grazie.llm.task.prompts.common

/**
 * Being sealed, a when over these subclasses can be exhaustive without an else branch.
 */
public sealed class IntermediateMessage {
    public abstract val content: IntermediateMessageContent

    public data class User(override val content: IntermediateMessageContent) : IntermediateMessage()
    public data class Assistant(override val content: IntermediateMessageContent) : IntermediateMessage()
    public data class System(override val content: IntermediateMessageContent) : IntermediateMessage()
    public data class FunctionCall(
        val functionName: String,
        override val content: IntermediateMessageContent
    ) : IntermediateMessage()

    public data class FunctionResponse(
        val functionName: String,
        override val content: IntermediateMessageContent
    ) : IntermediateMessage()
}
