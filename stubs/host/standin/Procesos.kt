// Stand-in for the back end of hiring processes (api.service.example/api/h06/organizaciones/{org}/procesos),
// kept in memory: processes launched from saved vacancies (versions, the checkpoint that ends the
// application term, pausing, one 7-day extension, closing), the candidates who applied through the
// candidate portal and their applications (each ranked against the position's description as the
// vacancy confirmed it, with criteria, references and availability), and the interview selection
// of each application. The portal is played by POST /stand-in/procesos/{id}/aplicaciones, which a
// run or a test calls with the candidates it makes up; POST /stand-in/reloj moves the stand-in's
// clock forward. Interviews, results, offers and video rooms (Entrevistas.kt) build on the same
// processes, candidates and applications.
package standin

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import standin.Vacantes.Companion.ID
import standin.Vacantes.Companion.refuse

class Procesos(private val server: StandInServer) {
    /** A person who applied through the portal; [datos] is the profile last sent, one person may apply to several processes. */
    class Candidato(val id: String, val email: String, var datos: JSONObject)

    /** One application: the answers it carried ([respuestas]), its interview selection and, once booked, its interview. */
    class Aplicacion(val id: String, val procesoId: String, val candidato: Candidato, val enviada: Instant, val respuestas: JSONObject) {
        var seleccionado = false
        var versionSeleccion = 0L
        /** The interview booked from the agenda; a booked candidate can't be taken out of the selection. */
        var reserva: JSONObject? = null
        /** The interview's follow-up: its version, the recruiter's mark, reschedules with their private plan, past appointments. */
        var versionSeguimiento = 0L
        var situacion: String? = null
        var intento = 0
        var planPrivado: Entrevistas.Plan? = null
        var invitacionPendiente = false
        val historial = mutableListOf<JSONObject>()
        var entrevista: Entrevistas.Sesion? = null
        var oferta: Entrevistas.Oferta? = null
        var video: Entrevistas.Video? = null
    }

    /** A process of a vacancy; its application term ends at [checkpoint] and can be extended once by 7 days. */
    class Proceso(
        val id: String,
        val organizacionId: String,
        val vacante: Vacantes.Vacante,
        val diasHastaCheckpoint: Int,
        val inicio: Instant,
        var checkpoint: Instant,
    ) {
        var version = 0L
        var aceptando = true
        var cerrado = false
        var ampliado = false
        var candidatosPrimerPlazo = 0L
        val plazoFijo = true
        /** The interview agenda, once saved. */
        var plan: Entrevistas.Plan? = null
        val aplicaciones = linkedMapOf<String, Aplicacion>()
        /** The answer given to each requestId that changed this process, sent again when the request is repeated. */
        val confirmados = mutableMapOf<String, JSONObject>()
    }

    val todos = linkedMapOf<String, Proceso>()

    /** How many of the next changes (launch, pause, extension, close, selection) are applied but their answer lost (503). */
    var respuestasPerdidas = 0

    private fun entregar(respuesta: JSONObject): StandInServer.Answer {
        if (respuestasPerdidas > 0) {
            respuestasPerdidas--
            refuse(503, "service_unavailable")
        }
        return StandInServer.ok(respuesta)
    }
    val candidatos = linkedMapOf<String, Candidato>()

    /** The stand-in's clock; [pasarDias] and POST /stand-in/reloj move it forward so checkpoints and interview hours pass. */
    var desfase: Duration = Duration.ZERO
    fun ahora(): Instant = Instant.now().plus(desfase)
    fun pasarDias(dias: Long) = synchronized(server) { desfase = desfase.plusDays(dias) }

    fun alcanzado(p: Proceso) = !ahora().isBefore(p.checkpoint)
    fun vencido(p: Proceso) = p.plazoFijo && alcanzado(p)
    fun aceptandoAplicaciones(p: Proceso) = !p.cerrado && !vencido(p) && p.aceptando
    fun estado(p: Proceso) = when {
        p.cerrado -> "CERRADO"
        vencido(p) -> "VENCIDO"
        !p.aceptando -> "PAUSADO"
        else -> "CIRCULACION"
    }
    fun puedeAmpliar(p: Proceso) = !p.cerrado && vencido(p) && !p.ampliado

