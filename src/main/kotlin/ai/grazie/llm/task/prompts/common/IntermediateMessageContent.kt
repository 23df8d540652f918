/*
 * Models a message's content as either one part, carrying a priority and an optional slice, or an
 * ordered list of such parts. The Builder appends parts in call order and flattens any Multipart
 * passed to messageContent into its own parts. build returns the part itself when exactly one
 * exists, otherwise a Multipart. The companion build applies a configuration block to a new
 * Builder and builds it.
 */
package ai.grazie.llm.task.prompts.common

public sealed class IntermediateMessageContent {
    public data class Single(
        val content: IntermediateSingleMessageContent,
        val priority: Int = 0,
        val slice: String? = null
    ) : IntermediateMessageContent() {
        /**
         * Wraps the string as Plain content, so callers need not build it themselves.
         */
        public constructor(content: String, priority: Int = 0, slice: String? = null): this(IntermediateSingleMessageContent.Plain(content), priority, slice)
    }

    public data class Multipart(val parts: List<Single>) : IntermediateMessageContent()

    public class Builder {
        private val parts: MutableList<Single> = arrayListOf()

        public fun single(text: String, priority: Int = 0, slice: String? = null): Builder = apply {
            parts.add(Single(text, priority, slice))
        }

        public fun singleOptions(options: List<String>, priority: Int = 0, slice: String? = null): Builder = apply {
            val content = IntermediateSingleMessageContent.Options(options.map { IntermediateSingleMessageContent.Options.Option(it) })

            parts.add(Single(content, priority, slice))
        }

        public fun messageContent(content: IntermediateMessageContent): Builder = apply {
            when (content) {
                is Single -> parts.add(content)
                is Multipart -> parts.addAll(content.parts)
            }
        }

        /**
         * Zero parts also yield a Multipart, with an empty list; Multipart keeps the builder's own
         * list, so parts added after build appear in it too.
         */
        public fun build(): IntermediateMessageContent = when (parts.size) {
            1 -> parts.first()
            else -> Multipart(parts)
        }
    }

    public companion object {
        public inline fun build(body: Builder.() -> Unit): IntermediateMessageContent =
            Builder().apply(body).build()
    }
}
