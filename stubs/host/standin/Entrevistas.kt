// Stand-in for the interview side of the hiring processes back end
// (api.service.example/api/h06/organizaciones/{org}/procesos/{p}/...), kept in memory on the
// processes' applications: the interview agenda of a process (versioned plan, slots generated in
// the vacancy's time zone), the candidates' bookings (played by POST
// /stand-in/procesos/{p}/candidatos/{a}/reserva, as the candidate portal books), the follow-up of
// each interview (no-show, reschedule with a private plan, invitation sent), the structured
// interview built from the application and the position, its results, the contract offer (data,
// wording review, acceptance, PDF documents written from the offer's data) and the video rooms of
// VideoHttp (host paths under .../candidatos/{a}/video, guest paths under
// /api/entrevistas-video).
package standin

import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import standin.Procesos.Aplicacion
import standin.Procesos.Proceso
import standin.Vacantes.Companion.ID
import standin.Vacantes.Companion.refuse

class Entrevistas(private val server: StandInServer) {
    class Slot(val id: String, val inicio: Instant, val fin: Instant, var estado: String = "LIBRE")

    /** A plan of interviews: the draft as saved (flat fields, as the app sends it) and the slots it generated. */
    class Plan(val version: Long, val borrador: JSONObject, val slots: List<Slot>) {
        val zona: String get() = borrador.getString("zonaHoraria")
    }

    /** The structured interview of one application: the answers checked, the ratings and notes. */
    class Sesion(val reserva: JSONObject) {
        var version = 0L
        var estado = "BORRADOR"
        var pasoActual = "BIENVENIDA"
        val verificaciones = linkedMapOf<String, JSONObject>()
        val evaluaciones = linkedMapOf<String, JSONObject>()
        var observaciones = ""
        var actitud: String? = null
        val referencias = linkedMapOf<String, JSONObject>()
        var actualizado: Instant? = null
    }

    class Documento(val id: String, val tipo: String, val pdf: ByteArray)

    /** The offer of one application: its data, the review of its wording and the documents generated. */
    class Oferta(var datos: JSONObject) {
        var version = 0L
        var aceptacion = false
        var revision: JSONObject? = null
        val documentos = linkedMapOf<String, Documento>()
    }

    class Intento(val id: String, val secreto: String, val solicitado: Instant) {
        var estado = "EN_ESPERA"
        var actividad = solicitado
    }

    /** The video room of one booked interview, reached by the candidate through [invitacion]. */
    class Video(val id: String, val reservaId: String, val slotId: String, val invitacion: String) {
        var estado = "PREPARADA"
        var sala: String? = null
        val intentos = linkedMapOf<String, Intento>()
    }

    private val procesos get() = server.procesos
    private fun ahora() = server.procesos.ahora()
    private val random = SecureRandom()

    /** The answer given to each requestId, sent again when the request is repeated. */
    private val confirmados = mutableMapOf<String, JSONObject>()

    private fun aplicacion(id: String): Aplicacion =
        procesos.todos.values.firstNotNullOfOrNull { it.aplicaciones[id] } ?: refuse(404, "application_not_found")

    private fun gestores(p: Proceso) =
        server.organizaciones[p.organizacionId].miembros.filterValues { it != "OBSERVADOR" }.keys

    // ---- Agenda ----

    /** The vacancy's IANA time zone, from the country of its location (its own, else its destination's). */
    fun zonaVacante(v: Vacantes.Vacante): String? {
        val ubicacion = ubicacion(v) ?: return null
        val pais = ubicacion.optString("ciudadId").substringBefore('-').takeIf { Regex("[A-Z]{2}").matches(it) }
            ?: Locale.getISOCountries().firstOrNull {
                it.equals(ubicacion.optString("pais"), true) ||
                    Locale("", it).getDisplayCountry(Locale("es")).equals(ubicacion.optString("pais"), true)
            }
        return ZONAS[pais]
    }

    private fun ubicacion(v: Vacantes.Vacante): JSONObject? = v.solicitud.optJSONObject("ubicacionNodo")
        ?: v.nodos.firstNotNullOfOrNull { server.vacantes.nodoJson(v.organizacionId, it).optJSONObject("ubicacion") }

    /** A plan with bookings keeps the zone it was made in; otherwise the vacancy's zone applies. */
    private fun heredada(p: Proceso) = p.plan?.takeIf { plan -> plan.slots.any { it.estado == "RESERVADO" } && plan.zona != zonaVacante(p.vacante) }

    fun zonaAgenda(p: Proceso): String? = heredada(p)?.zona ?: zonaVacante(p.vacante)

    fun planJson(plan: Plan): JSONObject = JSONObject(plan.borrador.toString()).put("version", plan.version)
        .put("slots", JSONArray(plan.slots.map {
            JSONObject().put("slotId", it.id).put("inicio", it.inicio.toString()).put("fin", it.fin.toString()).put("estado", it.estado)
        }))

    /** The candidate's phone as WhatsApp takes it (international digits), or null. */
    private fun telefono(texto: String) = texto.replace(Regex("[\\s().-]"), "").takeIf { Regex("\\+?[0-9]{8,15}").matches(it) }

    private fun enlaceReserva(a: Aplicacion) =
        "https://app.empleos.example/candidatos/index.html?vista=entrevistas&proceso=${a.procesoId}&aplicacion=${a.id}"

    fun agendaJson(p: Proceso): JSONObject {
        val zonaVacante = zonaVacante(p.vacante)
        val seleccionados = p.aplicaciones.values.filter { it.seleccionado }
        return JSONObject().put("procesoId", p.id).put("nombrePuesto", p.vacante.nombrePuesto)
            .put("nombreOrganizacion", server.organizaciones[p.organizacionId].nombre).put("heroImage", JSONObject.NULL)
            .put("totalPreseleccionados", seleccionados.size).put("plan", p.plan?.let(::planJson) ?: JSONObject.NULL)
            .put("preseleccionados", JSONArray(seleccionados.map { a ->
                JSONObject().put("candidato", procesos.candidatoJson(a))
                    .put("telefonoWhatsApp", telefono(a.candidato.datos.optString("telefono")) ?: JSONObject.NULL)
                    .put("enlaceReserva", enlaceReserva(a)).put("reserva", a.reserva ?: JSONObject.NULL)
            }))
            .put("zonaHoraria", zonaAgenda(p) ?: JSONObject.NULL).put("zonaHorariaVacante", zonaVacante ?: JSONObject.NULL)
            .put("zonaHeredada", heredada(p) != null)
    }

    private fun rangos(b: JSONObject) = b.getJSONArray("rangos").let { r ->
        (0 until r.length()).map { r.getJSONObject(it).let { o -> Triple(o.getString("fecha"), o.getString("inicio"), o.getString("fin")) } }
    }

