/*
 * Drives the interview follow-up screen for one process. It loads agenda and follow-up data on an
 * executor and lets the user mark a no-show, confirm or reschedule a candidate, or open a result
 * report. Each background job captures the generation token and writes state only while
 * current(token) holds, so cerrar or a new abrir discards late results. Changes are journaled as a
 * SolicitudSeguimiento and kept in pendiente until the server confirms them. While a request is
 * pending or loading, most actions return early, and failures are shown through the error field
 * and passed to login.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import java.util.UUID
import java.util.concurrent.Executor

class SeguimientoEntrevistasController(
  private val repository: ProcesosRepository,
  private val journal: SeguimientoJournal,
  private val executor: Executor,
  private val active: () -> Boolean,
  private val publish: () -> Unit,
  private val login: (Throwable) -> Unit,
  private val readOnly: Boolean = false,
) {
  @Volatile var state: EstadoSeguimiento? = null
    private set

  /**
   * Incremented by abrir and cerrar. Jobs compare their captured value with it to tell whether
   * they are stale.
   */
  @Volatile private var generation = 0L

  /**
   * A job is current only if the host is active, no abrir or cerrar has run since the job captured
   * its token, and the controller is not closed.
   */
  private fun current(token: Long) = active() && generation == token && state != null

  fun abrir(process: String) {
    if (!active()) return
    // Incrementing here invalidates earlier jobs. For example, once the generation is 3, a load
    // holding token 2 no longer writes state.
    val token = ++generation
    state = EstadoSeguimiento(procesoId = process)
    publish()
    executor.execute {
      try {
        if (!current(token)) return@execute
        // In read-only mode the journal is not read, so no leftover request is restored into
        // pendiente.
        val pending = if (readOnly) null else journal.leer(process)
        val agenda = repository.agenda(process)
        val seguimiento = repository.seguimientoEntrevistas(process)
        // A response for another process throws here and is then handled by fail like any load
        // error.
        require(agenda.procesoId == process && seguimiento.procesoId == process)
        if (current(token)) {
          state = EstadoSeguimiento(process, cargando = false, agenda = agenda, seguimiento = seguimiento, pendiente = pending)
        }
      } catch (e: Exception) {
        fail(e, token)
      }
      // Runs after both the success path and the fail path, so the final state is published either
      // way.
      if (current(token)) publish()
    }
  }

  fun actualizar() {
    val current = state ?: return
    // The refresh is skipped while a send is loading or pending, or while a reschedule or report
    // view is open, so it cannot replace what the user is working on.
    if (!active() || current.cargando || current.pendiente != null || current.reagendar != null ||
      current.reporte != null
    ) return
    // The generation is reused, not incremented, so a later abrir or cerrar cancels this refresh.
    val token = generation
    executor.execute {
      try {
        if (!current(token)) return@execute
        val seguimiento = repository.seguimientoEntrevistas(current.procesoId)
        val agenda = repository.agenda(current.procesoId)
        require(seguimiento.procesoId == current.procesoId && agenda.procesoId == current.procesoId)
        if (current(token)) {
          state = state!!.copy(agenda = agenda, seguimiento = seguimiento, error = null)
        }
      } catch (e: Exception) {
        // Unlike abrir, a failed refresh keeps the existing data and only sets an error message.
        if (current(token)) state = state!!.copy(error = "No pudimos actualizar las etapas. Reintenta.")
        login(e)
      }
      if (current(token)) publish()
    }
  }

  /**
   * Both actions go through enviar without a plan; only guardarReagenda attaches one.
   */
  fun noPresentado(application: String) = enviar(application, "no-presentado")
  fun confirmarEnviado(application: String) = enviar(application, "confirmar-reagenda")

  fun abrirReagenda(application: String) {
    val current = state ?: return
    val seguimiento = current.seguimiento ?: return
    val candidato = seguimiento.candidatos.firstOrNull { it.aplicacionId == application } ?: return
    if (!active() || current.cargando || current.pendiente != null) return
    // Only candidates in one of these four outcomes can be rescheduled; for any other candidate
    // the call is ignored.
    if (candidato.estado !in setOf(
        SituacionEntrevista.NO_LOGRADO,
        SituacionEntrevista.NO_SE_PRESENTO,
        SituacionEntrevista.NO_ATENDIO,
        SituacionEntrevista.REAGENDADO,
      )
    ) return
    // The draft starts from the candidate's private plan, then the agenda's plan, then an empty
    // BorradorAgenda. It always takes the agenda's time zone and starts with no ranges.
    state = current.copy(
      reagendar = application,
      error = null,
      borrador = (
        candidato.planPrivado?.borrador
          ?: current.agenda?.plan?.borrador
          ?: BorradorAgenda()
        ).copy(zonaHoraria = current.agenda?.zonaHoraria.orEmpty(), rangos = emptyList()),
    )
    publish()
  }

  fun editar(value: BorradorAgenda) {
    val current = state ?: return
    if (!active() || current.cargando || current.pendiente != null || current.reagendar == null) return
    // The time zone is reset to the agenda's, so edits cannot change it.
    state = current.copy(
      borrador = value.copy(zonaHoraria = current.agenda?.zonaHoraria.orEmpty()),
      error = null,
    )
    publish()
  }

  fun guardarReagenda() {
    val current = state ?: return
    val application = current.reagendar ?: return
    // The address is kept only for PRESENCIAL and the meeting link only for EN_LINEA, and the
    // other field is blanked. For example, an online draft is sent with an empty direccion.
    val draft = current.borrador.copy(
      direccion = if (current.borrador.modalidad == "PRESENCIAL") {
        current.borrador.direccion.trim()
      } else ""
      ,
      enlaceReunion = if (current.borrador.modalidad == "EN_LINEA") {
        normalizarEnlaceAgenda(current.borrador.enlaceReunion)
      } else ""
      ,
    )
    // Validation treats this as one interview. On an error the message is shown, and nothing is
    // journaled or sent.
    validarAgenda(draft, total = 1).error?.let {
      state = current.copy(error = it)
      publish()
      return
    }
    enviar(application, "reagendar", draft)
  }

  private fun enviar(application: String, action: String, plan: BorradorAgenda? = null) {
    val current = state ?: return
    val seguimiento = current.seguimiento ?: return
    val candidato = seguimiento.candidatos.firstOrNull { it.aplicacionId == application } ?: return
    if (!active() || current.cargando || current.pendiente != null) return
    // The candidate's current version becomes expectedVersion, and each call creates a new random
    // requestId.
    val request = SolicitudSeguimiento(
      requestId = UUID.randomUUID().toString(),
      procesoId = current.procesoId,
      aplicacionId = application,
      expectedVersion = candidato.version,
      accion = action,
      plan = plan,
    )
    // The request is journaled first so it can be resent after a failure.
    try {
      journal.guardar(request)
    } catch (e: Exception) {
      state = current.copy(error = "No pudimos proteger la solicitud; reintenta antes de salir.")
      publish()
      return
    }
    // Publishing is left to enviarPendiente, which sets cargando and publishes at once.
    state = current.copy(pendiente = request)
    enviarPendiente()
  }

  fun reintentar() {
    val current = state ?: return
    // A pending request is resent unchanged, with the same requestId. With nothing pending, the
    // whole process is reloaded.
    if (current.pendiente != null) enviarPendiente() else abrir(current.procesoId)
  }

  private fun enviarPendiente() {
    val current = state ?: return
    val request = current.pendiente ?: return
    if (!active() || current.cargando) return
    val token = generation
    // cargando blocks the other guarded actions until this job ends.
    state = current.copy(cargando = true, error = null)
    publish()
    executor.execute {
      try {
        if (!current(token)) return@execute
        val confirmCambio = repository.cambiarSeguimiento(request)
        // If expectedVersion was 4, the server must answer with version 5 for the same
        // application; anything else throws into the error path.
        require(confirmCambio.aplicacionId == request.aplicacionId && confirmCambio.version == request.expectedVersion + 1L)
        val seguimiento = repository.seguimientoEntrevistas(current.procesoId)
        val agenda = repository.agenda(current.procesoId)
        require(seguimiento.procesoId == current.procesoId && agenda.procesoId == current.procesoId)
        if (!current(token)) return@execute
        // The journal is cleared only after the change and both reloads succeed, so an earlier
        // failure leaves the request for reintentar.
        journal.limpiar(current.procesoId)
        if (!current(token)) return@execute
        // The copy is built from the snapshot taken before the job, not from a re-read of state.
        state = current.copy(
          cargando = false,
          agenda = agenda,
          seguimiento = seguimiento,
          pendiente = null,
          reagendar = null,
          error = null,
        )
      } catch (e: Exception) {
        if (current(token)) {
          // These statuses mean the request will never succeed, so it is dropped from the journal.
          val conflict = (e as? CapturaHttpException)?.status in setOf(400, 403, 404, 409, 422)
          if (conflict) {
            // If clearing the journal itself fails, pendiente stays set and the generic failure
            // message is used.
            runCatching { journal.limpiar(current.procesoId) }.onSuccess {
              if (current(token)) state = state!!.copy(
                cargando = false,
                pendiente = null,
                error = "La cita cambió o la solicitud no es válida. " +
                  "Actualiza las etapas antes de intentarlo de nuevo.",
              )
            }.onFailure { fail(it, token) }
          } else fail(e, token)
        }
        // Called even when the job is no longer current.
        login(e)
      }
      if (current(token)) publish()
    }
  }

  fun reporte(application: String) {
    val current = state ?: return
    if (!active() || current.cargando || current.pendiente != null) return
    // Reports load only for a candidate in the RESULTADOS stage.
    val resultado = current.seguimiento?.candidatos?.any {
      it.aplicacionId == application && it.etapa == EtapaEntrevista.RESULTADOS
    } == true
    if (!resultado) return
    val token = generation
    // Uses cargandoReporte instead of cargando, so the guards that check cargando are not
    // affected.
    state = current.copy(cargandoReporte = true, error = null)
    publish()
    executor.execute {
      try {
        if (!current(token)) return@execute
        val value = repository.entrevistaEstructurada(current.procesoId, application)
        require(value.procesoId == current.procesoId && value.aplicacionId == application)
        if (current(token)) state = state!!.copy(reporte = value, cargandoReporte = false)
      } catch (e: Exception) {
        if (current(token)) {
          state = state!!.copy(
            cargandoReporte = false,
            error = "No pudimos cargar el informe de entrevista.",
          )
        }
        login(e)
      }
      if (current(token)) publish()
    }
  }

  fun volver(): Boolean {
    val current = state ?: return false
    // Returns true only when a reschedule or report view was closed, so the caller can handle back
    // otherwise. Backing out is refused during a send.
    if (current.cargando || current.pendiente != null) return false
    if (current.reagendar == null && current.reporte == null) return false
    state = current.copy(reagendar = null, reporte = null, error = null)
    publish()
    return true
  }

  fun cerrar() {
    // Incrementing the generation makes every running job fail current(), so none writes state or
    // publishes afterward.
    generation += 1
    state = null
    publish()
  }

  private fun fail(error: Throwable, token: Long) {
    if (!current(token)) return
    // A 401 gets a session message. Any other error keeps pendiente, so reintentar can resend the
    // same request.
    state = state!!.copy(
      cargando = false,
      error = when ((error as? CapturaHttpException)?.status) {
        401 -> "Tu sesión venció. Vuelve a iniciar sesión."
        else -> "No pudimos confirmar la operación. Reintenta para recuperar la misma solicitud."
      }
      ,
    )
    login(error)
  }
}
