// Stand-in for androidx.activity.ComponentActivity (AndroidX Activity), which no registry here
// serves: an android.app.Activity that is a LifecycleOwner, runs activity results through real
// startActivityForResult/onActivityResult (and requestPermissions for permission contracts),
// dispatches back presses to the BackHandlers the composition registers, and keeps the Compose
// scene that setContent hosts.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry

    /** The composition setContent hosts; rendered and driven by whoever hosts this activity. */
    var composeScene: ImageComposeScene? = null

    private var nextRequestCode = 0x4200
    private val pending = HashMap<Int, (Int, Intent?) -> Unit>()
    private val backCallbacks = ArrayList<BackCallback>()

    /** An enabled back callback; the one registered last wins. */
    class BackCallback(var enabled: Boolean, var onBack: () -> Unit)

    fun addBackCallback(callback: BackCallback) { backCallbacks += callback }
    fun removeBackCallback(callback: BackCallback) { backCallbacks -= callback }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: (O) -> Unit,
    ): ActivityResultLauncher<I> = register(contract) { callback(it) }

    /** Registers a launcher whose answer goes to [deliver]. */
    fun <I, O> register(contract: ActivityResultContract<I, O>, deliver: (O) -> Unit): ActivityResultLauncher<I> {
        val requestCode = nextRequestCode++
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                contract.getSynchronousResult(this@ComponentActivity, input)?.let { deliver(it); return }
                val intent = contract.createIntent(this@ComponentActivity, input)
                pending[requestCode] = { resultCode, data -> deliver(contract.parseResult(resultCode, data)) }
                // A permission contract's intent is answered by the permission dialog, not by an
                // activity; onRequestPermissionsResult hands the grants back to the contract.
                if (intent.action == ActivityResultContracts.ACTION_REQUEST_PERMISSIONS) {
                    requestPermissions(intent.getStringArrayExtra(ActivityResultContracts.EXTRA_PERMISSIONS)!!, requestCode)
                } else {
                    @Suppress("DEPRECATION")
                    startActivityForResult(intent, requestCode)
                }
            }

            override fun unregister() {
                pending -= requestCode
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val handler = pending.remove(requestCode)
        if (handler != null) handler(resultCode, data)
        else @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val handler = pending.remove(requestCode)
        if (handler != null) handler(RESULT_OK, Intent()
            .putExtra(ActivityResultContracts.EXTRA_PERMISSIONS, permissions)
            .putExtra(ActivityResultContracts.EXTRA_PERMISSION_GRANT_RESULTS, grantResults))
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        composeScene?.close()
        composeScene = null
        super.onDestroy()
    }

}