    /**
     * The plan a draft asks for in [zona]: checked as the app checks it, each range split into
     * interviews of its duration, keeping the slots of [previo] at the same times (and their
     * bookings). At least [minimo] interviews must fit; a plan with bookings keeps its settings.
     */
    private fun planDe(body: JSONObject, zona: String, previo: Plan?, version: Long, minimo: Int): Plan {
        val duracion = body.getInt("duracionMinutos")
        val modalidad = body.getString("modalidad")
        val plataforma = body.getString("plataformaVideo")
        val direccion = body.getString("direccion").trim()
        val enlace = body.getString("enlaceReunion").trim()
        if (duracion !in setOf(20, 30, 45, 60)) refuse(422, "interview_duration_invalid")
        if (modalidad !in setOf("PRESENCIAL", "EN_LINEA") || plataforma !in setOf("DAILY", "EXTERNA") ||
            (modalidad == "PRESENCIAL" && plataforma != "EXTERNA")
        ) refuse(422, "interview_modality_invalid")
        if (modalidad == "PRESENCIAL" && direccion.length < 5) refuse(422, "interview_address_invalid")
        if (modalidad == "EN_LINEA" && plataforma == "EXTERNA" &&
            !runCatching { URI(enlace).let { it.scheme == "https" && !it.host.isNullOrBlank() } }.getOrDefault(false)
        ) refuse(422, "interview_link_invalid")
        val borrador = JSONObject().put("zonaHoraria", zona).put("duracionMinutos", duracion).put("modalidad", modalidad)
            .put("direccion", if (modalidad == "PRESENCIAL") direccion else "")
            .put("enlaceReunion", if (modalidad == "EN_LINEA" && plataforma == "EXTERNA") enlace else "")
            .put("plataformaVideo", plataforma)
        val pedidos = rangos(body)
        if (pedidos.size !in 1..60) refuse(422, "interview_ranges_invalid")
        val reservados = previo?.slots.orEmpty().filter { it.estado == "RESERVADO" }
        if (previo != null && reservados.isNotEmpty() &&
            listOf("zonaHoraria", "duracionMinutos", "modalidad", "direccion", "plataformaVideo")
                .any { previo.borrador.get(it).toString() != borrador.get(it).toString() }
        ) refuse(409, "interview_reserved_plan_immutable")
        val zone = ZoneId.of(zona)
        val ahora = ahora()
        val intervalos = mutableListOf<Pair<Instant, Instant>>()
        val slots = mutableListOf<Slot>()
        for ((fecha, inicio, fin) in pedidos) {
            val desdeLocal = LocalDate.parse(fecha).atTime(LocalTime.parse(inicio))
            val hastaLocal = LocalDate.parse(fecha).atTime(LocalTime.parse(fin))
            if (!hastaLocal.isAfter(desdeLocal)) refuse(422, "interview_range_invalid")
            val offsets = listOf(desdeLocal, hastaLocal).map { zone.rules.getValidOffsets(it) }
            if (offsets.any { it.size != 1 }) refuse(422, "interview_time_ambiguous")
            val desde = desdeLocal.toInstant(offsets[0].single())
            val hasta = hastaLocal.toInstant(offsets[1].single())
            if (zone.rules.nextTransition(desde.minusNanos(1))?.instant?.isBefore(hasta) == true) refuse(422, "interview_time_ambiguous")
            val conservado = previo != null && previo.zona == zona && previo.borrador.getInt("duracionMinutos") == duracion &&
                Triple(fecha, inicio, fin) in rangos(previo.borrador)
            if (!conservado && !desde.isAfter(ahora)) refuse(422, "interview_range_past")
            if (hasta.isAfter(ahora.plus(Duration.ofDays(365)))) refuse(422, "interview_range_too_far")
            if (intervalos.any { desde < it.second && hasta > it.first }) refuse(422, "interview_ranges_overlap")
            intervalos += desde to hasta
            var desdeSlot = desde
            while (!desdeSlot.plusSeconds(duracion * 60L).isAfter(hasta)) {
                val hastaSlot = desdeSlot.plusSeconds(duracion * 60L)
                slots += previo?.slots?.firstOrNull { it.inicio == desdeSlot && it.fin == hastaSlot } ?: Slot(UUID.randomUUID().toString(), desdeSlot, hastaSlot)
                desdeSlot = hastaSlot
            }
        }
        if (slots.size > 1000) refuse(422, "interview_slots_too_many")
        if (reservados.any { it !in slots }) refuse(409, "interview_reserved_slot_removed")
        if (slots.count { it.inicio.isAfter(ahora) || it.estado == "RESERVADO" } < minimo) refuse(422, "interview_capacity_insufficient")
        borrador.put("rangos", JSONArray(pedidos.map { (f, i, t) -> JSONObject().put("fecha", f).put("inicio", i).put("fin", t) }))
        return Plan(version, borrador, slots)
    }

    /** Saves the agenda of [procesoId] from a draft (flat fields and expectedVersion), as the agenda call does. */
    fun programar(procesoId: String, body: JSONObject): Plan = synchronized(server) {
        val p = procesos.todos[procesoId] ?: refuse(404, "process_not_found")
        if (p.cerrado) refuse(409, "process_closed")
        if (body.getLong("expectedVersion") != (p.plan?.version ?: 0L)) refuse(409, "interview_plan_version_conflict")
        val zona = zonaAgenda(p) ?: refuse(422, "interview_vacancy_timezone_unavailable")
        if (body.getString("zonaHoraria") != zona) refuse(409, "interview_timezone_fixed")
        planDe(body, zona, p.plan, (p.plan?.version ?: 0L) + 1, p.aplicaciones.values.count { it.seleccionado }).also { p.plan = it }
    }

    private fun planDeReserva(p: Proceso, a: Aplicacion): Plan? {
        val slotId = a.reserva?.getString("slotId") ?: return null
        return listOfNotNull(a.planPrivado, p.plan).firstOrNull { plan -> plan.slots.any { it.id == slotId } }
    }

    /**
     * The candidate of [aplicacionId] books an interview as the candidate portal does: [slotId], else
     * the first free one of their private plan or the process's plan. The managers hear of it.
     */
    fun reservar(aplicacionId: String, slotId: String? = null): JSONObject = synchronized(server) {
        val a = aplicacion(aplicacionId)
        val p = procesos.todos.getValue(a.procesoId)
        if (!a.seleccionado) refuse(409, "interview_not_selected")
        if (a.reserva != null) refuse(409, "interview_already_booked")
        val plan = a.planPrivado ?: p.plan ?: refuse(409, "interview_plan_missing")
        val slot = plan.slots.firstOrNull { (slotId == null || it.id == slotId) && it.estado == "LIBRE" && it.inicio.isAfter(ahora()) }
            ?: refuse(409, "interview_slot_unavailable")
        slot.estado = "RESERVADO"
        val reserva = JSONObject().put("reservaId", UUID.randomUUID().toString()).put("slotId", slot.id)
            .put("inicio", slot.inicio.toString()).put("fin", slot.fin.toString()).put("fechaReserva", ahora().toString())
        a.reserva = reserva
        a.situacion = null
        a.versionSeguimiento++
        val cuando = slot.inicio.atZone(ZoneId.of(plan.zona)).format(DateTimeFormatter.ofPattern("d/MM/yyyy HH:mm"))
        gestores(p).forEach { subject ->
            server.avisos.publicar(subject, "ENTREVISTA_RESERVADA", "Entrevista reservada",
                "${a.candidato.datos.getString("nombre")} reservó su entrevista de ${p.vacante.nombrePuesto} para el $cuando (${plan.zona}).",
                listOf(Avisos.Destino(p.id, "RECLUTADOR", p.organizacionId, vista = "entrevistas")))
        }
        reserva
    }

    // ---- Follow-up ----

    /** Where the candidate's interview stands, from its booking, the recruiter's marks and the interview. */
    fun situacion(a: Aplicacion): String {
        val reserva = a.reserva
        return when {
            a.entrevista?.estado == "FINALIZADA" -> "FINALIZADA"
            reserva == null && a.situacion == "REAGENDADO" &&
                a.planPrivado?.slots?.none { it.estado == "LIBRE" && it.inicio.isAfter(ahora()) } == true -> "NO_ATENDIO"
            reserva == null -> a.situacion ?: "CITA_PENDIENTE"
            (a.entrevista?.version ?: 0L) == 0L && !Instant.parse(reserva.getString("fin")).isAfter(ahora()) -> "NO_LOGRADO"
            else -> "CITA_CONFIRMADA"
        }
    }

    private fun seguido(a: Aplicacion) = a.seleccionado || a.reserva != null || a.historial.isNotEmpty() || a.entrevista != null

    fun seguimientoJson(p: Proceso, a: Aplicacion): JSONObject {
        val estado = situacion(a)
        return JSONObject().put("aplicacionId", a.id).put("version", a.versionSeguimiento).put("estado", estado)
            .put("etapa", when {
                estado == "FINALIZADA" -> "RESULTADOS"
                a.reserva != null || a.situacion != null || a.historial.isNotEmpty() -> "CITAS_CONFIRMADAS"
                else -> "PRESELECCIONADOS"
            })
            .put("reserva", a.reserva ?: JSONObject.NULL).put("intento", a.intento)
            .put("planPrivado", a.planPrivado?.let(::planJson) ?: JSONObject.NULL).put("invitacionPendiente", a.invitacionPendiente)
            .put("resultado", a.entrevista?.let { resultado(p, a) } ?: JSONObject.NULL)
            .put("actitud", a.entrevista?.actitud ?: JSONObject.NULL).put("historial", JSONArray(a.historial))
    }

