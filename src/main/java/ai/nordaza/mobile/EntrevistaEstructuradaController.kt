/*
 * Runs one structured interview editing session: it loads the server session and any local
 * recovery record, accepts edits only after the journal has stored them, sends saves on the
 * executor, and resolves version conflicts. `state` is written from both the caller's thread and
 * executor tasks, and every change is followed by `publish()`. Each background task captures
 * `generation` and writes nothing once `current` fails, so a later `abrir` or `cerrar` silently
 * drops its results. `abrir` must run first, because every other entry point returns when `state`
 * is null.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.Executor

class EntrevistaEstructuradaController(
  private val repository: ProcesosRepository,
  private val journal: EntrevistaEstructuradaJournal,
  private val executor: Executor,
  private val active: () -> Boolean,
  private val publish: () -> Unit,
  private val login: (Throwable) -> Unit,
) {
  /**
   * Token that background tasks compare against; `abrir` and `cerrar` increment it, while
   * `guardar` reuses the value it finds.
   */
  @Volatile
  private var generation = 0L

  /**
   * Null means closed.
   */
  @Volatile
  var state: EstadoEntrevistaEstructurada? = null
    private set

  /**
   * True only while the host is active, no newer `abrir` or `cerrar` has run and the state has not
   * been cleared.
   */
  private fun current(token: Long) = active() && generation == token && state != null

  fun abrir(
    proceso: String,
    aplicacion: String,
  ) {
    if (!active()) return
    // Incrementing invalidates any load or save still running for a previous open.
    val token = ++generation
    state = EstadoEntrevistaEstructurada(proceso, aplicacion)
    publish()
    executor.execute {
      try {
        // Checked again after each blocking step, because the session may have been closed or
        // reopened meanwhile.
        if (!current(token)) return@execute
        val local = journal.leer(proceso, aplicacion)
        val server = repository.entrevistaEstructurada(proceso, aplicacion)
        // A mismatching response throws `IllegalArgumentException`, which the catch routes to
        // `fail`.
        require(server.procesoId == proceso && server.aplicacionId == aplicacion)
        if (!current(token)) return@execute
        // With a local copy and no pending save, the local answers are extended with the server
        // session. With a pending save, the local draft is kept as is. Whenever either result is
        // null, or there is no local copy, the server's draft is used.
        val draft =
          local?.let {
            (if (it.pendiente == null) it.borrador.ampliarCon(server) else it.borrador)
              ?: server.borrador()
          } ?: server.borrador()
        state =
          EstadoEntrevistaEstructurada(
            proceso,
            aplicacion,
            cargando = false,
            sesion = server,
            borrador = draft,
            pendiente = local?.pendiente,
            aviso =
              when {
                local?.pendiente != null -> "Hay un guardado pendiente. Recupera su confirmación antes de continuar."
                local != null -> "Recuperamos tus respuestas guardadas en este dispositivo."
                else -> null
              },
            conflicto =
              server.takeIf {
                // Conflict only for a local copy without a pending save whose recorded version
                // differs. For example, local version 3 against server 4 sets `conflicto`, which
                // blocks `editar` and `guardar` until `resolverConflicto`.
                local != null && local.pendiente == null && local.version != server.version
              },
            cambios = local != null,
          )
      } catch (error: Exception) {
        // `fail` repeats the token check, so errors from a stale task change nothing.
        fail(error, token)
      }
      if (current(token)) publish()
    }
  }

  fun editar(value: BorradorEntrevista) {
    val current = state ?: return
    if (
      !active() ||
        current.cargando ||
        current.pendiente != null ||
        current.conflicto != null ||
        current.sesion == null
    ) return
    // Both `require` checks throw to the caller instead of setting an error message.
    require(current.sesion.pasos.any { it.id == value.pasoActual })
    require(value.estado in setOf("BORRADOR", "FINALIZADA"))
    // The draft is adopted only after the journal stores it; if the write throws, the previous
    // draft stays and only `error` changes.
    state =
      try {
        journal.guardar(
          RecuperacionEstructurada(
            current.procesoId,
            current.aplicacionId,
            current.sesion.version,
            value,
          ),
        )
        current.copy(
          borrador = value,
          error = null,
          aviso = "Avance protegido en este dispositivo.",
          cambios = true,
        )
      } catch (_: Exception) {
        current.copy(
          error = "No se pudo proteger esta modificación y no se incorporó. Vuelve a intentarlo antes de continuar.",
        )
      }
    publish()
  }

  fun guardar(paso: String? = null, finalizar: Boolean = false) {
    val current = state ?: return
    if (!active() || current.cargando || current.conflicto != null || current.sesion == null) return
    // Validation is skipped when a pending request exists, because that request is resent
    // unchanged.
    if (current.pendiente == null) {
      validarBorradorEntrevista(current.sesion, current.borrador)?.let {
        state = current.copy(error = it)
        publish()
        return
      }
    }
    // Reusing the pending request keeps its generated UUID and expected version, so a retry
    // repeats the same operation instead of creating a new one.
    val payload =
      current.pendiente
        ?: SolicitudEstructurada(
          UUID.randomUUID().toString(),
          current.procesoId,
          current.aplicacionId,
          current.sesion.version,
          current.borrador!!.copy(
            pasoActual = paso ?: current.borrador.pasoActual,
            estado = if (finalizar) "FINALIZADA" else current.borrador.estado,
          ),
        )
    // A step outside the session is only accepted as the verification step of a field whose primary step exists.
    if (
      !(
        payload.borrador.pasoActual in current.sesion.pasos.map { it.id } ||
          current.sesion.verificaciones.any {
            it.campoPrincipal != null &&
              payload.borrador.pasoActual == "VERIFICACION_${it.campo}" &&
              "VERIFICACION_${it.campoPrincipal}" in current.sesion.pasos.map { item -> item.id }
          }
      )
    ) return
    // The request is journaled as pending before sending, so a later `abrir` restores it if the
    // app stops mid-save.
    try {
      journal.guardar(
        RecuperacionEstructurada(
          current.procesoId,
          current.aplicacionId,
          payload.expectedVersion,
          payload.borrador,
          payload,
        ),
      )
    } catch (_: Exception) {
      state = current.copy(error = "No se pudo proteger el guardado. Reintenta antes de salir.")
      publish()
      return
    }
    val token = generation
    // `cargando` blocks edits, saves, navigation and conflict resolution until the task ends.
    state = current.copy(cargando = true, pendiente = payload, error = null, aviso = null)
    publish()
    executor.execute {
      try {
        if (!current(token)) return@execute
        val confirmed = repository.guardarEntrevistaEstructurada(payload)
        // The server's receipt must match the payload, and the re-read session must be at least
        // the confirmed version, before anything local is discarded.
        require(payload.confirmadaPor(confirmed)) { "structured_interview_receipt_invalid" }
        if (!current(token)) return@execute
        val server = repository.entrevistaEstructurada(payload.procesoId, payload.aplicacionId)
        require(
          server.procesoId == payload.procesoId &&
            server.aplicacionId == payload.aplicacionId &&
            server.version >= confirmed.version,
        )
        if (!current(token)) return@execute
        // The journal is cleared only after confirmation and refresh, so any earlier failure
        // leaves the pending request recoverable.
        journal.limpiar(payload.procesoId, payload.aplicacionId)
        if (!current(token)) return@execute
        // The server session replaces the local draft entirely.
        state =
          EstadoEntrevistaEstructurada(
            payload.procesoId,
            payload.aplicacionId,
            cargando = false,
            sesion = server,
            borrador = server.borrador(),
            aviso = server.takeIf { it.estado == "FINALIZADA" }?.let {
              "La entrevista quedó finalizada y guardada."
            } ?: "El avance quedó guardado.",
          )
      } catch (error: Exception) {
        // Prefers the HTTP response body; for other exceptions, falls back to the message or an
        // empty string.
        val response = (error as? CapturaHttpException)?.response ?: error.message.orEmpty()
        // On a 409 with a version or idempotency conflict, the draft is rewritten without the
        // pending request and the newest server session becomes `conflicto`.
        if (
          current(token) &&
            (error as? CapturaHttpException)?.status == HttpURLConnection.HTTP_CONFLICT &&
            (response.contains("interview_version_conflict") ||
              response.contains("idempotency_conflict"))
        ) {
          try {
            journal.guardar(
              RecuperacionEstructurada(
                payload.procesoId,
                payload.aplicacionId,
                payload.expectedVersion,
                state!!.borrador,
              ),
            )
            val server = repository.entrevistaEstructurada(payload.procesoId, payload.aplicacionId)
            if (current(token)) {
              state =
                state!!.copy(
                  cargando = false,
                  pendiente = null,
                  error =
                    "La entrevista cambió en otra sesión. Conservamos tus respuestas; elige qué versión continuar antes de guardar.",
                  conflicto = server,
                )
            }
          } catch (refreshError: Exception) {
            fail(refreshError, token)
          }
        } else if (
          !(
            current(token) &&
              (error as? CapturaHttpException)?.status in setOf(
                HttpURLConnection.HTTP_BAD_REQUEST,
                422,
              )
          ) &&
            !(
              current(token) &&
                (error as? CapturaHttpException)?.status ==
                HttpURLConnection.HTTP_CONFLICT &&
                response.contains("interview_reservation_required")
            )
        ) {
          fail(error, token)
        } else {
          // Rejected saves drop the pending request but keep the draft, so the user can correct it
          // and save as a new operation.
          try {
            journal.guardar(
              RecuperacionEstructurada(
                payload.procesoId,
                payload.aplicacionId,
                payload.expectedVersion,
                state!!.borrador,
              ),
            )
            state =
              state!!.copy(
                cargando = false,
                pendiente = null,
                error =
                  if (response.contains("interview_reservation_required")) {
                    "La entrevista requiere una reserva confirmada. Vuelve a la agenda para revisar su estado."
                  } else {
                    "Revisa las respuestas antes de volver a guardar. Conservamos tus notas."
                  },
              )
          } catch (storageError: Exception) {
            fail(storageError, token)
          }
        }
      }
      // Published after both success and failure, but only for the current session.
      if (current(token)) publish()
    }
  }

  fun resolverConflicto(conservar: Boolean) {
    val current = state ?: return
    val server = current.conflicto ?: return
    if (!active() || current.cargando) return
    // Keeping merges the local answers into the server session; otherwise the server's draft is
    // taken.
    val draft = if (conservar) current.borrador.ampliarCon(server) else server.borrador()
    state =
      try {
        // The journal is stamped with the server's version, so the next `abrir` finds matching
        // versions and reports no conflict.
        journal.guardar(
          RecuperacionEstructurada(current.procesoId, current.aplicacionId, server.version, draft),
        )
        current.copy(
          sesion = server,
          borrador = draft,
          pendiente = null,
          error = null,
          aviso =
            if (conservar) {
              "Conservamos tus respuestas. Revísalas antes de guardar sobre la versión actual."
            } else {
              "Continuamos con la versión guardada en el servidor."
            },
          conflicto = null,
          cambios = conservar,
        )
      } catch (_: Exception) {
        current.copy(
          error = "No se pudo conservar la versión elegida. Reintenta antes de salir.",
        )
      }
    publish()
  }

  /**
   * With a pending request, the identical payload is resent; otherwise the session is reloaded
   * from scratch.
   */
  fun reintentar() {
    val current = state ?: return
    if (current.pendiente != null) guardar()
    else abrir(current.procesoId, current.aplicacionId)
  }

  /**
   * Read-only navigation over a finalized interview without local changes; it only moves
   * `pasoActual` and writes nothing to the journal.
   */
  fun verPaso(paso: String) {
    val current = state ?: return
    val sesion = current.sesion
    if (
      !active() ||
        current.cargando ||
        current.pendiente != null ||
        current.conflicto != null ||
        sesion == null ||
        sesion.estado != "FINALIZADA" ||
        current.cambios ||
        paso !in sesion.pasos.map { it.id }
    ) return
    state = current.copy(borrador = current.borrador!!.copy(pasoActual = paso))
    publish()
  }

  fun reabrir() {
    val current = state ?: return
    if (
      !active() ||
        current.cargando ||
        current.pendiente != null ||
        current.conflicto != null ||
        current.sesion?.estado != "FINALIZADA"
    ) return
    // `editar` throws if the session has no `BIENVENIDA` step. It leaves `estado` unchanged when
    // it refuses or the journal write fails, which prevents the save below.
    editar(current.borrador!!.copy(pasoActual = "BIENVENIDA", estado = "BORRADOR"))
    if (state?.borrador?.estado == "BORRADOR") guardar()
  }

  fun cerrar() {
    // Bumping the token makes every in-flight task discard its result.
    generation++
    state = null
    publish()
  }

  private fun fail(error: Throwable, token: Long) {
    // Stale tokens are ignored, so `login` is called only for errors of the current session.
    if (!current(token)) return
    val status = (error as? CapturaHttpException)?.status
    state =
      state!!.copy(
        cargando = false,
        error =
          when (status) {
            HttpURLConnection.HTTP_UNAUTHORIZED -> "Tu sesión venció. Inicia sesión para continuar."
            // 403 and 404 share one message.
            HttpURLConnection.HTTP_FORBIDDEN,
            HttpURLConnection.HTTP_NOT_FOUND -> "No tienes acceso a esta entrevista o ya no hay una reserva confirmada."
            422 -> "Revisa las respuestas y el paso de la entrevista antes de guardar."
            else -> "No pudimos confirmar el guardado. Tus respuestas están protegidas; reintenta para recuperar la misma operación."
          },
      )
    // Every error reaching here is passed on, whatever its status.
    login(error)
  }
}
