/*
 * Keeps one SessionSnapshot as a single JSON string under one preferences key, and load, save and
 * clear all run under one lock shared by every instance. save writes absent optional fields as
 * empty strings, and load turns empty strings back into null, so the two must change together.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.AuthenticatedSession
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.SessionRepository
import ai.nordaza.domain.SessionSnapshot
import ai.nordaza.domain.SessionTokens
import android.content.Context
import org.json.JSONObject

/**
 * The signed-in session, kept in the app's private preferences. A stored value that no longer
 * reads back counts as no session.
 */
class SecureSessionStore(context: Context) : SessionRepository {
    private val preferences = context.getSharedPreferences("nordaza_session", Context.MODE_PRIVATE)

    override fun load(): SessionSnapshot? = synchronized(lock) {
        // With nothing stored, this returns null without parsing anything.
        val json = preferences.getString(KEY, null) ?: return null
        // Malformed JSON or a missing required field is caught here and reads as no session. The
        // damaged text stays stored until the next save or clear.
        runCatching {
            val value = JSONObject(json)
            val tokens = value.getJSONObject("tokens")
            SessionSnapshot(
                session = AuthenticatedSession(
                    subject = value.getString("subject"),
                    tokens = SessionTokens(
                        accessToken = tokens.getString("accessToken"),
                        refreshToken = tokens.optString("refreshToken").ifEmpty { null },
                        idToken = tokens.optString("idToken").ifEmpty { null },
                        expiresAtEpochSeconds = tokens.getLong("expiresAtEpochSeconds"),
                    ),
                ),
                selectedOrganizationId = value.optString("organizationId").ifEmpty { null }?.let(::OrganizationId),
                selectedOrganizationName = value.optString("organizationName").ifEmpty { null },
            )
        }.getOrNull()
    }

    override fun save(snapshot: SessionSnapshot) = synchronized(lock) {
        val tokens = snapshot.session.tokens
        val value = JSONObject()
            .put("subject", snapshot.session.subject)
            .put(
                "tokens",
                JSONObject()
                    .put("accessToken", tokens.accessToken)
                    .put("refreshToken", tokens.refreshToken.orEmpty())
                    .put("idToken", tokens.idToken.orEmpty())
                    .put("expiresAtEpochSeconds", tokens.expiresAtEpochSeconds),
            )
            .put("organizationId", snapshot.selectedOrganizationId?.value.orEmpty())
            .put("organizationName", snapshot.selectedOrganizationName.orEmpty())
        // commit writes synchronously and reports success. A failed write throws
        // IllegalStateException("session_save_failed") instead of passing silently.
        check(preferences.edit().putString(KEY, value.toString()).commit()) { "session_save_failed" }
    }

    override fun clear() = synchronized(lock) {
        // Clearing follows the same rule: a failed commit throws "session_clear_failed".
        check(preferences.edit().remove(KEY).commit()) { "session_clear_failed" }
    }

    private companion object {
        const val KEY = "snapshot"
        // One lock for every instance, since each caller builds its own store over the same file.
        val lock = Any()
    }
}
