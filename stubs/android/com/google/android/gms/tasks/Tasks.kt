// Plain stand-in for com.google.android.gms.tasks (Google Play services are not on this host):
// a task runs its work on a background thread and Tasks.await waits for it.
package com.google.android.gms.tasks

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class Task<T> private constructor(internal val future: CompletableFuture<T>) {
    companion object {
        internal fun <T> run(work: () -> T) = Task(CompletableFuture.supplyAsync(work))
    }
}

object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T = task.future.get(timeout, unit)
}
