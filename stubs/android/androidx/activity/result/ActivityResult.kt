// Stand-in for androidx.activity.result (AndroidX Activity): the result value and the launcher type.
package androidx.activity.result

import android.content.Intent

/** The result code and data another activity answered with. */
class ActivityResult(val resultCode: Int, val data: Intent?)

/** Starts the request a contract describes; its answer reaches the callback it was registered with. */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
    abstract fun unregister()
}
