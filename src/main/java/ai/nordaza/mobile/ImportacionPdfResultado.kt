/*
 * Sends the selected files as a document import for the current puesto and returns the parsed
 * proposal. First the file types and decoded sizes are validated. Then the stored session must
 * belong to the snapshot's subject. The current revision is read with a GET and sent with the
 * POST. Access tokens come from RestoreAccessToken, which is called while holding sessionGuard.
 */
package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.HttpCapturaTransport
import ai.nordaza.data.HttpRefreshTokenAdapter
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.SessionSnapshot

import android.content.Context

import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

internal suspend fun importacionPdfResultado(
  selected: List<ArchivoDescripcion>,
  context: Context,
  session: SessionSnapshot,
  sessionGuard: Any,
  current: CapturaPuesto,
  sessionActiva: AtomicBoolean,
): PropuestaPdf {
  ImportacionDocumento.validarTipos(selected.map(ArchivoDescripcion::tipoMime))
  val sources = selected.map { leerContenidoDescripcion(context, it) }
  // The size limit applies to the decoded bytes, not to the Base64 text.
  ImportacionDocumento.validarTamano(sources.map { Base64.getDecoder().decode(it.contenidoBase64).size })
  // La sesión debe pertenecer al mismo sujeto antes y después de enviar la importación.
  val sessionStore = InicioSesionProtegida(SecureSessionStore(context.applicationContext), session.session.subject, { sessionActiva.get() }, sessionGuard)
  if (sessionStore.load()?.session?.subject != session.session.subject) throw IllegalStateException("session_required")
  val refreshTransport = RestoreAccessToken(sessionStore, HttpRefreshTokenAdapter(session.session.subject)) { System.currentTimeMillis() / 1000 }
  val capturaTransport = HttpCapturaTransport(accessToken = {
    synchronized(sessionGuard) { refreshTransport() }
  })
  val revision = JSONObject(
    capturaTransport.request("GET", current.organizacionId, current.puestoId),
  ).getJSONObject("data").getLong("revision")
  val request = solicitudImportarDocumento(revision, sources)
  val response = JSONObject(
    capturaTransport.request("POST", current.organizacionId, current.puestoId, request.sufijo, request.cuerpo),
  )
  // This is checked again after the POST, so if the stored session is removed or changes subject
  // during the request, the call fails instead of returning the proposal.
  if (sessionStore.load()?.session?.subject != session.session.subject) throw IllegalStateException("session_required")
  // The reply must repeat the same puesto, organization and base revision, or check throws
  // IllegalStateException.
  check(
    response.getString("puestoId") == current.puestoId &&
      response.getString("organizacionId") == current.organizacionId &&
      response.getLong("revisionBase") == revision,
  )
  return leerPropuestaPdf(response)
}
