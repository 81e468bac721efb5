/*
 * Reads and writes the interview agenda JSON with org.json. The draft writer and reader use the
 * same flat field names, so a draft written by borrador(BorradorAgenda) reads back with
 * borrador(JSONObject). plan() reads its draft from the plan object itself, next to version and
 * slots. leer builds the whole agenda, reading each candidate through ProcesosJson, and checks the
 * result before returning it.
 */
package ai.nordaza.mobile

import org.json.JSONArray
import org.json.JSONObject

/**
 * Codec of the interview agenda. A draft travels flat: its fields sit at the top level of the
 * object that carries it (the plan, the save request, a follow-up reschedule).
 */
internal object AgendaEntrevistasJson {
    /**
     * org.json's isNull is true for a missing key as well as for JSON null, so both cases give
     * null, and so does a blank string.
     */
    private fun texto(json: JSONObject, k: String) = if (json.isNull(k)) null else json.getString(k).takeIf { it.isNotBlank() }

    private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)

    fun borrador(b: BorradorAgenda): JSONObject = JSONObject()
        .put("zonaHoraria", b.zonaHoraria)
        .put("duracionMinutos", b.duracionMinutos)
        .put("modalidad", b.modalidad)
        .put("direccion", b.direccion)
        .put("enlaceReunion", b.enlaceReunion)
        .put("plataformaVideo", b.plataformaVideo)
        .put("rangos", JSONArray(b.rangos.map { JSONObject().put("fecha", it.fecha).put("inicio", it.inicio).put("fin", it.fin) }))

    /**
     * Every field is required here: getString and getInt throw JSONException on a missing key, so
     * a stored draft cannot be partial.
     */
    fun borrador(p: JSONObject) = BorradorAgenda(
        zonaHoraria = p.getString("zonaHoraria"),
        duracionMinutos = p.getInt("duracionMinutos"),
        modalidad = p.getString("modalidad"),
        direccion = p.getString("direccion"),
        enlaceReunion = p.getString("enlaceReunion"),
        rangos = p.getJSONArray("rangos").objects().map { RangoEntrevista(it.getString("fecha"), it.getString("inicio"), it.getString("fin")) },
        plataformaVideo = p.getString("plataformaVideo"),
    )

    /**
     * The draft fields are read from q itself, so a plan must carry them flat beside version and
     * slots.
     */
    private fun plan(q: JSONObject) = PlanEntrevistas(q.getLong("version"), borrador(q),
        q.getJSONArray("slots").objects().map { SlotEntrevista(it.getString("slotId"), it.getString("inicio"), it.getString("fin"), it.getString("estado")) })

    /**
     * plan, heroImage, phone and reservation are optional. A hero image outside the public image
     * path is not kept. Each application may appear only once among the shortlisted.
     */
    fun leer(p: JSONObject): AgendaEntrevistas {
        val plan = p.optJSONObject("plan")?.let(::plan)
        // A non-blank agenda-level zone wins. When it is absent or blank the saved plan's zone is
        // used, and the result is null if neither exists. zonaHorariaVacante in turn falls back to
        // this resolved value.
        val zonaHoraria = texto(p, "zonaHoraria") ?: plan?.borrador?.zonaHoraria
        return AgendaEntrevistas(
            procesoId = p.getString("procesoId"),
            nombrePuesto = p.getString("nombrePuesto"),
            nombreOrganizacion = p.getString("nombreOrganizacion"),
            heroImage = p.optJSONObject("heroImage")?.let { FotoInvitacion(it.getString("url"), it.getString("mime"), texto(it, "description")) }
                ?.takeIf { fotoInvitacionPermitida(it.url) },
            totalPreseleccionados = p.getInt("totalPreseleccionados"),
            plan = plan,
            preseleccionados = p.getJSONArray("preseleccionados").objects().map {
                // An invited candidate without a reservation has reserva null and counts as
                // pending in the agenda rules.
                InvitadoEntrevista(
                    candidato = ProcesosJson.candidato(it.getJSONObject("candidato")),
                    telefonoWhatsApp = texto(it, "telefonoWhatsApp"),
                    enlaceReserva = it.getString("enlaceReserva"),
                    reserva = it.optJSONObject("reserva")?.let { r ->
                        ReservaEntrevista(r.getString("reservaId"), r.getString("slotId"), r.getString("inicio"), r.getString("fin"), r.getString("fechaReserva"))
                    },
                )
            },
            zonaHoraria = zonaHoraria,
            zonaHorariaVacante = texto(p, "zonaHorariaVacante") ?: zonaHoraria,
            zonaHeredada = p.optBoolean("zonaHeredada", false),
        ).apply {
            // Checked after construction: require throws IllegalArgumentException on a negative
            // total or when two shortlisted entries share an aplicacionId, which rejects the whole
            // agenda.
            require(totalPreseleccionados >= 0)
            require(preseleccionados.map { it.candidato.aplicacionId }.distinct().size == preseleccionados.size)
        }
    }
}
