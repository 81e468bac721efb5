package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's client for hiring processes. Every path sits under
 * /api/h06/organizaciones/{organizationId}/procesos, the family the video client also uses; the
 * bodies are the ProcesosJson codecs and, for interviews and offers, their own codecs.
 */
internal class HttpProcesosRepository(
    private val organizationIdValue: String,
    private val tokens: () -> String,
    private val apiBase: URI = URI("https://api.service.example"),
) : ProcesosRepository {
    /**
     * A malformed organization id fails at construction, before it is put into any path.
     */
    init {
        UUID.fromString(organizationIdValue)
    }

    override fun listar(): List<ProcesoResumen> =
        JSONArray(text("GET", "")).procesosObjects().map(ProcesosJson::resumen)

    override fun vacantes(): List<VacanteResumen> =
        JSONArray(text("GET", "/vacantes")).procesosObjects().map(VacanteJson::resumen)

    override fun preparar(vacanteId: String): VacanteGuardada =
        VacanteJson.guardada(JSONObject(text("GET", "/vacantes/${uuid(vacanteId)}")))

    /**
     * A launch creates the process in the collection; pausing, resuming and extending act on the
     * process named in the path, since the body does not carry its id.
     */
    override fun enviar(solicitud: SolicitudProceso): ProcesoResumen {
        val suffix = when (solicitud) {
            is SolicitudProceso.Lanzar -> ""
            is SolicitudProceso.Captacion -> "/${uuid(solicitud.procesoId)}/captacion"
            is SolicitudProceso.Ampliar -> "/${uuid(solicitud.procesoId)}/ampliacion"
        }
        return ProcesosJson.resumen(JSONObject(text("POST", suffix, ProcesosJson.solicitud(solicitud))))
    }

    override fun candidatos(procesoId: String): CandidatosProceso =
        ProcesosJson.candidatos(JSONObject(text("GET", "/${uuid(procesoId)}/candidatos")))

    override fun perfil(procesoId: String, aplicacionId: String): DetalleCandidatoProceso =
        ProcesosJson.perfil(JSONObject(text("GET", candidato(procesoId, aplicacionId))))

    override fun seguimientoEntrevistas(procesoId: String): SeguimientoEntrevistas =
        SeguimientoEntrevistasJson.leer(JSONObject(text("GET", "/${uuid(procesoId)}/seguimiento")))

    override fun agenda(procesoId: String): AgendaEntrevistas =
        AgendaEntrevistasJson.leer(JSONObject(text("GET", "/${uuid(procesoId)}/agenda")))

    override fun programar(solicitud: SolicitudAgenda): AgendaEntrevistas =
        AgendaEntrevistasJson.leer(
            JSONObject(
                text(
                    "POST",
                    "/${uuid(solicitud.procesoId)}/agenda",
                    AgendaEntrevistasJson.borrador(solicitud.borrador)
                        .put("requestId", uuid(solicitud.requestId))
                        .put("expectedVersion", solicitud.expectedVersion),
                ),
            ),
        )

    override fun resultadosEntrevistas(procesoId: String): ResultadosEntrevistas =
        ResultadosEntrevistaJson.leer(JSONObject(text("GET", "/${uuid(procesoId)}/resultados")))

    /**
     * The action (no-presentado, reagendar, confirmar-reagenda) is not in the body, so it names
     * the path.
     */
    override fun cambiarSeguimiento(solicitud: SolicitudSeguimiento): SeguimientoCandidato {
        require(solicitud.accion in setOf("no-presentado", "reagendar", "confirmar-reagenda"))
        return SeguimientoEntrevistasJson.candidato(
            JSONObject(
                text(
                    "POST",
                    candidato(solicitud.procesoId, solicitud.aplicacionId) + "/seguimiento/${solicitud.accion}",
                    SeguimientoEntrevistasJson.solicitud(solicitud),
                ),
            ),
        )
    }

    override fun entrevista(solicitud: SolicitudEntrevista): ConfirmacionEntrevista =
        ProcesosJson.confirmacionEntrevista(
            JSONObject(
                text(
                    "POST",
                    candidato(solicitud.procesoId, solicitud.aplicacionId) + "/entrevista",
                    ProcesosJson.entrevista(solicitud),
                ),
            ),
        )

    override fun entrevistaEstructurada(procesoId: String, aplicacionId: String): SesionEntrevista =
        EntrevistaEstructuradaJson.sesion(
            JSONObject(text("GET", candidato(procesoId, aplicacionId) + "/entrevista-estructurada")),
        )

    override fun guardarEntrevistaEstructurada(solicitud: SolicitudEstructurada): SesionEntrevista =
        EntrevistaEstructuradaJson.sesion(
            JSONObject(
                text(
                    "PUT",
                    candidato(solicitud.procesoId, solicitud.aplicacionId) + "/entrevista-estructurada",
                    EntrevistaEstructuradaJson.solicitud(solicitud),
                ),
            ),
        )

    override fun ofertaContrato(procesoId: String, aplicacionId: String): OfertaContrato =
        OfertaContratoJson.leer(JSONObject(text("GET", candidato(procesoId, aplicacionId) + "/oferta")))

    /**
     * The action (guardar, revisar, generar) is not in the body, so it names the path.
     */
    override fun operacionOfertaContrato(solicitud: SolicitudOferta): OfertaContrato =
        OfertaContratoJson.leer(
            JSONObject(
                text(
                    "POST",
                    candidato(solicitud.procesoId, solicitud.aplicacionId) +
                        "/oferta/${solicitud.accion.name.lowercase()}",
                    OfertaContratoJson.solicitud(solicitud),
                ),
            ),
        )

    override fun pdfOfertaContrato(procesoId: String, aplicacionId: String, documentoId: String): ByteArray =
        request(
            "GET",
            candidato(procesoId, aplicacionId) + "/oferta/documentos/${uuid(documentoId)}",
            null,
            "application/pdf",
        )

    /** Ids go into the path only in canonical UUID form; anything else throws first. */
    private fun uuid(value: String) = UUID.fromString(value).toString()

    private fun candidato(procesoId: String, aplicacionId: String) =
        "/${uuid(procesoId)}/candidatos/${uuid(aplicacionId)}"

    private fun text(method: String, suffix: String, body: JSONObject? = null): String =
        request(method, suffix, body, "application/json").toString(Charsets.UTF_8)

    /**
     * The suffix is appended to the procesos collection path. Any non-2xx status throws, carrying
     * the status and the response body.
     */
    private fun request(method: String, suffix: String, body: JSONObject?, accept: String): ByteArray {
        val connection = apiBase
            .resolve("/api/h06/organizaciones/$organizationIdValue/procesos$suffix")
            .toURL()
            .openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 25_000
            // The token is read on every call. A blank token throws before the request is sent.
            val accessToken = tokens().takeIf(String::isNotBlank)
                ?: throw IllegalStateException("session_required")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Accept", accept)
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val statusCode = connection.responseCode
            val response = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val bytes = response?.use { it.readBytes() } ?: ByteArray(0)
            if (statusCode !in 200..299) throw CapturaHttpException(statusCode, bytes.toString(Charsets.UTF_8))
            return bytes
        } finally {
            connection.disconnect()
        }
    }
}
