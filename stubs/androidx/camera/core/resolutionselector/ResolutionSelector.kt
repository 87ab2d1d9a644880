// Stand-in for CameraX's ResolutionSelector, which is not served here: it only carries the
// strategy; the stand-in camera delivers its picture file at the file's own size.
package androidx.camera.core.resolutionselector

class ResolutionSelector private constructor(val resolutionStrategy: ResolutionStrategy?) {
    /**
     * Only the resolution strategy can be set; CameraX's builder also takes an aspect-ratio
     * strategy and a resolution filter.
     */
    class Builder {
        private var strategy: ResolutionStrategy? = null
        fun setResolutionStrategy(strategy: ResolutionStrategy) = apply { this.strategy = strategy }
        fun build() = ResolutionSelector(strategy)
    }
}