    fun abiertosDeVacante(vacanteId: String) = todos.values.filter { it.vacante.id == vacanteId && !it.cerrado }

    /** The process [id] of organization [org], or a 404. */
    fun del(org: String, id: String): Proceso = todos[id]?.takeIf { it.organizacionId == org } ?: refuse(404, "process_not_found")

    /** Launches a process for [vacanteId] under [requestId], as the launch call does. */
    fun lanzar(vacanteId: String, dias: Int = 7, requestId: String = UUID.randomUUID().toString()): Proceso = synchronized(server) {
        todos[requestId]?.let { return it }
        val vacante = server.vacantes.todas[vacanteId] ?: refuse(404, "vacante_not_found")
        if (dias !in 1..60) refuse(422, "checkpoint_days_invalid")
        if (!vacante.activa) refuse(409, "vacancy_inactive")
        if (abiertosDeVacante(vacanteId).isNotEmpty()) refuse(409, "vacancy_has_active_process")
        val inicio = ahora()
        Proceso(requestId, vacante.organizacionId, vacante, dias, inicio, inicio.plus(Duration.ofDays(dias.toLong())))
            .also { todos[it.id] = it }
    }

    /** Closes the process, as the work cycle's close call does. */
    fun cerrar(procesoId: String): Proceso = synchronized(server) {
        val p = todos[procesoId] ?: refuse(404, "process_not_found")
        if (p.cerrado) refuse(409, "process_closed")
        p.cerrado = true
        p.version++
        p
    }

    /**
     * A candidate applies to [procesoId] through the portal. [postulante]: nombre, email and, as
     * answered, telefono, fechaNacimiento, estadoCivil, nivelAcademico, titulo, ciudad, pais,
     * situacionLaboral, empleoActual {empresa, puesto, fechaIngreso}, foto {mime, base64},
     * aspiracionSalarial, experiencia {functionId: level 0..4}, respuestas {viaje|licencia|visa|
     * vehiculo|jornada|horas_extra: true, false or {cumple, texto}}, referencias [{lugar,
     * nombreJefe, telefonoJefe, autoriza}], disponibilidad {tipo, fecha}.
     */
    fun aplicar(procesoId: String, postulante: JSONObject): Aplicacion = synchronized(server) {
        val p = todos[procesoId] ?: refuse(404, "process_not_found")
        if (!aceptandoAplicaciones(p)) refuse(409, "process_not_accepting_applications")
        val nombre = postulante.optString("nombre").trim()
        val email = postulante.optString("email").trim().lowercase()
        if (nombre.isEmpty() || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) refuse(422, "applicant_invalid")
        if (p.aplicaciones.values.any { it.candidato.email == email }) refuse(409, "application_duplicate")
        val candidato = candidatos.getOrPut(email) { Candidato(UUID.randomUUID().toString(), email, postulante) }
        candidato.datos = postulante
        val aplicacion = Aplicacion(UUID.randomUUID().toString(), p.id, candidato, ahora(), postulante)
        p.aplicaciones[aplicacion.id] = aplicacion
        // The organization's managers hear of it in their notices.
        server.organizaciones.todas[p.organizacionId]?.miembros?.filterValues { it != "OBSERVADOR" }?.keys?.forEach { subject ->
            server.avisos.publicar(subject, "APLICACION_RECIBIDA", "Nueva aplicación",
                "$nombre aplicó a ${p.vacante.nombrePuesto}.", listOf(Avisos.Destino(p.id, "RECLUTADOR", p.organizacionId)))
        }
        aplicacion
    }

    private fun fecha(i: Instant) = i.atZone(ZoneOffset.UTC).toLocalDate()

