// The browser the app would open for sign-in: it asks the stand-in's page for the intent's URL
// and hands the redirect it answers with back, as the data of an activity result.
package standin

import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL

object Browser {
    /** The redirect the page at the intent's URL answers with, as a result intent. */
    fun follow(intent: Intent): Intent {
        val connection = URL(intent.dataString).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        try {
            check(connection.responseCode == 302) { "sign-in page answered ${connection.responseCode}" }
            return Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))
        } finally {
            connection.disconnect()
        }
    }
}
