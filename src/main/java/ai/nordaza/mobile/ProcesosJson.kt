/*
 * Converts between org.json objects and the process model types: it parses process summaries,
 * candidate lists, candidate details and interview confirmations, and it builds request bodies.
 * Parsing fails fast. Required keys use get*, which throws JSONException, and values outside
 * expected ranges or sets trip require, which throws IllegalArgumentException with a short code
 * such as "process_comparison_invalid". Candidate parsing is shared, because perfil builds its
 * base candidate through candidato. The two recovery functions are mirror images: one writes a
 * pending process or interview request into an envelope and the other rebuilds it, reusing
 * solicitud and entrevista for the bodies.
 */
package ai.nordaza.mobile

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

internal object ProcesosJson {
    /**
     * The first sixteen fields are required and throw if absent. The last four use opt* with
     * defaults, so a payload without them parses as not fixed-term, not extendable, not extended
     * and zero first-period candidates. An unknown estado name makes EstadoProceso.valueOf throw.
     */
    fun resumen(p: JSONObject) = ProcesoResumen(
        procesoId = p.getString("procesoId"),
        organizacionId = p.getString("organizacionId"),
        vacanteId = p.getString("vacanteId"),
        nombrePuesto = p.getString("nombrePuesto"),
        estado = EstadoProceso.valueOf(p.getString("estado")),
        version = p.getLong("version"),
        aceptandoAplicaciones = p.getBoolean("aceptandoAplicaciones"),
        fechaInicio = p.getString("fechaInicio"),
        fechaCheckpoint = p.getString("fechaCheckpoint"),
        diasHastaCheckpoint = p.getInt("diasHastaCheckpoint"),
        diasRestantesCheckpoint = p.getInt("diasRestantesCheckpoint"),
        checkpointAlcanzado = p.getBoolean("checkpointAlcanzado"),
        totalCandidatos = p.getLong("totalCandidatos"),
        plazas = p.getInt("plazas"),
        nodos = VacanteJson.nodos(p.getJSONArray("nodos")),
        enlaceAplicacion = p.getString("enlaceAplicacion"),
        plazoFijo = p.optBoolean("plazoFijo", false),
        puedeAmpliar = p.optBoolean("puedeAmpliar", false),
        ampliado = p.optBoolean("ampliado", false),
        candidatosPrimerPlazo = p.optLong("candidatosPrimerPlazo", 0L),
    )

    /**
     * Every body starts with requestId, and the subtype adds only its own fields. procesoId is
     * never written here, so recovery stores it beside the body in its envelope.
     */
    fun solicitud(s: SolicitudProceso) = JSONObject().put("requestId", s.requestId).apply {
        when (s) {
            is SolicitudProceso.Lanzar -> put("vacanteId", s.vacanteId).put("diasHastaCheckpoint", s.diasHastaCheckpoint)
            is SolicitudProceso.Captacion -> put("expectedVersion", s.expectedVersion).put("aceptandoAplicaciones", s.aceptandoAplicaciones)
            is SolicitudProceso.Ampliar -> put("expectedVersion", s.expectedVersion)
        }
    }

    fun candidatos(p: JSONObject): CandidatosProceso {
        val candidatos = p.getJSONArray("candidatos").procesosObjects().map { candidato(it) }
        return CandidatosProceso(p.getString("procesoId"), p.getLong("totalCandidatos"), candidatos).also {
            // The total may exceed the listed page (for example 40 total with 20 listed), but
            // fewer than listed is rejected.
            require(it.totalCandidatos >= candidatos.size)
            // Duplicate aplicacionId values in one response are rejected.
            require(candidatos.map(CandidatoProceso::aplicacionId).distinct().size == candidatos.size)
        }
    }

