/*
 * Predicate function object returning true only for LifecycleOwner values.
 */
package ai.nordaza.mobile

import androidx.lifecycle.LifecycleOwner

object LifecycleOwnerFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is LifecycleOwner
}
