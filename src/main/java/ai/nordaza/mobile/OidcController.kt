package ai.nordaza.mobile

import ai.nordaza.application.LogoutLocally
import ai.nordaza.application.PersistAuthenticatedSession
import ai.nordaza.application.RestoreSession
import ai.nordaza.application.RestoreSessionResult
import ai.nordaza.data.HttpRefreshTokenAdapter
import ai.nordaza.data.PkceAuthorization
import ai.nordaza.domain.AuthenticatedSession
import ai.nordaza.domain.SessionSnapshot
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URI
import java.util.Base64
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Sign-in with OIDC authorization code and PKCE: builds the browser intent, exchanges the code
 * that comes back for tokens, and keeps the session in [SecureSessionStore]. Network work runs on
 * one background thread; callbacks are called there.
 */
class OidcController(context: Context) {
    private val store = SecureSessionStore(context.applicationContext)
    private val executor = Executors.newSingleThreadExecutor()
    private var authorization: PkceAuthorization? = null

    /** The stored session, refreshed when its access token expired; null asks for a login. */
    fun restoreSession(completed: (SessionSnapshot?) -> Unit) {
        executor.execute {
            val saved = store.load()
            val restored = saved?.let {
                RestoreSession(store, HttpRefreshTokenAdapter(it.session.subject))
                    .invoke(System.currentTimeMillis() / 1000)
            }
            completed((restored as? RestoreSessionResult.Restored)?.snapshot)
        }
    }

    /** A new authorization request; an earlier one that never came back is dropped. */
    fun authorizationIntent(): Intent {
        val pkce = PkceAuthorization()
        val pending = pkce.begin()
        authorization = pkce
        return Intent(Intent.ACTION_VIEW, Uri.parse(pending.authorizationUri.toString()))
    }

    /** Exchanges the code of the redirect in [data] and stores the signed-in session. */
    fun consumeAuthorizationResult(data: Intent, completed: (Result<SessionSnapshot>) -> Unit) {
        val pkce = authorization
        authorization = null
        executor.execute {
            completed(
                runCatching {
                    val redirect = requireNotNull(data.dataString) { "Falta el redirect de autorizacion" }
                    Uri.parse(redirect).getQueryParameter("error")?.let { error("Autorizacion rechazada: $it") }
                    val code = requireNotNull(pkce) { "No existe autorizacion pendiente" }.consumeCallback(URI(redirect))
                    val now = System.currentTimeMillis() / 1000
                    val answer = HttpRefreshTokenAdapter.postForm(
                        PkceAuthorization.TOKEN_ENDPOINT,
                        mapOf(
                            "grant_type" to "authorization_code",
                            "client_id" to PkceAuthorization.CLIENT_ID,
                            "code" to code.code,
                            "redirect_uri" to PkceAuthorization.REDIRECT_URI,
                            "code_verifier" to code.codeVerifier,
                        ),
                    ) ?: error("El servidor de identidad rechazo el codigo de autorizacion")
                    val tokens = HttpRefreshTokenAdapter.tokensFrom(answer, null, now)
                    val claims = JSONObject(
                        String(Base64.getUrlDecoder().decode(requireNotNull(tokens.idToken) { "Falta id_token" }.split('.')[1])),
                    )
                    require(claims.optString("iss") == PkceAuthorization.ISSUER) { "Emisor invalido" }
                    val subject = claims.optString("sub").ifBlank { error("Falta sub") }
                    PersistAuthenticatedSession(store)(AuthenticatedSession(subject, tokens))
                    checkNotNull(store.load())
                },
            )
        }
    }

    /** Forgets the session here and returns the intent that ends it at the identity provider. */
    fun logoutIntent(): Intent {
        val idToken = store.load()?.session?.tokens?.idToken
        LogoutLocally(store)()
        val uri = Uri.parse(PkceAuthorization.END_SESSION_ENDPOINT).buildUpon()
            .appendQueryParameter("client_id", PkceAuthorization.CLIENT_ID)
            .appendQueryParameter("post_logout_redirect_uri", PkceAuthorization.POST_LOGOUT_URI)
            .apply { idToken?.let { appendQueryParameter("id_token_hint", it) } }
            .build()
        return Intent(Intent.ACTION_VIEW, uri)
    }

    fun close() {
        executor.shutdownNow()
    }
}