    fun candidato(c: JSONObject) = CandidatoProceso(
        aplicacionId = c.getString("aplicacionId"),
        nombre = c.getString("nombre"),
        email = c.optString("email", ""),
        fechaEnvio = c.getString("fechaEnvio"),
        comparacion = c.getJSONArray("comparacion").procesosObjects().map { nodo ->
            val simplificado = c.optBoolean("descripcionSimplificada", false)
            // The simplified flag is read from the candidate, not the node. When it is true,
            // requerido and situacion are forced to null and their checks below are skipped,
            // whatever the node contains.
            ComparacionExperiencia(
                referencia = nodo.getString("referencia"),
                texto = nodo.getString("texto"),
                requerido = if (simplificado) null else nodo.entero("requerido"),
                declarado = nodo.getInt("declarado"),
                situacion = if (simplificado) null else nodo.texto("situacion"),
                puntos = nodo.numero("puntos"),
                sobrecalificacion = nodo.entero("sobrecalificacion"),
            ).also { comparacion ->
                require(comparacion.declarado in 0..4) { "process_comparison_invalid" }
                // In full mode situacion must agree with the two levels. For example, declarado 2
                // and requerido 3 require "POR_DEBAJO", 4 and 3 require "POR_ENCIMA", and 3 and 3
                // require "EN_NIVEL".
                if (!simplificado) {
                    val requerido = requireNotNull(comparacion.requerido) { "process_comparison_invalid" }
                    require(requerido in 0..4) { "process_comparison_invalid" }
                    require(comparacion.situacion == when {
                        comparacion.declarado < requerido -> "POR_DEBAJO"
                        comparacion.declarado > requerido -> "POR_ENCIMA"
                        else -> "EN_NIVEL"
                    }) { "process_comparison_invalid" }
                }
                // Node-level overqualification is optional, but when present it must be in the
                // same 0..4 scale as the levels.
                require(comparacion.sobrecalificacion == null || comparacion.sobrecalificacion in 0..4) { "process_comparison_invalid" }
            }
        },
        indiceIdoneidad = c.numero("indiceIdoneidad"),
        sobrecalificacion = c.entero("sobrecalificacion"),
        puntuacion = c.optJSONObject("puntuacion")?.let {
            // A missing puntuacion object gives null. Once present, all five numbers are required
            // and must be finite, so NaN or infinity fails with "process_score_invalid".
            PuntuacionCandidato(
                obtenida = it.numeroRequerido("obtenida"),
                minima = it.numeroRequerido("minima"),
                maxima = it.numeroRequerido("maxima"),
                absoluta = it.numeroRequerido("absoluta"),
                maximaAbsoluta = it.numeroRequerido("maximaAbsoluta"),
                version = it.getString("version"),
            )
        },
        ciudad = c.texto("ciudad"),
        estado = c.texto("estado") ?: "APLICACION_COMPLETADA",
        aspiracionSalarial = c.texto("aspiracionSalarial"),
        salarioMinimo = c.texto("salarioMinimo"),
        salarioMaximo = c.texto("salarioMaximo"),
        moneda = c.texto("moneda"),
        periodicidad = c.texto("periodicidad"),
        descripcionSimplificada = c.optBoolean("descripcionSimplificada", false),
        criterios = c.optJSONObject("criterios")?.let { nodo ->
            CriterioCandidato.entries.mapNotNull { criterio ->
                nodo.optJSONObject(criterio.clave)?.let {
                    // The loop runs over the enum entries, so JSON keys that match no
                    // criterio.clave are ignored and absent criteria are simply left out of the
                    // map.
                    criterio to CumplimientoCandidato(EstadoCumplimiento.valueOf(it.getString("estado")), it.getBoolean("indispensable"), it.getString("texto"))
                }
            }.toMap()
        } ?: emptyMap(),
        seleccionEntrevista = c.optJSONObject("seleccionEntrevista")?.let {
            // An absent seleccionEntrevista falls back to the default SeleccionEntrevista(). A
            // present one must carry a non-negative version.
            SeleccionEntrevista(it.getBoolean("seleccionado"), it.getLong("version")).also { seleccion -> require(seleccion.version >= 0) }
        } ?: SeleccionEntrevista(),
        autorizacionReferencias = c.optJSONObject("autorizacionReferencias")?.let {
            // The counts are non-negative and the three parts must add up to total, for example 3
            // authorized + 1 not authorized + 1 unanswered = 5. The sum is done in Long so large
            // Int values cannot overflow into a false match.
            AutorizacionReferencias(
                estado = EstadoAutorizacionReferencias.valueOf(it.getString("estado")),
                total = it.getInt("total"),
                autorizadas = it.getInt("autorizadas"),
                noAutorizadas = it.getInt("noAutorizadas"),
                sinRespuesta = it.getInt("sinRespuesta"),
            ).also { autorizacion ->
                require(
                    autorizacion.total >= 0 && autorizacion.autorizadas >= 0 && autorizacion.noAutorizadas >= 0 && autorizacion.sinRespuesta >= 0 &&
                        autorizacion.autorizadas.toLong() + autorizacion.noAutorizadas + autorizacion.sinRespuesta == autorizacion.total.toLong()
                ) {
                    "reference_authorization_invalid"
                }
            }
        },
        disponibilidadInicio = c.optJSONObject("disponibilidadInicio")?.let {
            DisponibilidadInicio(
                estado = EstadoDisponibilidadInicio.valueOf(it.getString("estado")),
                tipo = it.texto("tipo"),
                fecha = it.texto("fecha"),
                diasDesdeAplicacion = it.entero("diasDesdeAplicacion"),
            )
        },
    ).also {
        // The result is discarded. The call only makes parsing fail with DateTimeParseException
        // when fechaEnvio is not an ISO-8601 instant.
        Instant.parse(it.fechaEnvio)
        // The suitability index is a percentage and may be null. Overall overqualification only
        // has to be non-negative, unlike the per-node 0..4 range.
        require(it.indiceIdoneidad == null || it.indiceIdoneidad in 0.0..100.0) { "process_score_invalid" }
        require(it.sobrecalificacion == null || it.sobrecalificacion >= 0) { "process_score_invalid" }
    }