    fun resumen(p: Proceso): JSONObject = JSONObject()
        .put("procesoId", p.id).put("organizacionId", p.organizacionId).put("vacanteId", p.vacante.id)
        .put("nombrePuesto", p.vacante.nombrePuesto).put("estado", estado(p)).put("version", p.version)
        .put("aceptandoAplicaciones", aceptandoAplicaciones(p))
        .put("fechaInicio", fecha(p.inicio).toString()).put("fechaCheckpoint", fecha(p.checkpoint).toString())
        .put("diasHastaCheckpoint", p.diasHastaCheckpoint)
        .put("diasRestantesCheckpoint", maxOf(0L, ChronoUnit.DAYS.between(fecha(ahora()), fecha(p.checkpoint))))
        .put("checkpointAlcanzado", alcanzado(p)).put("totalCandidatos", p.aplicaciones.size)
        .put("plazas", p.vacante.plazas).put("nodos", JSONArray(p.vacante.nodos.map { server.vacantes.nodoJson(p.organizacionId, it) }))
        .put("enlaceAplicacion", "https://api.candidatos.example/aplicar/${p.id}")
        .put("plazoFijo", p.plazoFijo).put("puedeAmpliar", puedeAmpliar(p)).put("ampliado", p.ampliado)
        .put("candidatosPrimerPlazo", if (p.ampliado) p.candidatosPrimerPlazo else p.aplicaciones.size.toLong())

    /** The position's level of a requirement (NivelRequisito name), or null when the criterion does not apply. */
    fun requisito(descripcion: JSONObject, clave: String): String? {
        val condiciones = descripcion.optJSONObject("condiciones") ?: JSONObject()
        val nivel = when (clave) {
            "viaje" -> condiciones.optJSONObject("viajes")?.optString("nivel")
            "licencia", "visa", "vehiculo" -> condiciones.optJSONObject(clave)?.optString("nivel")
            "jornada" -> "INDISPENSABLE".takeIf { (descripcion.optJSONArray("jornada")?.length() ?: 0) > 0 }
            else -> "DESEABLE".takeIf { descripcion.optString("horasExtra", "NO_REQUERIDO") !in setOf("NO_REQUERIDO", "null", "") }
        }
        return nivel?.takeIf { it in setOf("DESEABLE", "INDISPENSABLE") }
    }

    /** The application compared with the position: experience per function, score, criteria, references, availability. */
    fun candidatoJson(a: Aplicacion): JSONObject {
        val p = todos.getValue(a.procesoId)
        val descripcion = p.vacante.descripcion
        val experiencia = a.respuestas.optJSONObject("experiencia") ?: JSONObject()
        val funciones = descripcion.getJSONArray("funciones").let { f -> (0 until f.length()).map(f::getJSONObject) }
            .filter { !it.isNull("nivel") }
        val comparacion = funciones.map { f ->
            val requerido = f.getInt("nivel")
            val declarado = experiencia.optInt(f.getString("id"), 0).coerceIn(0, 4)
            JSONObject().put("referencia", f.getString("id")).put("texto", f.optString("texto")).put("requerido", requerido)
                .put("declarado", declarado)
                .put("situacion", when { declarado < requerido -> "POR_DEBAJO"; declarado > requerido -> "POR_ENCIMA"; else -> "EN_NIVEL" })
                .put("puntos", minOf(declarado, requerido).toDouble()).put("sobrecalificacion", maxOf(0, declarado - requerido))
        }
        val obtenida = comparacion.sumOf { it.getDouble("puntos") }
        val maxima = comparacion.sumOf { it.getInt("requerido") }.toDouble()
        val respuestas = a.respuestas.optJSONObject("respuestas") ?: JSONObject()
        val criterios = JSONObject()
        for (clave in listOf("viaje", "licencia", "visa", "vehiculo", "jornada", "horas_extra")) {
            val nivel = requisito(descripcion, clave)
            val respuesta = respuestas.opt(clave)
            val cumple = (respuesta as? JSONObject)?.optBoolean("cumple") ?: respuesta as? Boolean
            criterios.put(clave, JSONObject()
                .put("estado", when { nivel == null -> "NO_APLICA"; cumple == null -> "SIN_RESPUESTA"; cumple -> "CUMPLE"; else -> "NO_CUMPLE" })
                .put("indispensable", nivel == "INDISPENSABLE")
                .put("texto", (respuesta as? JSONObject)?.optString("texto") ?: when (cumple) { true -> "Sí"; false -> "No"; null -> "" }))
        }
        val salario = descripcion.optJSONObject("salario") ?: JSONObject()
        return JSONObject().put("aplicacionId", a.id).put("nombre", a.candidato.datos.getString("nombre"))
            .put("email", a.candidato.email).put("fechaEnvio", a.enviada.toString())
            .put("comparacion", JSONArray(comparacion))
            .put("indiceIdoneidad", if (maxima > 0) Math.round(obtenida / maxima * 1000) / 10.0 else 100.0)
            .put("sobrecalificacion", comparacion.sumOf { it.getInt("sobrecalificacion") })
            .put("puntuacion", JSONObject().put("obtenida", obtenida).put("minima", 0.0).put("maxima", maxima)
                .put("absoluta", comparacion.sumOf { it.getInt("declarado") }.toDouble()).put("maximaAbsoluta", 4.0 * comparacion.size)
                .put("version", "1"))
            .put("ciudad", a.respuestas.opt("ciudad") ?: JSONObject.NULL).put("estado", "APLICACION_COMPLETADA")
            .put("aspiracionSalarial", a.respuestas.opt("aspiracionSalarial") ?: JSONObject.NULL)
            .put("salarioMinimo", salario.opt("minimo") ?: JSONObject.NULL).put("salarioMaximo", salario.opt("maximo") ?: JSONObject.NULL)
            .put("moneda", salario.opt("moneda") ?: JSONObject.NULL).put("periodicidad", salario.opt("periodicidad") ?: JSONObject.NULL)
            .put("descripcionSimplificada", false).put("criterios", criterios)
            .put("seleccionEntrevista", JSONObject().put("seleccionado", a.seleccionado).put("version", a.versionSeleccion))
            .apply { autorizacion(a)?.let { put("autorizacionReferencias", it) } }
            .put("disponibilidadInicio", disponibilidad(a))
    }

