// Stand-in for androidx.browser.customtabs.CustomTabsIntent (AndroidX Browser, not served here):
// opens the page with a plain ACTION_VIEW intent.
package androidx.browser.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri

class CustomTabsIntent private constructor(val intent: Intent) {
    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        context.startActivity(intent)
    }

    class Builder {
        private var showTitle = false
        fun setShowTitle(showTitle: Boolean) = apply { this.showTitle = showTitle }
        fun build() = CustomTabsIntent(
            Intent(Intent.ACTION_VIEW).putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", if (showTitle) 1 else 0),
        )
    }
}
