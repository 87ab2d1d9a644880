// Stand-in for CameraX's ProcessCameraProvider, which is not served here: one provider per
// process that binds use cases to a LifecycleOwner (they unbind when it is destroyed). Binding
// only switches the use cases on; the picture comes from the file named by
// -Dchaosmanager.camera.image. Call bindToLifecycle on the main thread, as with CameraX.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = LinkedHashSet<UseCase>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        require(selector.lensFacing == CameraSelector.LENS_FACING_BACK) { "No available camera can be found" }
        check(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Cannot bind to a destroyed lifecycle" }
        val added = synchronized(bound) { useCases.filter { bound.add(it) } }
        // Use cases switch on at once, whatever the lifecycle state, and nothing is returned;
        // CameraX runs them only while the owner is started and returns a Camera.
        added.forEach { it.attach() }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbind(*useCases)
        })
    }

    fun isBound(useCase: UseCase) = synchronized(bound) { useCase in bound }

    fun unbind(vararg useCases: UseCase) {
        val removed = synchronized(bound) { useCases.filter { bound.remove(it) } }
        removed.forEach { it.detach() }
    }

    fun unbindAll() = unbind(*synchronized(bound) { bound.toTypedArray() })

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
