/*
 * Holds streamed TaskStreamText chunks in order, alongside a StringBuilder that is kept equal to
 * the concatenation of their contents, so the buffer reads as one CharSequence while every edit
 * stays tied to its chunks. Each mutator changes the deque and the builder together. Removals by
 * character count drop whole chunks, and a chunk cut in the middle is replaced by a copy holding
 * only the kept text, so its other fields stay unchanged.
 */
package ai.grazie.llm.task.prompts.common.utils.postprocessor

import ai.grazie.model.task.data.v3.TaskStreamText

import kotlin.collections.ArrayDeque

internal class TaskStreamTextBuffer private constructor(
    data: List<TaskStreamText>,
    private val stringBuilder: StringBuilder,
) : CharSequence {

    constructor() : this(emptyList(), StringBuilder())

    /**
     * Copied into a deque so chunks can be added and removed at both ends and at an index.
     */
    private val data: ArrayDeque<TaskStreamText> = ArrayDeque(data)
    override val length: Int
        get() = stringBuilder.length

    /**
     * Throws NoSuchElementException when there are no chunks.
     */
    fun firstTaskStreamText(): TaskStreamText = data.first()

    fun addTaskStreamText(text: TaskStreamText) {
        data.add(text)
        stringBuilder.append(text.content)
    }

    fun addFirstTaskStreamText(text: TaskStreamText) {
        data.addFirst(text)
        // Inserting at offset 0 mirrors addFirst, keeping chunk order and text order aligned.
        stringBuilder.insert(0, text.content)
    }

    fun removeFirstTaskStreamText(): TaskStreamText {
        if (length == 0) {
            throw NoSuchElementException("TaskStreamTextBuffer is empty.")
        }
        // Deletes exactly the removed chunk's characters from the front of the text.
        return data.removeFirst().also { stringBuilder.delete(0, it.content.length) }
    }

    fun removeLastTaskStreamText(): TaskStreamText {
        if (length == 0) {
            throw NoSuchElementException("TaskStreamTextBuffer is empty.")
        }
        // length is read before the deletion, so the range covers exactly the last chunk's
        // characters.
        return data.removeLast().also { stringBuilder.delete(length - it.content.length, length) }
    }

    /**
     * stringOffset is the text offset where chunk i ends; the chunk's characters are deleted just
     * before it.
     */
    private fun removeTaskStreamTextAt(i: Int, stringOffset: Int): TaskStreamText {
        if (length == 0) {
            throw NoSuchElementException("TaskStreamTextBuffer is empty.")
        }
        return data.removeAt(i).also { stringBuilder.delete(stringOffset - it.content.length, stringOffset) }
    }

    /**
     * stringOffset is where chunk i begins in the text.
     */
    private fun addTaskStreamTextAt(i: Int, text: TaskStreamText, stringOffset: Int) {
        data.add(i, text)
        stringBuilder.insert(stringOffset, text.content)
    }

    override operator fun get(index: Int): Char = stringBuilder[index]
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = stringBuilder.subSequence(startIndex, endIndex)

    /**
     * Removes n characters from the front. Whole chunks are dropped while the text stays at least
     * targetLength long, and the chunk straddling the cut is then replaced by its tail. Example:
     * for chunks "ab" and "cde" with n 3, the target is 2. "ab" is dropped, then "cde" is removed,
     * leaving length 0, and takeLast(2) re-adds "de".
     */
    fun remove(n: Int) {
        if (n > length) {
            throw IndexOutOfBoundsException("n: $n, length: $length")
        }
        if (n == length) {
            clear()
            return
        }

        val targetLength = this.length - n

        while (this.length > 0 && this.length - data.first().content.length >= targetLength) {
            removeFirstTaskStreamText()
        }

        if (targetLength < this.length) {
            val textData = removeFirstTaskStreamText()
            addFirstTaskStreamText(textData.copy(textData.content.takeLast(targetLength - this.length)))
        }
    }

    /**
     * Mirrors remove at the end: whole last chunks are dropped, then the straddling chunk is
     * re-added as its head, take(targetLength - length).
     */
    fun removeLast(n: Int) {
        if (n > length) {
            throw IndexOutOfBoundsException("n: $n, length: $length")
        }
        if (n == length) {
            clear()
            return
        }

        val targetLength = this.length - n

        while (this.length > 0 && this.length - data.last().content.length >= targetLength) {
            removeLastTaskStreamText()
        }

        if (targetLength < this.length) {
            val textData = removeLastTaskStreamText()
            addTaskStreamText(textData.copy(textData.content.take(targetLength - this.length)))
        }
    }

    /**
     * Removes the characters in [start, endExclusive). An empty range returns before any bounds
     * check.
     */
    fun removeRange(start: Int, endExclusive: Int) {
        if (start == endExclusive) {
            return
        }
        if (start > endExclusive) {
            throw IndexOutOfBoundsException("start: $start, endExclusive: $endExclusive")
        }
        if (start > length) {
            throw IndexOutOfBoundsException("start: $start, length: $length")
        }
        if (endExclusive > length) {
            throw IndexOutOfBoundsException("endExclusive: $endExclusive, length: $length")
        }

        if (start == 0 && endExclusive == length) {
            clear()
            return
        }

        // Trims the chunk where the range starts, then drops or trims the following chunks until the range end
        var stringIndex = 0
        // end is the range end shifted by characters already deleted, so it stays in the current
        // text's coordinates.
        var end = endExclusive
        var matchStarted = false
        var dataIndex = 0
        while (dataIndex < data.size) {
            // After this, stringIndex is the end offset of chunk dataIndex and dataStart is its
            // start.
            val dataStart = stringIndex
            stringIndex += data[dataIndex].content.length
            when {
                !matchStarted && start < stringIndex -> {
                    val textData = removeTaskStreamTextAt(dataIndex, stringIndex)
                    var remainingText = textData.content.substring(0, start - dataStart)
                    // The range ends inside this chunk, so the prefix and suffix are re-added as
                    // one chunk, or nothing is re-added if both are empty.
                    if (endExclusive <= stringIndex) {
                        remainingText += textData.content.substring(endExclusive - dataStart)
                        if (remainingText.isNotEmpty()) {
                            addTaskStreamTextAt(dataIndex, textData.copy(remainingText), stringIndex - textData.content.length)
                        }
                        return
                    }

                    matchStarted = true
                    if (remainingText.isNotEmpty()) {
                        addTaskStreamTextAt(dataIndex, textData.copy(remainingText), stringIndex - textData.content.length)
                    } else {
                        // No prefix is left, so the next chunk now sits at this index; stepping
                        // back makes the loop revisit it.
                        dataIndex--
                    }
                    // The text after the kept prefix now begins at start, so scanning resumes
                    // there.
                    stringIndex = start
                    end -= textData.content.length - remainingText.length

                }

                // Each later chunk is deleted, and the one containing end keeps its suffix.
                // Example: for chunks "abc", "def", "gh" and range 1 to 7, "a" stays and end
                // shifts to 5; "def" goes and end becomes 2; then "gh" keeps substring(1), giving
                // "ah".
                matchStarted -> {
                    val textData = removeTaskStreamTextAt(dataIndex, stringIndex)
                    if (end <= stringIndex) {
                        val remainingText = textData.content.substring(end - dataStart)
                        if (remainingText.isNotEmpty()) {
                            addTaskStreamTextAt(dataIndex, textData.copy(remainingText), stringIndex - textData.content.length)
                        }
                        return
                    }

                    // The chunk was removed, so the index steps back by one, and the offset and
                    // end step back by its length.
                    dataIndex--
                    stringIndex -= textData.content.length
                    end -= textData.content.length
                }
            }
            dataIndex++
        }
        // Reached only if the loop ends without finding the chunk that contains the range end.
        throw IllegalStateException("The range was not processed")
    }

    fun clear() {
        data.clear()
        stringBuilder.clear()
    }

    override fun toString(): String = stringBuilder.toString()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TaskStreamTextBuffer) return false

        // Buffers are equal when both their chunk lists and their texts match; hashCode combines
        // the same two values.
        return data == other.data &&
                stringBuilder.toString() == other.stringBuilder.toString()
    }

    override fun hashCode(): Int {
        var result = data.hashCode()
        result = 31 * result + stringBuilder.toString().hashCode()
        return result
    }
}
