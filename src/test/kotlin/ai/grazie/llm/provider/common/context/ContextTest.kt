/*
 * Checks that reservedCapacity reads the flag of an LLMRequestContext element installed with
 * withContext, and gives null outside it.
 */
package ai.grazie.llm.provider.common.context

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ContextTest {
    @Test
    fun `reservedCapacity reads the request context and is null without it`() = runBlocking {
        withContext(LLMRequestContext(true)) {
            assertEquals(true, coroutineContext.reservedCapacity())
        }
        assertNull(coroutineContext.reservedCapacity())
    }
}