    /**
     * The candidate object goes through the same candidato validation as list entries. The
     * profile, references and requirements are optional siblings, and each becomes null or empty
     * when missing.
     */
    fun perfil(p: JSONObject): DetalleCandidatoProceso {
        val candidato = p.getJSONObject("candidato")
        val base = candidato(candidato)
        val perfil = p.optJSONObject("perfil")?.let {
            // City and country are nested under residencia. With no residencia object, both become
            // null.
            val residencia = it.optJSONObject("residencia")
            PerfilCandidatoProceso(
                nombreCompleto = it.texto("nombreCompleto"),
                fechaNacimiento = it.texto("fechaNacimiento"),
                estadoCivil = it.texto("estadoCivil"),
                telefonoMovil = it.texto("telefonoMovil"),
                nivelAcademico = it.texto("nivelAcademico"),
                titulo = it.texto("titulo"),
                ciudad = residencia?.texto("ciudad"),
                pais = residencia?.texto("pais"),
                foto = it.optJSONObject("foto")?.let { nodo -> FotoCandidato(
                    mime = nodo.getString("mime"),
                    base64 = nodo.getString("base64"),
                    ).also { foto -> require(foto.mime in setOf("image/jpeg", "image/png", "image/webp") && foto.base64.length <= 350_000) { "process_photo_invalid" } }
                },
                situacionLaboral = it.texto("situacionLaboral"),
                empleoActual = it.optJSONObject("empleoActual")?.let { empleo -> EmpleoCandidato(empleo.getString("empresa"), empleo.getString("puesto"), empleo.getString("fechaIngreso")) },
            )
        }
        // A missing referencias array yields an empty list rather than null.
        val referencias = p.optJSONArray("referencias")
        return DetalleCandidatoProceso(
            candidato = base,
            perfil = perfil,
            aspiracionSalarial = p.texto("aspiracionSalarial"),
            moneda = p.texto("moneda"),
            periodicidad = p.texto("periodicidad"),
            jornada = p.texto("jornada"),
            disponibilidad = p.optJSONObject("disponibilidad")?.let { DisponibilidadCandidato(it.getString("tipo"), it.texto("fecha")) },
            referencias = referencias?.procesosObjects()?.map {
                // autoriza keeps three states: true, false, or null when the key is missing or
                // JSON null.
                ReferenciaCandidato(it.getString("referencia"), it.getString("lugarId"), it.getString("lugar"), if (it.isNull("autoriza")) null else it.getBoolean("autoriza"), it.texto("nombreJefe"), it.texto("telefonoJefe"))
        } ?: emptyList(),
            formacionRequerida = p.optJSONObject("formacionRequerida")?.let { FormacionRequeridaCandidato(it.texto("minimo"), it.texto("maximo"), it.texto("formacionesAceptables")) },
            salarioRequerido = p.optJSONObject("salarioRequerido")?.let { SalarioRequeridoCandidato(it.texto("minimo"), it.texto("maximo"), it.texto("moneda"), it.texto("periodicidad")) },
        )
    }

    /**
     * isNull is true both for a missing key and for JSONObject.NULL. Blank strings are also mapped
     * to null, so callers see null or non-blank text.
     */
    private fun JSONObject.texto(nombre: String) = if (isNull(nombre)) null else getString(nombre).takeIf(String::isNotBlank)
    private fun JSONObject.entero(nombre: String) = if (isNull(nombre)) null else getInt(nombre)
    /**
     * Optional numbers go through numeroRequerido, so any value that is present must still be
     * finite.
     */
    private fun JSONObject.numero(nombre: String) = if (isNull(nombre)) null else numeroRequerido(nombre)
    private fun JSONObject.numeroRequerido(nombre: String) = getDouble(nombre).also { require(it.isFinite()) { "process_score_invalid" } }

    /**
     * Parsing and reprinting requestId throws on a malformed UUID and sends it in the canonical
     * lowercase form.
     */
    fun entrevista(value: SolicitudEntrevista) = JSONObject()
        .put("requestId", UUID.fromString(value.requestId).toString())
        .put("expectedVersion", value.expectedVersion)
        .put("seleccionado", value.seleccionado)

