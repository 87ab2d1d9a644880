// Stand-in for CameraX's ImageAnalysis, which is not served here: while bound with an analyzer
// set, it delivers the camera picture (the file named by -Dchaosmanager.camera.image) once, and
// again whenever that setting or the file's last-modified time changes (polled every 200 ms on a
// daemon thread). Like STRATEGY_KEEP_ONLY_LATEST, a new frame waits until the previous ImageProxy
// is closed. Nothing is delivered after clearAnalyzer() or unbinding.
package androidx.camera.core

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

class ImageAnalysis private constructor(val backpressureStrategy: Int) : UseCase() {

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        /**
         * The strategy is only stored, and both values deliver one frame at a time here, whereas
         * CameraX's STRATEGY_BLOCK_PRODUCER keeps a queue of frames.
         */
        fun setBackpressureStrategy(strategy: Int) = apply { this.strategy = strategy }
        fun build() = ImageAnalysis(strategy)
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private val lock = Any()
    private var analyzer: Analyzer? = null
    private var executor: Executor? = null
    private var delivered: String? = null
    private var frameOpen = false
    private var poller: Future<*>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) = synchronized(lock) {
        this.executor = executor; this.analyzer = analyzer; delivered = null
    }

    fun clearAnalyzer() = synchronized(lock) { analyzer = null; executor = null }

    override fun onBind() = synchronized(lock) {
        delivered = null
        poller?.cancel(false)
        // an exception escaping a scheduled task would end the polling for good
        poller = POLLER.scheduleWithFixedDelay({ runCatching { poll() } }, 0, 200, TimeUnit.MILLISECONDS)
    }

    override fun onUnbind() = synchronized(lock) { poller?.cancel(false); poller = null }

    private fun poll() {
        val (target, file, signature) = synchronized(lock) {
            val target = analyzer
            if (!bound || target == null || frameOpen) return
            val file = CameraPicture.file() ?: return
            val signature = CameraPicture.signature(file)
            if (signature == delivered) return
            Triple(target, file, signature)
        }
        val bitmap = CameraPicture.decode(file) ?: return // retried on the next poll
        val runOn = synchronized(lock) {
            if (!bound || analyzer !== target) return
            delivered = signature; frameOpen = true
            executor!!
        }
        val proxy = StillImageProxy(bitmap) { synchronized(lock) { frameOpen = false } }
        val deliver = Runnable {
            val current = synchronized(lock) { bound && analyzer === target }
            if (current) target.analyze(proxy) else proxy.close()
        }
        try { runOn.execute(deliver) } catch (e: RejectedExecutionException) { proxy.close() }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val STRATEGY_BLOCK_PRODUCER = 1

        private val POLLER = Executors.newSingleThreadScheduledExecutor { Thread(it, "ImageAnalysis stand-in").apply { isDaemon = true } }
    }
}