    private fun referencias(a: Aplicacion) = a.respuestas.optJSONArray("referencias")?.let { r -> (0 until r.length()).map(r::getJSONObject) }

    private fun autorizacion(a: Aplicacion): JSONObject? {
        val referencias = referencias(a) ?: return null
        val si = referencias.count { !it.isNull("autoriza") && it.getBoolean("autoriza") }
        val no = referencias.count { !it.isNull("autoriza") && !it.getBoolean("autoriza") }
        val sinRespuesta = referencias.size - si - no
        return JSONObject().put("total", referencias.size).put("autorizadas", si).put("noAutorizadas", no).put("sinRespuesta", sinRespuesta)
            .put("estado", when {
                referencias.isEmpty() -> "SIN_REFERENCIAS"
                sinRespuesta > 0 -> "SIN_RESPUESTA"
                no == 0 -> "TODAS"
                si == 0 -> "NINGUNA"
                else -> "PARCIAL"
            })
    }

    private fun disponibilidad(a: Aplicacion): JSONObject {
        val d = a.respuestas.optJSONObject("disponibilidad") ?: return JSONObject().put("estado", "SIN_RESPUESTA")
        val tipo = d.getString("tipo")
        val dias = d.optString("fecha").takeIf { tipo == "OTRO" && it.isNotBlank() }
            ?.let { ChronoUnit.DAYS.between(fecha(a.enviada), LocalDate.parse(it)) }
        return JSONObject().put("tipo", tipo).put("fecha", d.opt("fecha") ?: JSONObject.NULL)
            .put("diasDesdeAplicacion", dias ?: JSONObject.NULL)
            .put("estado", when (tipo) {
                "INMEDIATA" -> "INMEDIATA"
                "UNA_SEMANA" -> "HASTA_UNA_SEMANA"
                "OTRO" -> when { dias == null -> "SIN_RESPUESTA"; dias <= 0 -> "INMEDIATA"; dias <= 7 -> "HASTA_UNA_SEMANA"; else -> "MAS_DE_UNA_SEMANA" }
                else -> "MAS_DE_UNA_SEMANA"
            })
    }

