// Replacement for outside code: which task calls a registry takes.
package ai.grazie.model.task.roster

import ai.grazie.model.task.exec.TaskCall

fun interface TasksRoster {
    fun accepts(call: TaskCall): Boolean

    companion object {
        /** Takes a call that any of [rosters] takes; null ones are left out. */
        fun of(vararg rosters: TasksRoster?): TasksRoster = TasksRoster { call -> rosters.any { it?.accepts(call) == true } }
    }
}