    /** The booking leaves for the history: its slot is free again. */
    private fun liberar(p: Proceso, a: Aplicacion, estado: String) {
        val reserva = a.reserva ?: return
        planDeReserva(p, a)?.slots?.firstOrNull { it.id == reserva.getString("slotId") }?.estado = "LIBRE"
        a.historial += JSONObject().put("reserva", reserva).put("estado", estado)
        a.reserva = null
    }

    private fun seguimiento(p: Proceso, a: Aplicacion, accion: String, body: JSONObject) {
        val estado = situacion(a)
        when (accion) {
            "no-presentado" -> {
                if (estado != "NO_LOGRADO") refuse(409, "interview_followup_state_invalid")
                liberar(p, a, "NO_SE_PRESENTO")
                a.situacion = "NO_SE_PRESENTO"
            }
            "reagendar" -> {
                if (estado !in setOf("NO_LOGRADO", "NO_SE_PRESENTO", "NO_ATENDIO", "REAGENDADO")) refuse(409, "interview_followup_state_invalid")
                val zona = zonaAgenda(p) ?: refuse(422, "interview_vacancy_timezone_unavailable")
                if (body.getString("zonaHoraria") != zona) refuse(409, "interview_timezone_fixed")
                val plan = planDe(body, zona, null, a.intento + 1L, 1)
                liberar(p, a, estado)
                a.planPrivado = plan
                a.intento++
                a.situacion = "REAGENDADO"
                a.invitacionPendiente = true
            }
            else -> {
                if (!a.invitacionPendiente || !body.optBoolean("enviado")) refuse(409, "interview_followup_state_invalid")
                a.invitacionPendiente = false
            }
        }
        a.versionSeguimiento++
    }

    // ---- Structured interview ----

    /** An answer of the application the interview checks, with the editor that rectifies it. */
    private class Dato(val campo: String, val etiqueta: String, val tipo: String, val original: Any, val opciones: List<Pair<Any, String>> = emptyList())

    private fun datos(p: Proceso, a: Aplicacion): List<Dato> {
        val r = a.respuestas
        fun texto(k: String) = r.optString(k).takeIf { !r.isNull(k) && it.isNotBlank() }
        val moneda = p.vacante.descripcion.optJSONObject("salario")?.optString("moneda").orEmpty()
        val lista = mutableListOf(Dato("NOMBRE", "Nombre completo", "TEXTO", r.getString("nombre")))
        texto("telefono")?.let { lista += Dato("TELEFONO", "Teléfono móvil", "TEXTO", it) }
        texto("fechaNacimiento")?.let { lista += Dato("FECHA_NACIMIENTO", "Fecha de nacimiento", "FECHA", it) }
        texto("ciudad")?.let { lista += Dato("CIUDAD", "Ciudad de residencia", "TEXTO", it) }
        texto("aspiracionSalarial")?.let { lista += Dato("ASPIRACION_SALARIAL", "Aspiración salarial ($moneda)".replace(" ()", ""), "MONTO", it) }
        r.optJSONObject("disponibilidad")?.let {
            lista += Dato("DISPONIBILIDAD", "Disponibilidad para iniciar", "DISPONIBILIDAD",
                JSONObject().put("tipo", it.getString("tipo")).put("fecha", it.opt("fecha") ?: JSONObject.NULL), DISPONIBILIDADES.toList())
        }
        val respuestas = r.optJSONObject("respuestas") ?: JSONObject()
        CRITERIOS.forEach { (clave, etiqueta) ->
            val respuesta = respuestas.opt(clave)
            val cumple = (respuesta as? JSONObject)?.optBoolean("cumple") ?: respuesta as? Boolean
            if (cumple != null && procesos.requisito(p.vacante.descripcion, clave) != null) {
                lista += Dato("CRITERIO_${clave.uppercase()}", etiqueta, "SI_NO", cumple, listOf(true to "Sí", false to "No"))
            }
        }
        return lista
    }

    private fun funciones(p: Proceso) = p.vacante.descripcion.getJSONArray("funciones").let { f -> (0 until f.length()).map(f::getJSONObject) }
        .filter { !it.isNull("nivel") }

    private fun referencias(a: Aplicacion) = a.respuestas.optJSONArray("referencias")?.let { r -> (0 until r.length()).map(r::getJSONObject) }.orEmpty()

    private fun pasos(p: Proceso, a: Aplicacion): List<JSONObject> {
        fun paso(id: String, tipo: String, titulo: String) = JSONObject().put("id", id).put("tipo", tipo).put("titulo", titulo)
        return listOf(paso("BIENVENIDA", "INTRODUCCION", "Bienvenida"), paso("RESUMEN", "RESUMEN", "La organización y el puesto")) +
            datos(p, a).map { paso("VERIFICACION_${it.campo}", "DATO", it.etiqueta).put("campo", it.campo) } +
            funciones(p).map { paso("CAPACIDAD_${it.getString("id")}", "CAPACIDAD", it.getString("texto")).put("capacidadId", it.getString("id")) } +
            paso("CIERRE", "CIERRE", "Cierre de la entrevista")
    }