    /** The candidate's profile for one application, with what the position asks for alongside. */
    fun perfilJson(a: Aplicacion): JSONObject {
        val datos = a.candidato.datos
        val descripcion = todos.getValue(a.procesoId).vacante.descripcion
        fun campo(k: String) = datos.opt(k) ?: JSONObject.NULL
        val salario = descripcion.optJSONObject("salario") ?: JSONObject()
        val formacion = descripcion.optJSONObject("formacion") ?: JSONObject()
        return JSONObject().put("candidato", candidatoJson(a))
            .put("perfil", JSONObject().put("nombreCompleto", datos.getString("nombre")).put("fechaNacimiento", campo("fechaNacimiento"))
                .put("estadoCivil", campo("estadoCivil")).put("telefonoMovil", campo("telefono"))
                .put("nivelAcademico", campo("nivelAcademico")).put("titulo", campo("titulo"))
                .put("residencia", JSONObject().put("ciudad", campo("ciudad")).put("pais", campo("pais")))
                .put("foto", campo("foto")).put("situacionLaboral", campo("situacionLaboral")).put("empleoActual", campo("empleoActual")))
            .put("aspiracionSalarial", a.respuestas.opt("aspiracionSalarial") ?: JSONObject.NULL)
            .put("moneda", salario.opt("moneda") ?: JSONObject.NULL).put("periodicidad", salario.opt("periodicidad") ?: JSONObject.NULL)
            .put("jornada", a.respuestas.opt("jornadaPreferida") ?: JSONObject.NULL)
            .put("disponibilidad", a.respuestas.optJSONObject("disponibilidad") ?: JSONObject.NULL)
            .put("referencias", JSONArray(referencias(a).orEmpty().mapIndexed { i, r ->
                JSONObject().put("referencia", "Referencia ${i + 1}").put("lugarId", "${a.id}-${i + 1}").put("lugar", r.getString("lugar"))
                    .put("autoriza", r.opt("autoriza") ?: JSONObject.NULL).put("nombreJefe", r.opt("nombreJefe") ?: JSONObject.NULL)
                    .put("telefonoJefe", r.opt("telefonoJefe") ?: JSONObject.NULL)
            }))
            .put("formacionRequerida", JSONObject().put("minimo", formacion.opt("minimo") ?: JSONObject.NULL)
                .put("maximo", formacion.opt("maximo") ?: JSONObject.NULL).put("formacionesAceptables", formacion.optString("formacionesAceptables")))
            .put("salarioRequerido", JSONObject().put("minimo", salario.opt("minimo") ?: JSONObject.NULL)
                .put("maximo", salario.opt("maximo") ?: JSONObject.NULL).put("moneda", salario.opt("moneda") ?: JSONObject.NULL)
                .put("periodicidad", salario.opt("periodicidad") ?: JSONObject.NULL))
    }

    /** Ranked best first: suitability index, then the earliest application. */
    fun ranking(p: Proceso) = p.aplicaciones.values.map(::candidatoJson)
        .sortedWith(compareByDescending<JSONObject> { it.getDouble("indiceIdoneidad") }.thenBy { it.getString("fechaEnvio") })

    private fun rol(call: StandInServer.Call, org: String, gestiona: Boolean = false): String =
        server.organizaciones.rol(call.subject(), org).also {
            if (gestiona && it == "OBSERVADOR") refuse(403, "organization_permission_denied")
        }

    /**
     * Runs a change of [p] asked under the body's requestId once: a repeated request gets the
     * answer the first one got. A stale expectedVersion is refused.
     */
    private fun cambiar(p: Proceso, body: JSONObject, cambio: () -> Unit): JSONObject {
        val requestId = UUID.fromString(body.getString("requestId")).toString()
        p.confirmados[requestId]?.let { return it }
        if (body.getLong("expectedVersion") != p.version) refuse(409, "version_conflict")
        cambio()
        p.version++
        return resumen(p).also { p.confirmados[requestId] = it }
    }

    private fun aplicacion(p: Proceso, id: String) = p.aplicaciones[id] ?: refuse(404, "application_not_found")

