// Stand-in for the TapTap SDK startup's task description (outside code): TapTapSdk.init creates each task's
// initClass and runs it with the application context.
package com.taptap.sdk.startup.task

import android.content.Context

data class Task(
    val name: String,
    val initClass: Class<out TaskInitializer>,
    val isAsyncTask: Boolean,
    val sortScore: Int,
    val dependenceSet: Set<String>,
)

interface TaskInitializer {
    fun init(context: Context)
}
