/*
 * Converts interview follow-up data between JSON and the model types. leer parses a server
 * snapshot and hands each candidate to candidato, which builds bookings, private plans, results
 * and history, then checks the values. solicitud builds the body for a follow-up action. recuperar
 * adds routing fields to that body so a pending request can be stored, and its JSONObject overload
 * rebuilds the request from that stored form.
 */
package ai.nordaza.mobile

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object SeguimientoEntrevistasJson {
    /**
     * Returns null for a missing key, a JSON null or a blank string.
     */
    private fun texto(json: JSONObject, k: String) = if (json.isNull(k)) null else json.getString(k).takeIf { it.isNotBlank() }
    private fun org.json.JSONArray.objects() = (0 until length()).map(::getJSONObject)

    private fun reserva(r: JSONObject) = ReservaEntrevista(r.getString("reservaId"), r.getString("slotId"),
        r.getString("inicio"), r.getString("fin"), r.getString("fechaReserva"))

    private fun plan(q: JSONObject) = PlanEntrevistas(q.getLong("version"),
        AgendaEntrevistasJson.borrador(q), q.getJSONArray("slots").objects().map { s -> SlotEntrevista(s.getString("slotId"),
            s.getString("inicio"), s.getString("fin"), s.getString("estado")) })

    /**
     * Passing aplicacionId through UUID rejects malformed ids and writes the id in UUID's
     * lowercase form. valueOf throws on unknown state or stage names. An absent reserva,
     * planPrivado or resultado becomes null, and an absent historial becomes an empty list.
     */
    fun candidato(o: JSONObject) = SeguimientoCandidato(
        aplicacionId = UUID.fromString(o.getString("aplicacionId")).toString(),
        version = o.getLong("version"), estado = SituacionEntrevista.valueOf(o.getString("estado")),
        etapa = EtapaEntrevista.valueOf(o.getString("etapa")),
        reserva = o.optJSONObject("reserva")?.let { r -> reserva(r) },
        intento = o.getInt("intento"),
        planPrivado = o.optJSONObject("planPrivado")?.let { q -> plan(q) },
        invitacionPendiente = o.getBoolean("invitacionPendiente"),
        resultado = o.optJSONObject("resultado")?.let(EntrevistaEstructuradaJson::resultado),
        actitudEntrevista = EntrevistaEstructuradaJson.actitud(o),
        historial = o.optJSONArray("historial")?.objects().orEmpty().map { h -> HistorialCita(
            h.optJSONObject("reserva")?.let { r -> reserva(r) },
            SituacionEntrevista.valueOf(h.getString("estado")))
        }).apply {
        // A negative version or attempt count throws IllegalArgumentException.
        require(version >= 0 && intento >= 0)
    }

    fun leer(p: JSONObject) = SeguimientoEntrevistas(
        procesoId = UUID.fromString(p.getString("procesoId")).toString(), serverNow = p.getString("serverNow"),
        candidatos = p.getJSONArray("candidatos").objects().map { o -> candidato(o) }).apply {
        // Fails on a server timestamp that isn't ISO-8601
        Instant.parse(serverNow)
        // Duplicate aplicacionId values are rejected, because agruparEtapas indexes candidates
        // with associateBy, which would silently keep only the last duplicate.
        require(candidatos.map { it.aplicacionId }.distinct().size == candidatos.size)
    }

    /**
     * The body starts from the plan's draft JSON when a plan exists, otherwise from an empty
     * object. "enviado" is added only for the confirmar-reagenda action.
     */
    fun solicitud(s: SolicitudSeguimiento) = (s.plan?.let(AgendaEntrevistasJson::borrador) ?: JSONObject())
        .put("requestId", UUID.fromString(s.requestId).toString()).put("expectedVersion", s.expectedVersion)
        .also { if (s.accion == "confirmar-reagenda") it.put("enviado", true) }

    /**
     * procesoId, aplicacionId and accion are added so that the stored form carries every field the
     * JSONObject overload reads.
     */
    fun recuperar(s: SolicitudSeguimiento) = solicitud(s).put("procesoId", s.procesoId)
        .put("aplicacionId", s.aplicacionId).put("accion", s.accion)

    /**
     * The plan is parsed from the same object only when accion is "reagendar". Any action outside
     * the three listed ones, or a negative expectedVersion, makes require throw.
     */
    fun recuperar(p: JSONObject) = SolicitudSeguimiento(
        requestId = UUID.fromString(p.getString("requestId")).toString(),
        procesoId = UUID.fromString(p.getString("procesoId")).toString(),
        aplicacionId = UUID.fromString(p.getString("aplicacionId")).toString(),
        expectedVersion = p.getLong("expectedVersion"), accion = p.getString("accion"),
        plan = p.takeIf { it.getString("accion") == "reagendar" }?.let(AgendaEntrevistasJson::borrador))
        .apply { require(expectedVersion >= 0 && accion in setOf("no-presentado", "reagendar", "confirmar-reagenda")) }
}