    /** JSON text with sorted keys, so equal values compare equal. */
    private fun canonico(v: Any?): String = when (v) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> v.keys().asSequence().sorted().joinToString(",", "{", "}") { "${JSONObject.quote(it)}:${canonico(v.get(it))}" }
        is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canonico(v.get(it)) }
        is String -> JSONObject.quote(v)
        else -> v.toString()
    }

    private fun textoValor(d: Dato, valor: Any): String = when (d.tipo) {
        "SI_NO", "OPCIONES" -> d.opciones.firstOrNull { canonico(it.first) == canonico(valor) }?.second ?: valor.toString()
        "DISPONIBILIDAD" -> (valor as JSONObject).let { v ->
            (DISPONIBILIDADES[v.getString("tipo")] ?: v.getString("tipo")) + if (v.isNull("fecha")) "" else ": ${v.getString("fecha")}"
        }
        "FECHA" -> runCatching { LocalDate.parse(valor.toString()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }.getOrDefault(valor.toString())
        else -> valor.toString()
    }

    /** Whether [valor] is an answer the field's editor can hold. */
    private fun valido(d: Dato, valor: Any): Boolean = when (d.tipo) {
        "FECHA" -> runCatching { LocalDate.parse(valor as String) }.isSuccess
        "MONTO" -> (valor as? String)?.let { Regex("[0-9]{1,12}").matches(it) && it.toBigDecimal().signum() == 1 } == true
        "SI_NO", "OPCIONES" -> d.opciones.any { canonico(it.first) == canonico(valor) }
        "DISPONIBILIDAD" -> (valor as? JSONObject)?.let { v ->
            v.optString("tipo") in DISPONIBILIDADES && (v.optString("tipo") != "OTRO" || runCatching { LocalDate.parse(v.getString("fecha")) }.isSuccess)
        } == true
        else -> (valor as? String)?.let { it.isNotBlank() && it.length <= 6000 } == true
    }

    /** The booking the interview is about, in its plan's zone: the current one, else the one it was held for. */
    private fun reservaSesion(p: Proceso, a: Aplicacion): JSONObject? = a.reserva?.let { r ->
        JSONObject().put("reservaId", r.getString("reservaId")).put("inicio", r.getString("inicio")).put("fin", r.getString("fin"))
            .put("zonaHoraria", planDeReserva(p, a)?.zona ?: zonaAgenda(p) ?: "UTC")
    } ?: a.entrevista?.reserva

    private fun sesion(p: Proceso, a: Aplicacion): Sesion =
        a.entrevista ?: Sesion(a.reserva?.let { reservaSesion(p, a) } ?: refuse(409, "interview_reservation_required")).also { a.entrevista = it }

    fun resultado(p: Proceso, a: Aplicacion): JSONObject {
        val ids = funciones(p).map { it.getString("id") }
        val notas = ids.mapNotNull { a.entrevista?.evaluaciones?.get(it) }.filter { !it.isNull("calificacion") }.map { it.getInt("calificacion") }
        return JSONObject().put("porcentaje", if (notas.isEmpty()) JSONObject.NULL else Math.round(notas.average() * 250) / 10.0)
            .put("evaluadas", notas.size).put("total", ids.size)
    }

    fun sesionJson(p: Proceso, a: Aplicacion): JSONObject {
        val s = sesion(p, a)
        val r = a.respuestas
        val org = server.organizaciones[p.organizacionId]
        val descripcion = p.vacante.descripcion
        val nombre = r.getString("nombre")
        val experiencia = r.optJSONObject("experiencia") ?: JSONObject()
        val refs = referencias(a)
        val primera = refs.firstOrNull()
        val reserva = reservaSesion(p, a)
        return JSONObject().put("procesoId", p.id).put("aplicacionId", a.id).put("version", s.version).put("estado", s.estado)
            .put("pasoActual", s.pasoActual).put("nombrePuesto", p.vacante.nombrePuesto).put("nombreOrganizacion", org.nombre)
            .put("nombreCandidato", nombre).put("reserva", reserva ?: s.reserva)
            .put("introduccion", JSONObject()
                .put("rompehielo", JSONArray(listOfNotNull(
                    "¿Qué te llevó a aplicar al puesto de ${p.vacante.nombrePuesto} en ${org.nombre}?",
                    r.optString("ciudad").takeIf { it.isNotBlank() }?.let { "¿Cómo te desplazarías desde $it hasta el lugar de trabajo?" },
                    primera?.let { "Cuéntanos qué aprendiste en ${it.getString("lugar")}." },
                )))
                .put("resumenEmpresa", listOf(org.nombre, org.perfil?.optString("generalPurpose").orEmpty()).filter { it.isNotBlank() }.joinToString(": "))
                .put("resumenPuesto", "${descripcion.optString("objetivo").trimEnd('.')}. Funciones: ${funciones(p).joinToString("; ") { it.getString("texto").trimEnd('.') }}."))
            .put("verificaciones", JSONArray(datos(p, a).map { d ->
                val v = s.verificaciones[d.campo]
                val confirmado = v?.opt("valorConfirmado")?.takeIf { it != JSONObject.NULL }
                JSONObject().put("campo", d.campo).put("etiqueta", d.etiqueta).put("valor", textoValor(d, d.original))
                    .put("verificado", v?.getBoolean("verificado") ?: false).put("observaciones", v?.getString("observaciones").orEmpty())
                    .put("campoPrincipal", JSONObject.NULL)
                    .put("editor", JSONObject().put("tipo", d.tipo).put("valorOriginal", d.original)
                        .put("opciones", JSONArray(d.opciones.map { (valor, etiqueta) -> JSONObject().put("valor", valor).put("etiqueta", etiqueta) })))
                    .put("valorConfirmado", confirmado ?: JSONObject.NULL)
                    .put("textoConfirmado", confirmado?.let { textoValor(d, it) } ?: JSONObject.NULL).put("capacidadId", JSONObject.NULL)
            }))
            .put("capacidades", JSONArray(funciones(p).map { f ->
                val id = f.getString("id")
                val declarado = experiencia.optInt(id, 0).coerceIn(0, 4)
                val e = s.evaluaciones[id]
                JSONObject().put("capacidadId", id).put("referencia", id).put("texto", f.getString("texto"))
                    .put("nivelDeclarado", declarado).put("etiquetaNivel", NIVELES[declarado])
                    .put("lugarDeclarado", primera?.getString("lugar") ?: JSONObject.NULL)
                    .put("pregunta", "Describe una ocasión reciente en la que tuviste que ${f.getString("texto").trimEnd('.').replaceFirstChar { it.lowercase() }}. ¿Qué hiciste y qué resultado obtuviste?")
                    .put("calificacion", e?.opt("calificacion") ?: JSONObject.NULL).put("observaciones", e?.getString("observaciones").orEmpty())
                    .put("autorizaReferencia", primera?.opt("autoriza") ?: JSONObject.NULL)
                    .put("referenciaId", if (primera != null) "${a.id}-1" else JSONObject.NULL)
            }))
            .put("escala", JSONArray(ESCALA.mapIndexed { i, etiqueta -> JSONObject().put("valor", i + 1).put("etiqueta", etiqueta) }))
            .put("pasos", JSONArray(pasos(p, a))).put("observacionesGenerales", s.observaciones)
            .put("actitud", s.actitud ?: JSONObject.NULL).put("resultado", resultado(p, a))
            .put("referencias", JSONArray(refs.mapIndexed { i, ref ->
                val nota = s.referencias["${a.id}-${i + 1}"]
                JSONObject().put("referenciaId", "${a.id}-${i + 1}").put("lugar", ref.getString("lugar"))
                    .put("nombreJefe", ref.opt("nombreJefe") ?: JSONObject.NULL).put("telefonoJefe", ref.opt("telefonoJefe") ?: JSONObject.NULL)
                    .put("autoriza", ref.opt("autoriza") ?: JSONObject.NULL)
                    .put("inicioMes", nota?.opt("inicioMes") ?: JSONObject.NULL).put("finMes", nota?.opt("finMes") ?: JSONObject.NULL)
                    .put("motivoFinalizacion", nota?.opt("motivoFinalizacion") ?: JSONObject.NULL)
            }))
    }

    /** Applies a save of the interview (answers checked, rectified values, ratings, notes, step and state). */
    private fun guardarSesion(p: Proceso, a: Aplicacion, body: JSONObject) {
        val s = sesion(p, a)
        if (body.getLong("expectedVersion") != s.version) refuse(409, "interview_version_conflict")
        val estado = body.getString("estado")
        val paso = body.getString("pasoActual")
        val datos = datos(p, a).associateBy { it.campo }
        val capacidades = funciones(p).map { it.getString("id") }.toSet()
        val refs = referencias(a).indices.map { "${a.id}-${it + 1}" }.toSet()
        fun mes(v: Any?) = (v as? String)?.takeIf { it.isNotBlank() }
        if (estado !in setOf("BORRADOR", "FINALIZADA") || pasos(p, a).none { it.getString("id") == paso }) refuse(422, "interview_step_invalid")
        val verificaciones = body.getJSONArray("verificaciones").let { v -> (0 until v.length()).map(v::getJSONObject) }
        val evaluaciones = body.getJSONArray("evaluaciones").let { v -> (0 until v.length()).map(v::getJSONObject) }
        val notas = body.optJSONArray("referencias")?.let { v -> (0 until v.length()).map(v::getJSONObject) }.orEmpty()
        val actitud = body.optString("actitud").takeIf { !body.isNull("actitud") && it.isNotBlank() }
        if (verificaciones.any { v ->
                val d = datos[v.getString("campo")] ?: return@any true
                val valor = v.opt("valorConfirmado")
                valor != null && valor != JSONObject.NULL && canonico(valor) != RESTAURAR && !valido(d, valor)
            } ||
            evaluaciones.any { it.getString("capacidadId") !in capacidades || (!it.isNull("calificacion") && it.getInt("calificacion") !in 1..4) } ||
            notas.any { n ->
                val inicio = mes(n.opt("inicioMes"))
                val fin = mes(n.opt("finMes"))
                n.getString("referenciaId") !in refs || listOfNotNull(inicio, fin).any { runCatching { YearMonth.parse(it) }.isFailure } ||
                    (inicio != null && fin != null && fin < inicio)
            } ||
            (actitud != null && actitud !in ACTITUDES) || body.getString("observacionesGenerales").length > 6000
        ) refuse(422, "interview_answer_invalid")
        val antes = situacion(a)
        verificaciones.forEach { v ->
            val d = datos.getValue(v.getString("campo"))
            val valor = v.opt("valorConfirmado")?.takeIf { it != JSONObject.NULL }
            val previo = s.verificaciones[d.campo]?.opt("valorConfirmado")
            // A rectification comes back as no override when restored or equal to the original answer.
            val confirmado = when {
                valor == null -> previo
                canonico(valor) == RESTAURAR || canonico(valor) == canonico(d.original) -> null
                else -> valor
            }
            s.verificaciones[d.campo] = JSONObject().put("verificado", v.getBoolean("verificado"))
                .put("observaciones", v.getString("observaciones")).put("valorConfirmado", confirmado ?: JSONObject.NULL)
        }
        evaluaciones.forEach { e ->
            s.evaluaciones[e.getString("capacidadId")] = JSONObject().put("calificacion", e.opt("calificacion") ?: JSONObject.NULL)
                .put("observaciones", e.getString("observaciones"))
        }
        notas.forEach { n ->
            s.referencias[n.getString("referenciaId")] = JSONObject().put("inicioMes", mes(n.opt("inicioMes")) ?: JSONObject.NULL)
                .put("finMes", mes(n.opt("finMes")) ?: JSONObject.NULL)
                .put("motivoFinalizacion", n.optString("motivoFinalizacion").takeIf { !n.isNull("motivoFinalizacion") && it.isNotBlank() }?.trim() ?: JSONObject.NULL)
        }
        s.observaciones = body.getString("observacionesGenerales")
        if (actitud != null) s.actitud = actitud
        s.pasoActual = paso
        s.estado = estado
        s.version++
        s.actualizado = ahora()
        if (situacion(a) != antes) a.versionSeguimiento++
    }

    /** Another session saves the interview of [aplicacionId]: [cambio] edits it and its version moves on. */
    fun editarEntrevista(aplicacionId: String, cambio: (Sesion) -> Unit): Sesion = synchronized(server) {
        val a = aplicacion(aplicacionId)
        sesion(procesos.todos.getValue(a.procesoId), a).also { cambio(it); it.version++; it.actualizado = ahora() }
    }

    fun resultadosJson(p: Proceso): JSONObject = JSONObject().put("procesoId", p.id).put("nombrePuesto", p.vacante.nombrePuesto)
        .put("nombreOrganizacion", server.organizaciones[p.organizacionId].nombre)
        .put("candidatos", JSONArray(p.aplicaciones.values.filter { it.reserva != null || it.entrevista != null }.map { a ->
            val s = a.entrevista
            JSONObject().put("aplicacionId", a.id).put("nombreCandidato", a.candidato.datos.getString("nombre"))
                .put("reserva", reservaSesion(p, a) ?: JSONObject.NULL)
                .put("estado", s?.takeIf { it.version > 0 }?.estado ?: "PENDIENTE").put("actitud", s?.actitud ?: JSONObject.NULL)
                .put("resultado", resultado(p, a)).put("actualizado", s?.actualizado?.toString() ?: JSONObject.NULL)
        }.sortedByDescending { it.getJSONObject("resultado").optDouble("porcentaje", -1.0) }))

    // ---- Offer ----

    private fun oferta(p: Proceso, a: Aplicacion): Oferta = a.oferta ?: run {
        if (a.entrevista?.estado != "FINALIZADA") refuse(404, "offer_interview_not_finalized")
        Oferta(datosIniciales(p, a)).also { a.oferta = it }
    }

    private fun salario(p: Proceso) = p.vacante.descripcion.optJSONObject("salario") ?: JSONObject()

    /** The offer's first data, from the organization, the vacancy, the position and what the interview confirmed. */
    private fun datosIniciales(p: Proceso, a: Aplicacion): JSONObject {
        val descripcion = p.vacante.descripcion
        val ubicacion = ubicacion(p.vacante) ?: JSONObject()
        val s = a.entrevista!!
        fun confirmado(campo: String, original: String) =
            s.verificaciones[campo]?.opt("valorConfirmado")?.takeIf { it != JSONObject.NULL }?.toString() ?: original
        val lugar = listOf(ubicacion.optString("ciudad"), ubicacion.optString("pais")).filter { it.isNotBlank() }.joinToString(", ")
        val jornada = descripcion.optJSONArray("jornada")?.optJSONObject(0)?.let { j ->
            val dias = j.getJSONArray("dias").let { d -> (0 until d.length()).map { d.getString(it).lowercase() } }
            fun hora(m: Int) = "%02d:%02d".format(m / 60, m % 60)
            "De ${dias.first()} a ${dias.last()}, de ${hora(j.getInt("entradaMinuto"))} a ${hora(j.getInt("salidaMinuto"))}"
        }.orEmpty()
        val salario = salario(p)
        val pretendido = confirmado("ASPIRACION_SALARIAL", a.respuestas.optString("aspiracionSalarial")).toBigDecimalOrNull()
        val base: Any = pretendido ?: salario.optString("minimo").toBigDecimalOrNull() ?: JSONObject.NULL
        return JSONObject()
            .put("empleador", JSONObject().put("razonSocial", server.organizaciones[p.organizacionId].nombre).put("identificacionTributaria", "")
                .put("direccion", lugar).put("representanteNombre", "").put("representanteIdentificacion", "").put("representanteCargo", ""))
            .put("candidato", JSONObject().put("nombreCompleto", confirmado("NOMBRE", a.respuestas.getString("nombre"))).put("identificacion", "")
                .put("nacionalidad", "").put("direccion", confirmado("CIUDAD", a.respuestas.optString("ciudad")))
                .put("telefono", confirmado("TELEFONO", a.respuestas.optString("telefono"))))
            .put("puesto", JSONObject().put("nombre", p.vacante.nombrePuesto).put("objetivo", descripcion.optString("objetivo"))
                .put("funciones", JSONArray(funciones(p).map { it.getString("texto") }))
                .put("direccionTrabajo", (listOfNotNull(p.vacante.nodos.firstOrNull()?.nombre) + lugar).filter { it.isNotBlank() }.joinToString(", "))
                .put("jornada", jornada))
            .put("etapas", JSONArray().put(JSONObject().put("duracionMeses", JSONObject.NULL).put("hito", "").put("salario", base)))
            .put("fechaInicio", p.vacante.solicitud.opt("fechaIncorporacion") ?: JSONObject.NULL).put("fechaFin", JSONObject.NULL)
            .put("remuneracion", JSONObject().put("componentes", JSONArray().put("BASE")).put("salarioPermanencia", base)
                .put("comisiones", "").put("bonificaciones", "").put("beneficios", ""))
            .put("paisTrabajo", ubicacion.optString("pais"))
            .put("legislacionAplicable", ubicacion.optString("pais").takeIf { it.isNotBlank() }?.let { "Legislación laboral de $it" }.orEmpty())
            .put("transporte", JSONObject.NULL)
    }

    private fun texto(o: JSONObject, k: String) = if (o.isNull(k)) "" else o.optString(k)
    private fun lista(o: JSONObject, k: String) = o.getJSONArray(k).let { a -> (0 until a.length()).map { a.get(it) } }

    private fun huella(o: Oferta) = MessageDigest.getInstance("SHA-256").digest(o.datos.toString().toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun revisionActual(o: Oferta) = o.revision?.getString("contenidoHuella") == huella(o)

    /** The offer's sections, written from its data: each a few sentences, blank facts left out. */
    private fun secciones(p: Proceso, d: JSONObject): List<Triple<String, String, String>> {
        val e = d.getJSONObject("empleador")
        val c = d.getJSONObject("candidato")
        val puesto = d.getJSONObject("puesto")
        val r = d.getJSONObject("remuneracion")
        val moneda = salario(p).optString("moneda")
        val periodicidad = salario(p).optString("periodicidad").lowercase()
        fun con(prefijo: String, valor: String) = if (valor.isBlank()) "" else "$prefijo${valor.trimEnd('.')}"
        fun frases(vararg partes: String) = partes.filter { it.isNotBlank() }.joinToString(" ") { "$it." }
        val componentes = lista(r, "componentes").map { it.toString() }
        val transporte = d.optJSONObject("transporte")
        return listOf(
            Triple("partes", "Partes", frases(texto(e, "razonSocial") + con(", con identificación tributaria ", texto(e, "identificacionTributaria")) +
                con(", con domicilio en ", texto(e, "direccion")) + con(", representada por ", texto(e, "representanteNombre")) +
                con(", ", texto(e, "representanteCargo")) + ", y " + texto(c, "nombreCompleto") + con(", con identificación ", texto(c, "identificacion")) +
                con(", de nacionalidad ", texto(c, "nacionalidad")) + con(", con domicilio en ", texto(c, "direccion")))),
            Triple("puesto", "Puesto y funciones", frases(texto(puesto, "nombre"), con("", texto(puesto, "objetivo")),
                con("Funciones: ", lista(puesto, "funciones").joinToString("; ") { it.toString().trimEnd('.') }), con("Lugar de trabajo: ", texto(puesto, "direccionTrabajo")),
                con("Jornada: ", texto(puesto, "jornada")))),
            Triple("remuneracion", "Etapas y remuneración", frases(
                *lista(d, "etapas").mapIndexed { i, etapa ->
                    etapa as JSONObject
                    "Etapa ${i + 1}: ${texto(etapa, "duracionMeses")} meses" + con(", ", texto(etapa, "hito")) +
                        con(", con salario de ", texto(etapa, "salario")) + " $moneda $periodicidad"
                }.toTypedArray(),
                if ("BASE" in componentes) con("Salario de permanencia: ", texto(r, "salarioPermanencia")) + " $moneda $periodicidad" else "",
                if ("COMISIONES" in componentes) con("Comisiones: ", texto(r, "comisiones")) else "",
                if ("BONIFICACIONES" in componentes) con("Bonificaciones: ", texto(r, "bonificaciones")) else "",
                con("Beneficios: ", texto(r, "beneficios")),
                transporte?.let { con("Transporte: ", texto(it, "presupuestoMensual")) + " $moneda al mes" + con(", ", texto(it, "condiciones")) }.orEmpty(),
            )),
            Triple("vigencia", "Vigencia y legislación", frases(con("Inicio de labores el ", texto(d, "fechaInicio")) + con(", hasta el ", texto(d, "fechaFin")),
                con("País de trabajo: ", texto(d, "paisTrabajo")), con("Legislación aplicable: ", texto(d, "legislacionAplicable")))),
        )
    }

    /** The questions the data leaves open. */
    private fun pendientes(d: JSONObject): List<String> {
        val e = d.getJSONObject("empleador")
        val c = d.getJSONObject("candidato")
        return listOfNotNull(
            "¿Cuál es la identificación tributaria de ${texto(e, "razonSocial")}?".takeIf { texto(e, "identificacionTributaria").isBlank() },
            "¿Quién firma en representación de ${texto(e, "razonSocial")}?".takeIf { texto(e, "representanteNombre").isBlank() },
            "¿Cuál es el documento de identidad de ${texto(c, "nombreCompleto")}?".takeIf { texto(c, "identificacion").isBlank() },
            "¿Cuál es la nacionalidad de ${texto(c, "nombreCompleto")}?".takeIf { texto(c, "nacionalidad").isBlank() },
        )
    }

    /** The first rule of the offer's data that fails, as a cause, or null. */
    private fun invalida(d: JSONObject): String? {
        fun numero(v: Any?) = (v as? Number)?.toString()?.toBigDecimalOrNull() ?: (v as? String)?.toBigDecimalOrNull()
        val etapas = lista(d, "etapas").map { it as JSONObject }
        val r = d.getJSONObject("remuneracion")
        val componentes = lista(r, "componentes").map { it.toString() }
        val inicio = runCatching { LocalDate.parse(texto(d, "fechaInicio")) }.getOrNull()
        val fin = texto(d, "fechaFin").takeIf { it.isNotBlank() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        return when {
            etapas.size !in 1..3 || etapas.any { (texto(it, "duracionMeses").toIntOrNull() ?: 0) !in 1..120 || texto(it, "hito").isBlank() ||
                (numero(it.opt("salario"))?.signum() ?: -1) < 0 } -> "offer_stages_invalid"
            componentes.isEmpty() || componentes.any { it !in setOf("BASE", "COMISIONES", "BONIFICACIONES") } ||
                ("BASE" in componentes && (numero(r.opt("salarioPermanencia"))?.signum() ?: -1) < 0) ||
                ("COMISIONES" in componentes && texto(r, "comisiones").isBlank()) ||
                ("BONIFICACIONES" in componentes && texto(r, "bonificaciones").isBlank()) -> "offer_salary_invalid"
            d.optJSONObject("transporte")?.let { (numero(it.opt("presupuestoMensual"))?.signum() ?: -1) < 0 } == true -> "offer_transport_invalid"
            inicio == null || (texto(d, "fechaFin").isNotBlank() && fin == null) || (fin != null && fin < inicio) -> "offer_dates_invalid"
            else -> null
        }
    }

    /** The wording review: each free text of the offer with spacing, capital letter and final period corrected. */
    private fun correcciones(d: JSONObject): List<JSONObject> {
        val puesto = d.getJSONObject("puesto")
        val r = d.getJSONObject("remuneracion")
        val frases = listOf("remuneracion.comisiones" to texto(r, "comisiones"), "remuneracion.bonificaciones" to texto(r, "bonificaciones"),
            "remuneracion.beneficios" to texto(r, "beneficios")) +
            lista(d, "etapas").mapIndexed { i, e -> "etapas.$i.hito" to texto(e as JSONObject, "hito") } +
            listOfNotNull(d.optJSONObject("transporte")?.let { "transporte.condiciones" to texto(it, "condiciones") })
        val nombres = listOf("puesto.jornada" to texto(puesto, "jornada"), "legislacionAplicable" to texto(d, "legislacionAplicable"))
        fun redactar(t: String, frase: Boolean): String {
            val limpio = t.trim().replace(Regex("\\s+"), " ").replace(Regex(" ([,.;:])"), "$1").replaceFirstChar { it.uppercase() }
            return if (frase && limpio.last() !in ".!?") "$limpio." else limpio
        }
        return (frases.map { it to true } + nombres.map { it to false }).filter { it.first.second.isNotBlank() }.mapNotNull { (campo, frase) ->
            val propuesto = redactar(campo.second, frase)
            if (propuesto == campo.second) null
            else JSONObject().put("campo", campo.first).put("original", campo.second).put("propuesto", propuesto)
        }
    }

    fun ofertaJson(p: Proceso, a: Aplicacion, o: Oferta): JSONObject {
        val salario = salario(p)
        return JSONObject().put("procesoId", p.id).put("aplicacionId", a.id).put("version", o.version).put("datos", o.datos)
            .put("moneda", salario.optString("moneda")).put("periodicidad", salario.optString("periodicidad"))
            .put("minimoOfertado", salario.opt("minimo") ?: JSONObject.NULL)
            .put("secciones", JSONArray(secciones(p, o.datos).map { (id, titulo, texto) -> JSONObject().put("id", id).put("titulo", titulo).put("texto", texto) }))
            .put("documentos", JSONArray(o.documentos.values.map { JSONObject().put("documentoId", it.id).put("tipo", it.tipo) }))
            .put("enlaceCandidato", if (o.documentos.isEmpty()) JSONObject.NULL else "https://app.ofertas.example/candidatos/ofertas/${a.id}")
            .put("telefonoWhatsApp", telefono(texto(o.datos.getJSONObject("candidato"), "telefono")) ?: JSONObject.NULL)
            .put("revisionHuella", huella(o)).put("pendientes", JSONArray(pendientes(o.datos).map { JSONObject().put("pregunta", it) }))
            .put("aceptacionResponsabilidad", o.aceptacion).put("revision", o.revision ?: JSONObject.NULL)
    }

    private fun operarOferta(p: Proceso, a: Aplicacion, accion: String, body: JSONObject) {
        val o = oferta(p, a)
        if (body.getLong("expectedVersion") != o.version) refuse(409, "offer_version_conflict")
        when (accion) {
            "guardar" -> {
                val datos = body.getJSONObject("datos")
                if (listOf("empleador", "candidato", "puesto", "remuneracion").any { datos.optJSONObject(it) == null } ||
                    (datos.optJSONArray("etapas")?.length() ?: 9) > 3) refuse(422, "offer_data_invalid")
                val antes = huella(o)
                // Objective and functions are the position's; the rest is what the recruiter typed.
                datos.getJSONObject("puesto").put("objetivo", o.datos.getJSONObject("puesto").getString("objetivo"))
                    .put("funciones", o.datos.getJSONObject("puesto").getJSONArray("funciones"))
                o.datos = datos
                o.aceptacion = body.getBoolean("aceptacionResponsabilidad") && huella(o) == antes && revisionActual(o) &&
                    body.opt("revisionHuella")?.toString() == antes
            }
            "revisar" -> {
                if (o.version == 0L) refuse(409, "offer_save_required")
                invalida(o.datos)?.let { refuse(422, it) }
                o.revision = JSONObject().put("contenidoHuella", huella(o)).put("correcciones", JSONArray(correcciones(o.datos)))
            }
            else -> {
                val tipos = lista(body, "tipos").map { it.toString() }
                if (tipos.isEmpty() || tipos.distinct().size != tipos.size || tipos.any { it !in setOf("OFERTA", "CONTRATO") }) refuse(422, "offer_document_types_invalid")
                invalida(o.datos)?.let { refuse(422, it) }
                if (!revisionActual(o)) refuse(409, "offer_review_required")
                if (!o.aceptacion) refuse(409, "offer_responsibility_required")
                tipos.forEach { tipo ->
                    o.documentos.values.removeAll { it.tipo == tipo }
                    val titulo = if (tipo == "OFERTA") "Oferta de empleo" else "Contrato de trabajo"
                    Documento(UUID.randomUUID().toString(), tipo, pdf("$titulo · ${p.vacante.nombrePuesto}",
                        secciones(p, o.datos).flatMap { (_, t, texto) -> listOf(t, texto) } +
                            "Documento preparado el ${LocalDate.ofInstant(ahora(), ZoneId.of(zonaAgenda(p) ?: "UTC"))}."))
                        .also { o.documentos[it.id] = it }
                }
            }
        }
        o.version++
    }

    /** Another session saves the offer of [aplicacionId]: [cambio] edits its data and its version moves on. */
    fun editarOferta(aplicacionId: String, cambio: (JSONObject) -> Unit): Oferta = synchronized(server) {
        val a = aplicacion(aplicacionId)
        oferta(procesos.todos.getValue(a.procesoId), a).also { cambio(it.datos); it.aceptacion = false; it.version++ }
    }

    /** A PDF (Helvetica, A4, as many pages as the lines need) with [titulo] and the paragraphs, written by hand. */
    private fun pdf(titulo: String, parrafos: List<String>): ByteArray {
        fun envolver(t: String) = t.split(' ').fold(mutableListOf("")) { lineas, palabra ->
            if ((lineas.last() + " " + palabra).trim().length > 88) lineas += palabra else lineas[lineas.size - 1] = (lineas.last() + " " + palabra).trim()
            lineas
        }
        fun escapar(t: String) = t.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        val paginas = (listOf(titulo, "") + parrafos.flatMap { envolver(it) + "" }).chunked(50)
        val objetos = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${paginas.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${paginas.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        )
        paginas.forEachIndexed { i, lineas ->
            val contenido = "BT /F1 11 Tf 14 TL 50 800 Td " + lineas.joinToString(" ") { "(${escapar(it)}) Tj T*" } + " ET"
            objetos += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
            objetos += "<< /Length ${contenido.toByteArray(CP1252).size} >>\nstream\n$contenido\nendstream"
        }
        val salida = StringBuilder("%PDF-1.4\n")
        val posiciones = objetos.mapIndexed { i, cuerpo ->
            salida.length.also { salida.append("${i + 1} 0 obj\n$cuerpo\nendobj\n") }
        }
        val xref = salida.length
        salida.append("xref\n0 ${objetos.size + 1}\n0000000000 65535 f \n")
        posiciones.forEach { salida.append("%010d 00000 n \n".format(it)) }
        salida.append("trailer\n<< /Size ${objetos.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return salida.toString().toByteArray(CP1252)
    }

    // ---- Video rooms ----

    private fun token(bytes: Int = 32) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun video(p: Proceso, a: Aplicacion): Video {
        val reserva = a.reserva ?: refuse(409, "video_not_available")
        val plan = planDeReserva(p, a)?.borrador
        if (plan?.getString("modalidad") != "EN_LINEA" || plan.getString("plataformaVideo") != "DAILY") refuse(409, "video_not_configured")
        return a.video?.takeIf { it.reservaId == reserva.getString("reservaId") }
            ?: Video(UUID.randomUUID().toString(), reserva.getString("reservaId"), reserva.getString("slotId"), token()).also { a.video = it }
    }

    private fun videoJson(v: Video) = JSONObject().put("videoId", v.id).put("reservaId", v.reservaId).put("slotId", v.slotId)
        .put("plataformaVideo", "DAILY").put("estado", v.estado)
        .put("invitacionUrl", "https://app.portal-entrevistas.example/contratantes/index.html?vista=videollamada#invitacion=${v.invitacion}")
        .put("serverNow", ahora().toString())
        .put("intentos", JSONArray(v.intentos.values.map {
            JSONObject().put("intentoId", it.id).put("estado", it.estado).put("solicitadoAt", it.solicitado.toString()).put("ultimaActividadAt", it.actividad.toString())
        }))

    private fun conexion(v: Video): JSONObject {
        if (v.estado != "EN_CURSO") refuse(409, "video_waiting")
        return JSONObject().put("videoId", v.id).put("serverNow", ahora().toString()).put("conexion", JSONObject()
            .put("url", "https://sala.daily.example/${v.sala}").put("token", token(48)).put("venceEn", ahora().plus(Duration.ofHours(2)).toString()))
    }

    /** The room, process and application an invitation leads to. */
    private fun porInvitacion(invitacion: String): Triple<Video, Proceso, Aplicacion> =
        procesos.todos.values.firstNotNullOfOrNull { p ->
            p.aplicaciones.values.firstOrNull { it.video?.invitacion == invitacion }?.let { Triple(it.video!!, p, it) }
        } ?: refuse(404, "video_not_available")

    private fun intento(v: Video, body: JSONObject): Intento = v.intentos[body.getString("intentoId")]
        ?.takeIf { it.secreto == body.getString("secretoIntento") } ?: refuse(403, "video_access_denied")

    private fun host(call: StandInServer.Call, org: String) {
        val subject = call.subject()
        if (server.organizaciones.todas[org]?.miembros?.get(subject) !in setOf("OWNER", "GESTOR")) refuse(403, "video_access_denied")
    }

    /** Runs a change asked under the body's requestId once: a repeated request gets the first answer. */
    private fun unaVez(body: JSONObject, respuesta: () -> JSONObject): StandInServer.Answer {
        val requestId = UUID.fromString(body.getString("requestId")).toString()
        return StandInServer.ok(confirmados[requestId] ?: respuesta().also { confirmados[requestId] = it })
    }

    init {
        val base = "/api/h06/organizaciones/([^/]+)/procesos/($ID)"
        fun rol(call: StandInServer.Call, gestiona: Boolean = false) = server.organizaciones.rol(call.subject(), call.groups[0]).also {
            if (gestiona && it == "OBSERVADOR") refuse(403, "organization_permission_denied")
        }
        fun proceso(call: StandInServer.Call) = procesos.del(call.groups[0], call.groups[1])
        fun aplicacion(call: StandInServer.Call) = proceso(call).let { p -> p.aplicaciones[call.groups[2]] ?: refuse(404, "application_not_found") }

        server.route("GET", "$base/agenda") { call -> rol(call); StandInServer.ok(agendaJson(proceso(call))) }
        server.route("POST", "$base/agenda") { call ->
            rol(call, gestiona = true)
            val p = proceso(call)
            unaVez(call.json()) { programar(p.id, call.json()); agendaJson(p) }
        }
        server.route("GET", "$base/seguimiento") { call ->
            rol(call)
            val p = proceso(call)
            StandInServer.ok(JSONObject().put("procesoId", p.id).put("serverNow", ahora().toString())
                .put("candidatos", JSONArray(p.aplicaciones.values.filter(::seguido).map { seguimientoJson(p, it) })))
        }
        server.route("POST", "$base/candidatos/($ID)/seguimiento/(no-presentado|reagendar|confirmar-reagenda)") { call ->
            rol(call, gestiona = true)
            val p = proceso(call)
            val a = aplicacion(call)
            val body = call.json()
            unaVez(body) {
                if (body.getLong("expectedVersion") != a.versionSeguimiento) refuse(409, "interview_followup_version_conflict")
                seguimiento(p, a, call.groups[3], body)
                seguimientoJson(p, a)
            }
        }
        server.route("GET", "$base/resultados") { call -> rol(call); StandInServer.ok(resultadosJson(proceso(call))) }
        server.route("GET", "$base/candidatos/($ID)/entrevista-estructurada") { call ->
            rol(call)
            StandInServer.ok(sesionJson(proceso(call), aplicacion(call)))
        }
        server.route("PUT", "$base/candidatos/($ID)/entrevista-estructurada") { call ->
            rol(call, gestiona = true)
            val p = proceso(call)
            val a = aplicacion(call)
            unaVez(call.json()) { guardarSesion(p, a, call.json()); sesionJson(p, a) }
        }
        server.route("GET", "$base/candidatos/($ID)/oferta") { call ->
            rol(call)
            val p = proceso(call)
            val a = aplicacion(call)
            StandInServer.ok(ofertaJson(p, a, oferta(p, a)))
        }
        server.route("POST", "$base/candidatos/($ID)/oferta/(guardar|revisar|generar)") { call ->
            rol(call, gestiona = true)
            val p = proceso(call)
            val a = aplicacion(call)
            unaVez(call.json()) { operarOferta(p, a, call.groups[3], call.json()); ofertaJson(p, a, oferta(p, a)) }
        }
        server.route("GET", "$base/candidatos/($ID)/oferta/documentos/($ID)") { call ->
            rol(call)
            val documento = oferta(proceso(call), aplicacion(call)).documentos[call.groups[3]] ?: refuse(404, "document_not_found")
            StandInServer.Answer(200, documento.pdf, "application/pdf")
        }
        // The candidate portal books an interview.
        server.route("POST", "/stand-in/procesos/($ID)/candidatos/($ID)/reserva") { call ->
            val p = procesos.todos[call.groups[0]] ?: refuse(404, "process_not_found")
            if (call.groups[1] !in p.aplicaciones) refuse(404, "application_not_found")
            StandInServer.json(201, reservar(call.groups[1], call.json().optString("slotId").ifBlank { null }))
        }

        // Video rooms: the host (a manager of the organization) and the guest (whoever holds the invitation).
        val video = "$base/candidatos/($ID)/video"
        server.route("GET", video) { call ->
            host(call, call.groups[0])
            StandInServer.ok(videoJson(video(proceso(call), aplicacion(call))))
        }
        server.route("POST", "$video/(preparar|iniciar|finalizar)") { call ->
            host(call, call.groups[0])
            val v = video(proceso(call), aplicacion(call))
            unaVez(call.json()) {
                when (call.groups[3]) {
                    "preparar" -> videoJson(v)
                    "iniciar" -> {
                        if (v.estado == "FINALIZADA") refuse(409, "video_not_available")
                        v.sala = v.sala ?: "ms-" + UUID.randomUUID().toString().replace("-", "")
                        v.estado = "EN_CURSO"
                        conexion(v)
                    }
                    else -> videoJson(v.also { it.estado = "FINALIZADA" })
                }
            }
        }
        server.route("POST", "$video/intentos/($ID)/(admitir|rechazar|retirar)") { call ->
            host(call, call.groups[0])
            val v = video(proceso(call), aplicacion(call))
            val i = v.intentos[call.groups[3]] ?: refuse(404, "video_attempt_denied")
            unaVez(call.json()) {
                i.estado = mapOf("admitir" to "ADMITIDO", "rechazar" to "RECHAZADO", "retirar" to "RETIRADO").getValue(call.groups[4])
                i.actividad = ahora()
                videoJson(v)
            }
        }
        server.route("POST", "/api/entrevistas-video/rol") { call ->
            val subject = call.subject()
            val (_, p, a) = porInvitacion(call.json().getString("invitacion"))
            val anfitrion = server.organizaciones.todas[p.organizacionId]?.miembros?.get(subject) in setOf("OWNER", "GESTOR")
            StandInServer.ok(JSONObject().put("puedeAnfitrion", anfitrion).put("organizacionId", p.organizacionId)
                .put("procesoId", p.id).put("aplicacionId", a.id))
        }
        server.route("POST", "/api/entrevistas-video/invitado/(contexto|solicitar|estado|entrar)") { call ->
            val body = call.json()
            val (v, p, a) = porInvitacion(body.getString("invitacion"))
            when (call.groups[0]) {
                "contexto" -> StandInServer.ok(reservaSesion(p, a)!!.let { r ->
                    JSONObject().put("videoId", v.id).put("nombreOrganizacion", server.organizaciones[p.organizacionId].nombre)
                        .put("nombrePuesto", p.vacante.nombrePuesto).put("inicio", r.getString("inicio")).put("fin", r.getString("fin"))
                        .put("zonaHoraria", r.getString("zonaHoraria")).put("estado", v.estado).put("serverNow", ahora().toString())
                })
                "solicitar" -> unaVez(body) {
                    if (v.estado == "FINALIZADA") refuse(409, "video_not_available")
                    if (v.intentos.size >= 5) refuse(429, "video_attempt_limit")
                    val i = Intento(UUID.randomUUID().toString(), token(), ahora()).also { v.intentos[it.id] = it }
                    JSONObject().put("intentoId", i.id).put("secretoIntento", i.secreto).put("estado", i.estado)
                        .put("serverNow", ahora().toString()).put("pollSeconds", 5)
                }
                "estado" -> intento(v, body).let { i ->
                    i.actividad = ahora()
                    StandInServer.ok(JSONObject().put("intentoId", i.id).put("estado", i.estado).put("serverNow", ahora().toString()).put("pollSeconds", 5))
                }
                else -> intento(v, body).let { i ->
                    when (i.estado) {
                        "ADMITIDO" -> StandInServer.ok(conexion(v))
                        "EN_ESPERA" -> refuse(409, "video_waiting")
                        else -> refuse(403, "video_attempt_denied")
                    }
                }
            }
        }
    }

    companion object {
        /** The time zone of each country the location catalogue holds. */
        private val ZONAS = mapOf(
            "ES" to "Europe/Madrid", "PT" to "Europe/Lisbon", "MX" to "America/Mexico_City", "CO" to "America/Bogota",
            "AR" to "America/Argentina/Buenos_Aires", "CL" to "America/Santiago", "PE" to "America/Lima",
            "HN" to "America/Tegucigalpa", "GT" to "America/Guatemala",
        )
        private val DISPONIBILIDADES = linkedMapOf<Any, String>("INMEDIATA" to "Inmediata", "UNA_SEMANA" to "En una semana",
            "DOS_SEMANAS" to "En dos semanas", "TREINTA_DIAS" to "En treinta días", "OTRO" to "Otra fecha")
        private val CRITERIOS = linkedMapOf("viaje" to "¿Puede viajar?", "licencia" to "¿Tiene licencia de conducir?",
            "visa" to "¿Tiene visa vigente?", "vehiculo" to "¿Tiene vehículo propio?", "jornada" to "¿Acepta la jornada?",
            "horas_extra" to "¿Acepta horas extra?")
        private val NIVELES = listOf("Sin experiencia", "Básico", "Intermedio", "Avanzado", "Experto")
        private val ESCALA = listOf("No demostrado", "Básico", "Competente", "Sobresaliente")
        private val ACTITUDES = setOf("NO_INTERESADO", "APATICO", "INTERESADO", "ENTUSIASMADO")
        private const val RESTAURAR = "{\"restaurar\":true}"
        private val CP1252 = charset("windows-1252")
    }
}
