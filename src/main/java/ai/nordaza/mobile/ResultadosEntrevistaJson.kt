/*
 * Builds a ResultadosEntrevistas from a JSON payload. It reads the process id, the position name
 * and the organization name, then maps each entry of the "candidatos" array, in array order, to a
 * CandidatoResultadoEntrevista. Parsing of actitud and resultado is handed to
 * EntrevistaEstructuradaJson. A missing required key or a failed check throws, so the caller
 * either gets a complete object or an exception.
 */
package ai.nordaza.mobile

import org.json.JSONObject

internal object ResultadosEntrevistaJson {
    fun leer(payload: JSONObject): ResultadosEntrevistas {
        val procesoId = payload.getString("procesoId")
        val nombrePuesto = payload.getString("nombrePuesto")
        val nombreOrganizacion = payload.getString("nombreOrganizacion")
        val candidatosJson = payload.getJSONArray("candidatos")
        // Walks the indices 0 until length, so an empty array yields an empty candidate list.
        val resultados = (0 until candidatosJson.length()).map { indice ->
            val candidato = candidatosJson.getJSONObject(indice)
            // The reservation is optional: optJSONObject gives null when the key is absent or not
            // an object, and reserva then stays null. When it is present, all four of its keys are
            // required.
            val reservaJson = candidato.optJSONObject("reserva")
            // estado must be PENDIENTE, BORRADOR or FINALIZADA, or require throws. actualizado
            // becomes null when the key is missing or JSON null, because isNull is true in both
            // cases.
            CandidatoResultadoEntrevista(
                aplicacionId = candidato.getString("aplicacionId"),
                nombreCandidato = candidato.getString("nombreCandidato"),
                reserva = reservaJson?.let {
                    ReservaEstructurada(
                        reservaId = it.getString("reservaId"),
                        inicio = it.getString("inicio"),
                        fin = it.getString("fin"),
                        zonaHoraria = it.getString("zonaHoraria")
                    )
                },
                estado = candidato.getString("estado").also { estado ->
                    require(estado in setOf("PENDIENTE", "BORRADOR", "FINALIZADA"))
                },
                actitud = EntrevistaEstructuradaJson.actitud(candidato),
                resultado = EntrevistaEstructuradaJson.resultado(candidato.getJSONObject("resultado")),
                actualizado = candidato.isNull("actualizado").not().let { tieneActualizacion ->
                    if (tieneActualizacion) candidato.getString("actualizado") else null
                }
            )
        }
        val resultadosEntrevistas = ResultadosEntrevistas(
            procesoId = procesoId,
            nombrePuesto = nombrePuesto,
            nombreOrganizacion = nombreOrganizacion,
            candidatos = resultados
        )
        // Each application may appear only once in the results.
        require(resultadosEntrevistas.candidatos.map { it.aplicacionId }.distinct().size == resultadosEntrevistas.candidatos.size)
        return resultadosEntrevistas
    }
}
