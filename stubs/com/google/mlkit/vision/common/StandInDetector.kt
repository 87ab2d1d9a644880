// Stand-in plumbing for ML Kit's detectors (native code Robolectric cannot load): runs the
// recognition on a background thread as a real play-services Task; after close() every process()
// fails.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executors

internal abstract class StandInDetector<T : Any> : AutoCloseable {
    @Volatile
    private var closed = false

    protected abstract fun detect(picture: Bitmap): T

    fun process(image: InputImage): Task<T> =
        if (closed) Tasks.forException(IllegalStateException("${javaClass.simpleName} is closed"))
        else Tasks.call(WORKERS) { check(!closed) { "${javaClass.simpleName} is closed" }; detect(image.upright()) }

    override fun close() { closed = true }

    private companion object {
        val WORKERS = Executors.newCachedThreadPool { Thread(it, "ML Kit stand-in").apply { isDaemon = true } }
    }
}
