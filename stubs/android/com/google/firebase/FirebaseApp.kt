// Plain stand-in for Firebase (Google Play services are not on this host): keeps the initialized
// apps in memory so the app's own push setup runs.
package com.google.firebase

import android.content.Context

class FirebaseOptions private constructor(
    private val apiKey: String,
    private val applicationId: String,
    private val projectId: String?,
    private val gcmSenderId: String?,
) {
    class Builder {
        private var apiKey = ""
        private var applicationId = ""
        private var projectId: String? = null
        private var gcmSenderId: String? = null
        fun setApiKey(value: String) = apply { apiKey = value }
        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setProjectId(value: String) = apply { projectId = value }
        fun setGcmSenderId(value: String) = apply { gcmSenderId = value }
        fun build(): FirebaseOptions {
            // Unlike Firebase's own builder, whose build checks only that an application id is
            // set, this stub also refuses an API key that is blank or was never set.
            require(apiKey.isNotBlank() && applicationId.isNotBlank()) { "Firebase options need an API key and an application id" }
            return FirebaseOptions(apiKey, applicationId, projectId, gcmSenderId)
        }
    }
}

class FirebaseApp private constructor(val name: String, val applicationContext: Context, private val options: FirebaseOptions) {
    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = LinkedHashMap<String, FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp = synchronized(apps) {
            check(DEFAULT_APP_NAME !in apps) { "The default Firebase app is set up already" }
            FirebaseApp(DEFAULT_APP_NAME, context.applicationContext, options).also { apps[DEFAULT_APP_NAME] = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = synchronized(apps) {
            checkNotNull(apps[DEFAULT_APP_NAME]) { "No default Firebase app has been set up yet" }
        }
    }
}