    init {
        val base = "/api/h06/organizaciones/([^/]+)/procesos"
        server.route("GET", base) { call ->
            rol(call, call.groups[0])
            StandInServer.ok(JSONArray(todos.values.filter { it.organizacionId == call.groups[0] }.reversed().map(::resumen)))
        }
        // The vacancies a process can be launched from: active, with no open process.
        server.route("GET", "$base/vacantes") { call ->
            val org = call.groups[0]
            rol(call, org)
            StandInServer.ok(JSONArray(server.vacantes.de(org).filter { it.activa && abiertosDeVacante(it.id).isEmpty() }
                .map(server.vacantes::resumen)))
        }
        server.route("GET", "$base/vacantes/($ID)") { call ->
            rol(call, call.groups[0])
            StandInServer.ok(server.vacantes.guardada(server.vacantes.del(call.groups[0], call.groups[1])))
        }
        server.route("POST", base) { call ->
            val org = call.groups[0]
            rol(call, org, gestiona = true)
            val body = call.json()
            val requestId = UUID.fromString(body.getString("requestId")).toString()
            todos[requestId]?.takeIf { it.organizacionId != org }?.let { refuse(409, "request_id_conflict") }
            server.vacantes.del(org, body.getString("vacanteId"))
            entregar(resumen(lanzar(body.getString("vacanteId"), body.getInt("diasHastaCheckpoint"), requestId)))
        }
        // Pauses or resumes applications; a closed or expired process takes neither.
        server.route("POST", "$base/($ID)/captacion") { call ->
            val (org, id) = call.groups
            rol(call, org, gestiona = true)
            val p = del(org, id)
            val body = call.json()
            entregar(cambiar(p, body) {
                if (p.cerrado || vencido(p)) refuse(409, "process_closed")
                p.aceptando = body.getBoolean("aceptandoAplicaciones")
            })
        }
        // Extends an expired term by 7 days from now, once.
        server.route("POST", "$base/($ID)/ampliacion") { call ->
            val (org, id) = call.groups
            rol(call, org, gestiona = true)
            val p = del(org, id)
            entregar(cambiar(p, call.json()) {
                if (!puedeAmpliar(p)) refuse(409, if (p.cerrado) "process_closed" else "process_extension_unavailable")
                p.candidatosPrimerPlazo = p.aplicaciones.size.toLong()
                p.ampliado = true
                p.aceptando = true
                p.checkpoint = ahora().plus(Duration.ofDays(7))
            })
        }
        // The work cycle closes a process: no more applications, candidates kept.
        server.route("POST", "$base/($ID)/cierre") { call ->
            val (org, id) = call.groups
            rol(call, org, gestiona = true)
            val p = del(org, id)
            entregar(cambiar(p, call.json()) {
                if (p.cerrado) refuse(409, "process_closed")
                p.cerrado = true
            })
        }
        server.route("GET", "$base/($ID)/candidatos") { call ->
            val (org, id) = call.groups
            rol(call, org)
            val p = del(org, id)
            StandInServer.ok(JSONObject().put("procesoId", p.id).put("totalCandidatos", p.aplicaciones.size)
                .put("candidatos", JSONArray(ranking(p))))
        }
        server.route("GET", "$base/($ID)/candidatos/($ID)") { call ->
            val (org, id, aplicacionId) = call.groups
            rol(call, org)
            StandInServer.ok(perfilJson(aplicacion(del(org, id), aplicacionId)))
        }
        // Selects a candidate for interview or takes them out; a booked interview keeps them in.
        server.route("POST", "$base/($ID)/candidatos/($ID)/entrevista") { call ->
            val (org, id, aplicacionId) = call.groups
            rol(call, org, gestiona = true)
            val p = del(org, id)
            val a = aplicacion(p, aplicacionId)
            val body = call.json()
            val requestId = UUID.fromString(body.getString("requestId")).toString()
            p.confirmados[requestId]?.let { return@route StandInServer.ok(it) }
            if (body.getLong("expectedVersion") != a.versionSeleccion) refuse(409, "version_conflict")
            if (p.cerrado) refuse(409, "process_closed")
            val seleccionado = body.getBoolean("seleccionado")
            if (!seleccionado && a.reserva != null) refuse(409, "interview_reservation_exists")
            a.seleccionado = seleccionado
            a.versionSeleccion++
            entregar(JSONObject().put("aplicacionId", a.id).put("seleccionado", a.seleccionado)
                .put("version", a.versionSeleccion).also { p.confirmados[requestId] = it })
        }
        // The candidate portal: anyone with the link applies.
        server.route("POST", "/stand-in/procesos/($ID)/aplicaciones") { call ->
            val a = aplicar(call.groups[0], call.json())
            StandInServer.json(201, JSONObject().put("aplicacionId", a.id).put("candidatoId", a.candidato.id))
        }
        // Moves the clock forward by {"dias", "horas"} for every module that reads ahora().
        server.route("POST", "/stand-in/reloj") { call ->
            val body = call.json()
            val paso = Duration.ofDays(body.optLong("dias")).plusHours(body.optLong("horas"))
            if (paso.isNegative) refuse(422, "clock_backwards")
            desfase = desfase.plus(paso)
            StandInServer.ok(JSONObject().put("ahora", ahora().toString()))
        }
    }
}
