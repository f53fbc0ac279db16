/*
 * Supplies one synchronous startup Task that runs BattleInitializeTask, which depends by name on
 * the gid and db initialize tasks.
 */
package com.taptap.sdk.initialize

import com.taptap.sdk.battle.internal.BattleInitializeTask
import com.taptap.sdk.startup.task.Task

class Sdk_tap_battle_TaskFactory {
    fun create(): MutableList<Task> {
        // Each call builds a new list, so callers may append to it without affecting other calls.
        val taskList = mutableListOf<Task>()
        // Init Battle SDK
        taskList.add(Task(
            name = "BattleInitializeTask",
            initClass = BattleInitializeTask::class.java,
            isAsyncTask = false,
            sortScore = 0,
            dependenceSet = setOf("com.taptap.sdk.gid.GidInitializeTask",
            "com.taptap.sdk.db.DBInitializeTask")
        ))
    return taskList
    }
}