    /**
     * The application id is validated and normalized the same way, and a negative version is
     * rejected.
     */
    fun confirmacionEntrevista(value: JSONObject) = ConfirmacionEntrevista(
        aplicacionId = UUID.fromString(value.getString("aplicacionId")).toString(),
        seleccionado = value.getBoolean("seleccionado"),
        version = value.getLong("version"),
    ).also { require(it.version >= 0) }

    /**
     * Absent values are written as JSONObject.NULL instead of Kotlin null, because org.json's put
     * with null removes the key. This way every key is always present for the reader in
     * recovery(JSONObject).
     */
    fun recovery(value: RecuperacionProceso) = JSONObject()
        .put("vacanteId", value.vacanteId ?: JSONObject.NULL)
        .put("diasHastaCheckpoint", value.diasHastaCheckpoint)
        .put("solicitud", value.solicitud?.let {
            // The envelope records the request type and process id next to the body, since
            // solicitud does not include procesoId. Lanzar has no process yet, so its id is null.
            JSONObject()
                .put("tipo", when (it) {
                    is SolicitudProceso.Lanzar -> "LANZAR"
                    is SolicitudProceso.Captacion -> "CAPTACION"
                    is SolicitudProceso.Ampliar -> "AMPLIAR"
                })
                .put("procesoId", when (it) {
                    is SolicitudProceso.Lanzar -> JSONObject.NULL
                    is SolicitudProceso.Captacion -> it.procesoId
                    is SolicitudProceso.Ampliar -> it.procesoId
                })
                .put("body", solicitud(it))
        } ?: JSONObject.NULL)
        .put("entrevista", value.entrevista?.let {
            // The interview body is extended with the two ids that entrevista does not write, so
            // the reader can rebuild a complete SolicitudEntrevista.
            entrevista(it)
                .put("procesoId", it.procesoId)
                .put("aplicacionId", it.aplicacionId)
        } ?: JSONObject.NULL)

    /**
     * Reads the envelope written by recovery(RecuperacionProceso). Fields come back from the body,
     * except procesoId, which comes from the envelope.
     */
    fun recovery(p: JSONObject): RecuperacionProceso {
        // Ids are checked as UUIDs and normalized to canonical form before they are stored.
        fun uuid(nodo: JSONObject, nombre: String) = UUID.fromString(nodo.getString(nombre)).toString()

        val solicitud = p.optJSONObject("solicitud")?.let { envelope ->
            val body = envelope.getJSONObject("body")
            // Only the three type names written by the serializer are accepted. Any other name
            // fails through error, which throws IllegalStateException.
            when (envelope.getString("tipo")) {
                "LANZAR" -> SolicitudProceso.Lanzar(
                    requestId = body.getString("requestId"),
                    vacanteId = body.getString("vacanteId"),
                    diasHastaCheckpoint = body.getInt("diasHastaCheckpoint"),
                )
                "CAPTACION" -> SolicitudProceso.Captacion(
                    requestId = body.getString("requestId"),
                    procesoId = envelope.getString("procesoId"),
                    expectedVersion = body.getLong("expectedVersion"),
                    aceptandoAplicaciones = body.getBoolean("aceptandoAplicaciones"),
                )
                "AMPLIAR" -> SolicitudProceso.Ampliar(
                    requestId = body.getString("requestId"),
                    procesoId = envelope.getString("procesoId"),
                    expectedVersion = body.getLong("expectedVersion"),
                )
                else -> error("process_recovery_invalid")
            }
        }
        // Unlike the process request, all three interview ids are checked as UUIDs and the
        // expected version must be non-negative.
        val entrevista = p.optJSONObject("entrevista")?.let {
            SolicitudEntrevista(
                requestId = uuid(it, "requestId"),
                procesoId = uuid(it, "procesoId"),
                aplicacionId = uuid(it, "aplicacionId"),
                expectedVersion = it.getLong("expectedVersion"),
                seleccionado = it.getBoolean("seleccionado"),
            ).also { action -> require(action.expectedVersion >= 0) }
        }
        // A recovery state may hold at most one pending action, either a process request or an
        // interview selection. Having both is rejected.
        require(solicitud == null || entrevista == null) { "process_recovery_invalid" }
        // A JSON null vacanteId is mapped back to Kotlin null, matching how the serializer writes
        // it.
        return RecuperacionProceso(
            vacanteId = if (p.isNull("vacanteId")) null else p.getString("vacanteId"),
            diasHastaCheckpoint = p.getString("diasHastaCheckpoint"),
            solicitud = solicitud,
            entrevista = entrevista,
        )
    }
}
