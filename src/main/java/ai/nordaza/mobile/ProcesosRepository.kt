/*
 * Declares the process operations the app calls, plus a helper that turns a JSONArray into its
 * objects. Listing, vacancy preparation, sending, candidates and profile must be implemented.
 * Follow-up, agenda, results, interview selection, structured interviews and offers have defaults
 * that throw IllegalStateException with a reason code, so an implementation overrides only what it
 * supports.
 */
package ai.nordaza.mobile

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

interface ProcesosRepository {
    fun listar(): List<ProcesoResumen>
    fun vacantes(): List<VacanteResumen>
    fun preparar(vacanteId: String): VacanteGuardada
    @Throws(IOException::class, JSONException::class)
    fun enviar(solicitud: SolicitudProceso): ProcesoResumen
    fun candidatos(procesoId: String): CandidatosProceso
    fun perfil(
        procesoId: String,
        aplicacionId: String,
    ): DetalleCandidatoProceso

    /**
     * The default throws IllegalStateException, not the declared IOException or JSONException, so
     * a caller catching only those will not catch the unavailable case.
     */
    @Throws(IOException::class, JSONException::class)
    fun seguimientoEntrevistas(procesoId: String): SeguimientoEntrevistas =
        throw IllegalStateException("interview_followup_unavailable")

    @Throws(IOException::class, JSONException::class)
    fun agenda(procesoId: String): AgendaEntrevistas =
        throw IllegalStateException("interview_agenda_unavailable")

    @Throws(IOException::class, JSONException::class)
    fun programar(solicitud: SolicitudAgenda): AgendaEntrevistas =
        throw IllegalStateException("interview_agenda_unavailable")

    @Throws(IOException::class, JSONException::class)
    fun resultadosEntrevistas(procesoId: String): ResultadosEntrevistas =
        throw IllegalStateException("interview_results_unavailable")

    @Throws(IOException::class, JSONException::class)
    fun cambiarSeguimiento(solicitud: SolicitudSeguimiento): SeguimientoCandidato =
        throw IllegalStateException("interview_followup_unavailable")

    @Throws(IOException::class, JSONException::class)
    fun entrevista(solicitud: SolicitudEntrevista): ConfirmacionEntrevista =
        throw IllegalStateException("interview_selection_unavailable")

    /**
     * Loading and saving a structured interview share the same reason code, as do the offer, offer
     * operation and PDF defaults.
     */
    @Throws(IOException::class, JSONException::class)
    fun entrevistaEstructurada(
        procesoId: String,
        aplicacionId: String,
    ): SesionEntrevista = throw IllegalStateException("structured_interview_unavailable")

    @Throws(IOException::class, JSONException::class)
    fun guardarEntrevistaEstructurada(
        solicitud: SolicitudEstructurada,
    ): SesionEntrevista = throw IllegalStateException("structured_interview_unavailable")

    @Throws(IOException::class, JSONException::class)
    fun ofertaContrato(procesoId: String, aplicacionId: String): OfertaContrato =
        throw IllegalStateException("offer_unavailable")

    @Throws(IOException::class, JSONException::class)
    fun operacionOfertaContrato(solicitud: SolicitudOferta): OfertaContrato =
        throw IllegalStateException("offer_unavailable")

    fun pdfOfertaContrato(
        procesoId: String,
        aplicacionId: String,
        documentoId: String,
    ): ByteArray = throw IllegalStateException("offer_unavailable")
}

/**
 * Builds the list in index order; an empty array gives an empty list, and any element that is not
 * an object makes getJSONObject throw JSONException.
 */
@Throws(JSONException::class)
internal fun JSONArray.procesosObjects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }
