package ai.grazie.llm.task.prompts.common

/**
 * An internal format for representing an LLM chat.
 * @property messages The list of messages in the chat.
 */
public data class IntermediateChat(
    val messages: List<IntermediateMessage> = emptyList()
) {
    /**
     * A builder class for constructing an [IntermediateChat] object.
     */
    public class Builder {
        /**
         * The list of messages to be added to the chat.
         */
        private val messages: MutableList<IntermediateMessage> = mutableListOf()

        /**
         * Adds a system message to the list of messages.
         *
         * @param body a lambda function to construct the system message
         */
        public fun system(
            body: IntermediateMessageContent.Builder.() -> Unit
        ): Builder = message(IntermediateMessage.System(IntermediateMessageContent.build(body)))

        /**
         * Adds a system message to the list of messages.
         *
         * @param text the text of the system message
         */
        public fun system(text: String): Builder = system { single(text) }

        /**
         * Adds a user message to the list of messages.
         *
         * @param body a lambda function to construct the user message
         */
        public fun user(
            body: IntermediateMessageContent.Builder.() -> Unit
        ): Builder = message(IntermediateMessage.User(IntermediateMessageContent.build(body)))

        /**
         * Adds a user message to the list of messages.
         *
         * @param text the text of the user message
         */
        public fun user(text: String): Builder = user { single(text) }

        /**
         * Adds an assistant message to the list of messages.
         *
         * @param body a lambda function to construct the assistant message
         */
        public fun assistant(
            body: IntermediateMessageContent.Builder.() -> Unit
        ): Builder = message(IntermediateMessage.Assistant(IntermediateMessageContent.build(body)))

        /**
         * Adds an assistant message to the list of messages.
         *
         * @param text the text of the assistant message
         */
        public fun assistant(text: String): Builder = assistant { single(text) }

        /**
         * Adds a function call message to the list of messages.
         *
         * @param name the name of the function to call
         * @param body a lambda function to construct the function call message
         */
        public fun functionCall(
            name: String,
            body: IntermediateMessageContent.Builder.() -> Unit
        ): Builder = message(
            IntermediateMessage.FunctionCall(name, IntermediateMessageContent.build(body))
        )

        /**
         * Adds a function call message to the list of messages.
         *
         * @param name the name of the function to call
         * @param content the content of the function call message as a string
         */
        public fun functionCall(
            name: String,
            content: String
        ): Builder = functionCall(name) { single(content) }

        /**
         * Adds a function response message to the list of messages.
         *
         * @param name the name of the function that was called
         * @param body a lambda function to construct the function response message
         */
        public fun functionResponse(
            name: String,
            body: IntermediateMessageContent.Builder.() -> Unit
        ): Builder = message(
            IntermediateMessage.FunctionResponse(name, IntermediateMessageContent.build(body))
        )

        /**
         * Adds a function response message to the list of messages.
         *
         * @param name the name of the function that was called
         * @param result the result of the function call as a string
         */
        public fun functionResponse(
            name: String,
            result: String
        ): Builder = functionResponse(name) { single(result) }

        /**
         * Adds an intermediate message to the list of messages.
         *
         * @param message the intermediate message to be added
         * @return the current Builder instance
         */
        public fun message(message: IntermediateMessage): Builder = apply {
            // Every role helper ends up here. Messages keep insertion order, and nothing checks
            // role order or duplicates, so two user messages in a row are kept as given.
            messages.add(message)
        }

        /**
         * Adds a list of intermediate messages to the current list of messages.
         *
         * @param chat the IntermediateChat object containing the messages to be added
         * @return the current Builder instance
         */
        public fun messages(chat: IntermediateChat): Builder = apply {
            // Appends the other chat's messages after any already added, keeping their order. An
            // empty chat changes nothing, and adding the same chat twice yields each message
            // twice.
            messages.addAll(chat.messages)
        }

        /**
         * Adds the given messages to the current list of messages.
         *
         * @param chat a list of [IntermediateMessage] objects representing the messages
         */
        public fun messages(chat: List<IntermediateMessage>): Builder = apply {
            // Works like the chat overload but takes a bare list. Duplicates are kept, and an
            // empty list adds nothing.
            messages.addAll(chat)
        }

        /**
         * Builds and returns an [IntermediateChat] object with the set messages.
         *
         * @return An [IntermediateChat] object containing the set messages
         */
        public fun build(): IntermediateChat = IntermediateChat(messages)
    }

    /**
     * Both build and apply are inline, so body is inlined at the call site. It may call suspend
     * functions of the caller, and a bare return inside it leaves the enclosing function without
     * building a chat.
     */
    public companion object {
        /**
         * Builds a new [IntermediateChat] using a [Builder].
         *
         * The provided [body] lambda configures the [Builder], which is then used to construct
         * the [IntermediateChat] object.
         */
        public inline fun build(body: Builder.() -> Unit): IntermediateChat = Builder().apply(body).build()
    }
}
