// Stand-in for the back end of positions, kept in memory: the master list and its creation
// (api.service.example/api/h04/organizaciones/{org}/puestos), the positions as the vacancies read
// them, each position's description capture (/captura: load, save with versions and context
// conflicts, confirm, assistant, conversation, candidate questions, hero image search over a stored
// image catalog, document import), the hierarchy (/jerarquia) and the work cycle (/ciclo,
// /puestos/archivados). Answers are computed from the request and the stored position; the capture
// rules (pending items, validation, spelling fingerprint) are the ones the app's library shares.
package standin

import ai.nordaza.application.ReglasCapturaPuesto
import ai.nordaza.mobile.CapturaJson
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.text.Normalizer
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

class Puestos(private val server: StandInServer) {
    /**
     * One position: its name, its capture ([data], in the app's CapturaJson shape, whose "revision"
     * is [revision]), the revision last confirmed, its work-cycle [estado] and its place in the
     * hierarchy.
     */
    class Puesto(val id: String, val organizacionId: String, nombre: String) {
        var nombre: String = nombre
            set(value) { field = value; data.put("nombre", value) }
        var revision: Long = 1
            set(value) { field = value; data.put("revision", value) }
        var data: JSONObject = captura(id, organizacionId, nombre, 1)
        var revisionConfirmada: Long? = null
        /** BORRADOR or ARCHIVADO. */
        var estado: String = "BORRADOR"
        var superiorId: String? = null
        var raizDeclarada = false
        var superiorRevisado = false
        var subordinadosRevisados = false
        /** Hero image batches handed out, in order, and the search session they belong to. */
        val lotes = mutableListOf<JSONObject>()
        var sesionHero: String? = null
        var refrescos = 0

        val descripcionCompleta get() = revisionConfirmada != null
        val puedeCrearVacante get() = revisionConfirmada != null && estado != "ARCHIVADO"
    }

    /** An image of the stored catalog the hero search chooses from, described by its words. */
    class Imagen(val id: String, val descripcion: String, val palabras: Set<String>)

    val todos = linkedMapOf<String, Puesto>()
    val imagenes = linkedMapOf<String, Imagen>()
    /** The hierarchy version of each organization. */
    val versionJerarquia = HashMap<String, Long>()
    /** Answers already given, by requestId, so a retried write is not applied twice. */
    private val recibos = HashMap<String, JSONObject>()
    private val reglas = ReglasCapturaPuesto()
    /** How many of the next list reads answer 503, as a back end briefly unavailable would. */
    var listaNoDisponible = 0
    /** How many of the next hero image confirmations are applied but lose their answer on the way back (503). */
    var confirmacionesHeroPerdidas = 0

    /** Adds a position (BORRADOR, revision 1, a capture holding the organization's context). */
    fun crear(organizacionId: String, nombre: String, id: String = UUID.randomUUID().toString()): Puesto = synchronized(server) {
        Puesto(id, organizacionId, nombre.trim()).also {
            it.data.put("contexto", contexto(organizacionId))
            todos[it.id] = it
        }
    }

    fun de(organizacionId: String) = todos.values.filter { it.organizacionId == organizacionId }

    operator fun get(id: String): Puesto? = todos[id]

    /** A save from another device: applies [cambio] to the capture and moves its revision on. */
    fun editar(puestoId: String, cambio: (JSONObject) -> Unit): Puesto = synchronized(server) {
        requireNotNull(todos[puestoId]).also { cambio(it.data); it.revision += 1 }
    }

    /**
     * Writes a description (objective, functions, Monday-to-Friday schedule from [entrada] to
     * [salida] in minutes, salary) into the capture, bumps its revision and confirms it, as the
     * confirm call does: the position can then take vacancies.
     */
    fun confirmar(
        puestoId: String,
        objetivo: String,
        funciones: List<String>,
        salarioMinimo: String = "1000",
        salarioMaximo: String = "1500",
        moneda: String = "EUR",
        entrada: Int = 9 * 60,
        salida: Int = 17 * 60,
    ): Puesto = synchronized(server) {
        val puesto = requireNotNull(todos[puestoId]) { "no puesto $puestoId" }
        puesto.data.put("objetivo", objetivo)
            .put("funciones", JSONArray(funciones.map { texto ->
                JSONObject().put("id", UUID.randomUUID().toString()).put("texto", texto).put("detalle", "").put("nivel", 3)
            }))
            .put("jornada", JSONArray().put(JSONObject()
                .put("dias", JSONArray(listOf("LUNES", "MARTES", "MIERCOLES", "JUEVES", "VIERNES")))
                .put("entradaMinuto", entrada).put("salidaMinuto", salida)))
            .put("salario", JSONObject().put("minimo", salarioMinimo).put("maximo", salarioMaximo)
                .put("moneda", moneda).put("periodicidad", "MENSUAL"))
        puesto.revision += 1
        puesto.revisionConfirmada = puesto.revision
        puesto
    }

    /**
     * Fills every answer of the capture but the hero image and the spelling review, with the
     * flow resting on the hero image step, as a capture walked that far would be.
     */
    fun completar(puestoId: String, objetivo: String, funciones: List<String>): Puesto = synchronized(server) {
        val puesto = requireNotNull(todos[puestoId]) { "no puesto $puestoId" }
        val d = puesto.data
        val ids = funciones.map { UUID.randomUUID().toString() }
        d.put("objetivo", objetivo).put("experienciaObjetivo", 2).put("responsabilidad", 3)
            .put("funciones", JSONArray(funciones.mapIndexed { i, texto ->
                JSONObject().put("id", ids[i]).put("texto", texto).put("detalle", "").put("nivel", 2)
            }))
            .put("formacion", JSONObject().put("minimo", "SECUNDARIA_COMPLETA").put("maximo", "SECUNDARIA_COMPLETA").put("formacionesAceptables", ""))
            .put("jornada", JSONArray().put(JSONObject()
                .put("dias", JSONArray(listOf("LUNES", "MARTES", "MIERCOLES", "JUEVES", "VIERNES")))
                .put("entradaMinuto", 8 * 60).put("salidaMinuto", 16 * 60)))
            .put("salario", JSONObject().put("minimo", "1200").put("maximo", "1600")
                .put("moneda", moneda(d)).put("periodicidad", "MENSUAL"))
            .put("horasExtra", "NO_REQUERIDO")
            .put("condiciones", JSONObject().put("compensaciones", JSONArray(listOf("BASE")))
                .put("viajes", JSONObject().put("nivel", "NO_REQUERIDO"))
                .put("licencia", JSONObject().put("nivel", "NO_REQUERIDO")))
            .put("flujo", d.getJSONObject("flujo").put("paso", "HERO_IMAGE").put("metodologiaExplicada", true)
                .put("observacionesRevisadas", true).put("observacionesElegidas", false)
                .put("funcionesRevisadas", JSONArray(ids)).put("detallesRevisados", JSONArray(ids)))
        puesto.revision += 1
        puesto
    }

    /** A hierarchy change made on another device: [puestoId] reports to [superiorId]; the version moves on. */
    fun reportaA(puestoId: String, superiorId: String?): Puesto = synchronized(server) {
        requireNotNull(todos[puestoId]).also {
            it.superiorId = superiorId
            it.superiorRevisado = true
            versionJerarquia[it.organizacionId] = (versionJerarquia[it.organizacionId] ?: 0L) + 1
        }
    }

    /** Adds an image to the stored catalog the hero search reads. */
    fun imagen(descripcion: String, vararg palabras: String): Imagen = synchronized(server) {
        Imagen(UUID.randomUUID().toString(), descripcion, palabras.map(::raiz).toSet()).also { imagenes[it.id] = it }
    }

    /** The position [id] of organization [org], or a 404. */
    fun del(org: String, id: String): Puesto = todos[id]?.takeIf { it.organizacionId == org }
        ?: throw StandInServer.Refusal(404, JSONObject().put("cause", "puesto_not_found"))

    private fun refuse(status: Int, cause: String, extra: JSONObject.() -> Unit = {}): Nothing =
        throw StandInServer.Refusal(status, JSONObject().put("cause", cause).apply(extra))

    /** The caller's role in [org]; a refusal for an observer when [gestiona]. */
    private fun rol(call: StandInServer.Call, org: String, gestiona: Boolean = false): String =
        server.organizaciones.rol(call.subject(), org).also {
            if (gestiona && it == "OBSERVADOR") refuse(403, "organization_permission_denied")
        }

    /** Answers a write once per requestId: a repeated request gets the first answer again. */
    private fun unaVez(requestId: String, accion: () -> JSONObject): StandInServer.Answer =
        StandInServer.ok(recibos[requestId] ?: accion().also { recibos[requestId] = it })

    /** The organization's current context, in the shape of a capture's "contexto". */
    fun contexto(org: String): JSONObject {
        val o = server.organizaciones.todas[org]
        val perfil = o?.perfil
        val paises = o?.paises.orEmpty()
        fun texto(clave: String) = perfil?.takeUnless { it.isNull(clave) }?.optString(clave).orEmpty()
        return JSONObject().put("nombreOrganizacion", o?.nombre.orEmpty()).put("actividadPrincipal", texto("primaryActivity"))
            .put("descripcionBreve", texto("shortDescription")).put("propositoGeneral", texto("generalPurpose"))
            .put("pais", paises.firstOrNull() ?: JSONObject.NULL).put("paises", JSONArray(paises))
            .apply { o?.actividadObjetivo?.let { put("actividadObjetivo", it) } }
    }

    private fun moneda(data: JSONObject): Any =
        ai.nordaza.domain.MonedaPais.opciones(CapturaJson.readContexto(data.getJSONObject("contexto"))).firstOrNull() ?: JSONObject.NULL

    private fun pendientes(data: JSONObject) = reglas.pendientes(CapturaJson.read(data))

    private fun guardada(p: Puesto) = JSONObject().put("data", JSONObject(p.data.toString()))
        .put("revisionConfirmada", p.revisionConfirmada ?: JSONObject.NULL)
        .put("asistenteDisponible", true)
        .put("contextoActual", contexto(p.organizacionId))
        .put("pendientes", JSONArray(pendientes(p.data).map { JSONObject().put("campo", it.campo).put("pregunta", it.pregunta) }))

    private fun maestro(p: Puesto) = JSONObject().put("puestoId", p.id).put("organizacionId", p.organizacionId)
        .put("nombre", p.nombre).put("estado", "BORRADOR")

    private fun vigente(p: Puesto, body: JSONObject, causa: String = "revision_conflict") {
        if (body.getLong("expectedVersion") != p.revision) refuse(409, causa)
    }

    init {
        imagenesIniciales()
        val puestos = "/api/h04/organizaciones/([^/]+)/puestos"
        server.route("GET", puestos) { call ->
            rol(call, call.groups[0])
            if (listaNoDisponible > 0) { listaNoDisponible--; refuse(503, "service_unavailable") }
            StandInServer.ok(JSONArray(de(call.groups[0]).filter { it.estado != "ARCHIVADO" }.map(::maestro)))
        }
        server.route("GET", "$puestos/archivados") { call ->
            rol(call, call.groups[0])
            StandInServer.ok(JSONArray(de(call.groups[0]).filter { it.estado == "ARCHIVADO" }.map {
                JSONObject().put("puestoId", it.id).put("nombre", it.nombre).put("revisionActual", it.revision)
            }))
        }
        // Creates the position under the id the app chose, or renames it.
        server.route("PUT", "$puestos/([A-Za-z0-9-]+)") { call ->
            val (org, id) = call.groups
            rol(call, org, gestiona = true)
            val nombre = call.json().getString("nombre").trim()
            if (nombre.isEmpty()) refuse(422, "puesto_master_name_blank")
            val puesto = todos[id]?.also { del(org, id) } ?: crear(org, nombre, id)
            puesto.nombre = nombre
            StandInServer.ok(maestro(puesto))
        }
        // The positions as the vacancies see them: revisions, whether a vacancy may be created, what an incomplete one lacks.
        server.route("GET", "/api/h05/organizaciones/([^/]+)/vacantes/puestos") { call ->
            rol(call, call.groups[0])
            StandInServer.ok(JSONArray(de(call.groups[0]).filter { it.estado != "ARCHIVADO" }.map { p ->
                JSONObject().put("puestoId", p.id).put("nombre", p.nombre).put("revisionActual", p.revision)
                    .put("revisionConfirmada", p.revisionConfirmada ?: JSONObject.NULL)
                    .put("puedeCrearVacante", p.puedeCrearVacante)
                    .put("pendientes", JSONArray(pendientes(p.data).takeUnless { p.puedeCrearVacante }.orEmpty().map { JSONObject().put("pregunta", it.pregunta) }))
            }))
        }
        rutasCaptura("$puestos/([^/]+)/captura")
        rutasJerarquia("/api/h04/organizaciones/([^/]+)/jerarquia")
        server.route("POST", "$puestos/([^/]+)/ciclo") { call ->
            val (org, id) = call.groups
            rol(call, org, gestiona = true)
            val p = del(org, id)
            val body = call.json()
            unaVez(body.getString("requestId")) {
                vigente(p, body)
                when (body.getString("accion")) {
                    "BORRADOR" -> {
                        if (p.estado == "ARCHIVADO") refuse(409, "position_archived")
                        p.revisionConfirmada = null
                    }
                    "ARCHIVAR" -> {
                        if (p.estado == "ARCHIVADO") refuse(409, "position_archived")
                        if (server.vacantes.activasDePuesto(p.id).isNotEmpty()) refuse(409, "position_has_active_vacancies")
                        if (p.revisionConfirmada != null) refuse(409, "position_must_be_draft")
                        p.estado = "ARCHIVADO"
                    }
                    "RESTAURAR" -> {
                        if (p.estado != "ARCHIVADO") refuse(409, "revision_conflict")
                        p.estado = "BORRADOR"
                    }
                    else -> refuse(422, "operation_invalid")
                }
                JSONObject().put("puestoId", p.id).put("estado", p.estado).put("revisionActual", p.revision)
            }
        }
        server.route("GET", "/stand-in/imagenes/([0-9a-f-]+)\\.png") { call ->
            val imagen = imagenes[call.groups[0]] ?: refuse(404, "image_not_found")
            StandInServer.Answer(200, png(240, 330, imagen.id.hashCode() or 0x404040), "image/png")
        }
    }

    private fun rutasCaptura(captura: String) {
        fun puesto(call: StandInServer.Call, gestiona: Boolean = false): Puesto {
            rol(call, call.groups[0], gestiona)
            return del(call.groups[0], call.groups[1])
        }
        server.route("GET", captura) { call ->
            val p = puesto(call)
            // A capture never saved still follows the organization's context.
            if (p.revision == 1L) p.data.put("contexto", contexto(p.organizacionId))
            StandInServer.ok(guardada(p))
        }
        server.route("PUT", captura) { call ->
            val p = puesto(call, gestiona = true)
            val body = call.json()
            unaVez(body.getString("requestId")) {
                vigente(p, body)
                val base = body.optJSONObject("contextoBase")
                val actual = contexto(p.organizacionId)
                if (base != null && CapturaJson.readContexto(base) != CapturaJson.readContexto(actual)) {
                    refuse(409, "organization_context_conflict") { put("contextoActual", actual) }
                }
                val data = body.getJSONObject("data")
                if (data.getString("puestoId") != p.id || data.getString("organizacionId") != p.organizacionId) refuse(422, "capture_scope_invalid")
                val errores = reglas.validarBorrador(CapturaJson.read(data))
                if (errores.isNotEmpty()) refuse(422, "capture_invalid") { put("errores", JSONArray(errores)) }
                p.data = JSONObject(data.toString())
                p.revision += 1
                data.optString("nombre").trim().takeIf { it.isNotEmpty() }?.let { p.nombre = it }
                guardada(p)
            }
        }
        server.route("POST", "$captura/confirmar") { call ->
            val p = puesto(call, gestiona = true)
            val body = call.json()
            unaVez(body.getString("requestId")) {
                vigente(p, body)
                val faltan = pendientes(p.data)
                if (faltan.isNotEmpty()) refuse(422, "draft_incomplete") {
                    put("pendientes", JSONArray(faltan.map { JSONObject().put("campo", it.campo).put("pregunta", it.pregunta) }))
                }
                p.revisionConfirmada = p.revision
                guardada(p)
            }
        }
        server.route("POST", "$captura/asistente") { call ->
            val p = puesto(call, gestiona = true)
            val body = call.json()
            vigente(p, body)
            val relato = body.getString("relato")
            val frases = frases(relato)
            if (frases.isEmpty()) refuse(422, "relato_empty")
            val propuestas = JSONArray().put(propuesta("OBJETIVO", frases.first(), null))
            frases.drop(1).take(5).forEach { propuestas.put(propuesta("FUNCION", it, UUID.randomUUID().toString())) }
            StandInServer.ok(JSONObject().put("puestoId", p.id).put("organizacionId", p.organizacionId)
                .put("revisionBase", p.revision).put("relato", relato).put("propuestas", propuestas)
                .put("ambiguedades", JSONArray(frases.drop(6).map { "No incluí \"$it\": el puesto admite hasta 5 funciones." })))
        }
        server.route("POST", "$captura/conversacion") { call ->
            val p = puesto(call, gestiona = true)
            val body = call.json()
            vigente(p, body)
            StandInServer.ok(conversar(p, body.getString("etapa"), body.getString("texto")))
        }
        server.route("POST", "$captura/preguntas") { call ->
            val p = puesto(call, gestiona = true)
            vigente(p, call.json())
            StandInServer.ok(JSONObject().put("puestoId", p.id).put("revision", p.revision).put("versionReglas", "h04-preguntas-1")
                .put("preguntas", preguntas(p.data)))
        }
        server.route("GET", "$captura/hero-image") { call ->
            StandInServer.ok(JSONObject().put("seleccion", puesto(call).data.opt("heroImage") ?: JSONObject.NULL))
        }
        server.route("GET", "$captura/hero-image/historial") { call ->
            val p = puesto(call)
            StandInServer.ok(JSONObject().put("sessionId", p.sesionHero ?: JSONObject.NULL).put("refreshCount", p.refrescos)
                .put("maxRefreshes", MAX_REFRESCOS).put("limitReached", p.refrescos >= MAX_REFRESCOS)
                .put("lotes", JSONArray(p.lotes.filter { it.getLong("revisionBase") == p.revision })))
        }
        server.route("POST", "$captura/hero-image/candidatos") { call ->
            val p = puesto(call, gestiona = true)
            val body = call.json()
            vigente(p, body)
            StandInServer.ok(candidatos(p, body))
        }
        server.route("PUT", "$captura/hero-image") { call ->
            val p = puesto(call, gestiona = true)
            val body = call.json()
            unaVez(body.getString("requestId")) {
                vigente(p, body)
                val lote = p.lotes.firstOrNull { it.getString("batchId") == body.getString("batchId") } ?: refuse(422, "hero_batch_unknown")
                val candidato = lote.getJSONArray("candidatos").let { a -> (0 until a.length()).map(a::getJSONObject) }
                    .firstOrNull { it.getString("catalogImageId") == body.getString("catalogImageId") } ?: refuse(422, "hero_image_not_in_batch")
                p.data.put("heroImage", JSONObject().put("catalogImageId", candidato.getString("catalogImageId"))
                    .put("provider", candidato.getString("provider")).put("providerAssetId", candidato.getString("providerAssetId"))
                    .put("previewUrl", candidato.getString("previewUrl")).put("sourceUrl", candidato.getString("sourceUrl"))
                    .put("description", candidato.getString("description")).put("credit", candidato.getString("credit"))
                    .put("contextHash", lote.getString("contextHash")).put("confirmedAt", Instant.now().toString()))
                p.revision += 1
                guardada(p)
            }.let { respuesta ->
                if (confirmacionesHeroPerdidas > 0) { confirmacionesHeroPerdidas--; refuse(503, "service_unavailable") }
                respuesta
            }
        }
        for (sufijo in listOf("importar-pdf", "importar-documento")) server.route("POST", "$captura/$sufijo") { call ->
            val p = puesto(call, gestiona = true)
            val body = call.json()
            vigente(p, body, "version_conflict")
            StandInServer.ok(importar(p, body.getJSONArray("archivos"), sufijo == "importar-pdf"))
        }
    }

    private fun propuesta(campo: String, texto: String, funcionId: String?) = JSONObject()
        .put("id", UUID.randomUUID().toString()).put("campo", campo).put("texto", oracion(texto)).put("fuente", texto)
        .put("funcionId", funcionId ?: JSONObject.NULL)

    /** The conversational step [etapa] worked out from [texto] and the stored capture. */
    private fun conversar(p: Puesto, etapa: String, texto: String): JSONObject {
        val d = p.data
        val r = JSONObject().put("puestoId", p.id).put("organizacionId", p.organizacionId).put("revisionBase", p.revision)
            .put("mensaje", "").put("preguntas", JSONArray()).put("resumen", "").put("objetivo", "").put("propuestas", JSONArray())
            .put("jornada", JSONArray()).put("correcciones", JSONArray()).put("huellaOrtografia", "").put("horarioVigente", "")
            .put("horarioPorDefecto", false).put("incluirOrganizacionEnRevision", false).put("revisionOrganizacionId", "")
            .put("descripcionSimplificada", false)
        when (etapa) {
            "EVALUAR_NECESIDAD", "GENERAR_FUNCIONES" -> {
                val fuente = if (etapa == "EVALUAR_NECESIDAD") texto else texto.ifBlank { d.optString("relato") }
                val frases = frases(fuente)
                // A need with fewer than three sentences says too little to group functions from.
                if (frases.size < 3) {
                    val ultima = frases.lastOrNull()?.let { " («$it»)" }.orEmpty()
                    return r.put("tipoResultado", "ACLARAR").put("mensaje", "Necesito conocer un poco más el puesto.")
                        .put("preguntas", JSONArray(listOf(
                            "Además de lo que contaste$ultima, ¿qué otras tareas hará habitualmente la persona que ocupe el puesto de ${d.optString("nombre")}?",
                            "¿Qué resultado esperas que consiga en sus primeros meses?",
                        ).take(if (frases.size == 2) 1 else 2)))
                }
                val propuestas = JSONArray()
                frases.drop(1).take(5).forEach { propuestas.put(propuesta("FUNCION", it, UUID.randomUUID().toString())) }
                return if (etapa == "EVALUAR_NECESIDAD") r.put("tipoResultado", "REVISAR_NECESIDAD")
                    .put("mensaje", "Encontré ${propuestas.length()} actividades en tu relato.")
                    .put("resumen", "Buscas a alguien para el puesto de ${d.optString("nombre")}: " + frases.joinToString(" ") { oracion(it) })
                    .put("objetivo", oracion(frases.first())).put("propuestas", propuestas)
                else r.put("tipoResultado", "REVISAR_FUNCIONES").put("propuestas", propuestas)
            }
            "INTERPRETAR_HORARIO" -> {
                val bloques = horario(texto)
                if (bloques.length() == 0) return r.put("tipoResultado", "ACLARAR").put("horarioVigente", texto)
                    .put("preguntas", JSONArray().put("En \"$texto\" no encontré los días y las horas. ¿Qué días trabaja y a qué hora empieza y termina?"))
                val minutos = (0 until bloques.length()).map(bloques::getJSONObject)
                    .sumOf { (it.getInt("salidaMinuto") - it.getInt("entradaMinuto")) * it.getJSONArray("dias").length() }
                return r.put("tipoResultado", "REVISAR_HORARIO").put("jornada", bloques).put("minutosSemanalesContrato", minutos)
                    .put("horarioVigente", texto)
            }
            "REVISAR_ORTOGRAFIA" -> {
                val captura = CapturaJson.read(d)
                val correcciones = JSONArray()
                reglas.textosParaOrtografia(captura).forEach { t ->
                    val corregido = corregir(t.original)
                    if (corregido != t.original) correcciones.put(JSONObject().put("id", t.id).put("campo", t.campo.name)
                        .put("funcionId", t.funcionId ?: JSONObject.NULL).put("original", t.original).put("corregido", corregido)
                        .put("tipoRevision", "ORTOGRAFIA"))
                }
                return r.put("tipoResultado", "REVISAR_ORTOGRAFIA").put("correcciones", correcciones)
                    .put("mensaje", "${correcciones.length()} textos con cambios propuestos.")
                    .put("huellaOrtografia", reglas.huellaOrtografia(captura.copy(flujo = captura.flujo.copy(incluirOrganizacionEnRevision = false, revisionOrganizacionId = ""))))
            }
            else -> refuse(422, "etapa_invalid")
        }
    }

    /** Questions for candidates built from the position's objective and functions. */
    private fun preguntas(d: JSONObject): JSONArray {
        val opciones = JSONArray(NIVELES.mapIndexed { i, etiqueta -> JSONObject().put("valor", i).put("etiqueta", etiqueta) })
        val preguntas = JSONArray()
        d.optString("objetivo").takeIf { it.isNotBlank() }?.let {
            preguntas.put(JSONObject().put("id", "objetivo").put("referencia", "OBJETIVO").put("tipo", "EXPERIENCIA")
                .put("texto", "¿Cuánta experiencia tienes en: ${it.trimEnd('.')}?").put("opciones", opciones)
                .apply { if (!d.isNull("experienciaObjetivo") && d.has("experienciaObjetivo")) put("nivelRequerido", d.getInt("experienciaObjetivo")) })
        }
        val funciones = d.getJSONArray("funciones")
        for (i in 0 until funciones.length()) {
            val f = funciones.getJSONObject(i)
            val id = "funcion-" + f.getString("id")
            preguntas.put(JSONObject().put("id", id).put("referencia", "FUNCION:" + f.getString("id")).put("tipo", "EXPERIENCIA")
                .put("texto", "¿Cuánta experiencia tienes en: ${f.getString("texto").trimEnd('.')}?").put("opciones", opciones)
                .apply { if (f.has("nivel") && !f.isNull("nivel")) put("nivelRequerido", f.getInt("nivel")) })
            f.optString("detalle").takeIf { it.isNotBlank() && it != "No aplica" }?.let { detalle ->
                preguntas.put(JSONObject().put("id", "$id-detalle").put("referencia", "DETALLE_FUNCION:" + f.getString("id"))
                    .put("tipo", "EXPERIENCIA").put("texto", "¿Has trabajado con $detalle?").put("opciones", opciones)
                    .put("condicionPreguntaId", id).put("condicionMinimo", 1))
            }
        }
        return preguntas
    }

    /**
     * A batch of up to three catalog images: around [anchor] (the images sharing most of its
     * words) or, on a fresh search, those whose words best match the position's texts; images the
     * app has seen are left out.
     */
    private fun candidatos(p: Puesto, body: JSONObject): JSONObject {
        val d = p.data
        val reset = body.optBoolean("reset")
        val anchor = body.optString("anchorCatalogImageId").takeUnless { body.isNull("anchorCatalogImageId") || it.isBlank() }
        val vistos = body.getJSONArray("excludeCatalogImageIds").let { a -> (0 until a.length()).map(a::getString).toSet() }
        if (p.sesionHero == null || (body.optString("sessionId").takeUnless { body.isNull("sessionId") } ?: "") != p.sesionHero) {
            p.sesionHero = UUID.randomUUID().toString(); p.refrescos = 0
        }
        if (reset && p.refrescos >= MAX_REFRESCOS) refuse(429, "hero_refresh_limit")
        if (reset) p.refrescos++
        val fuentes = mapOf(
            "FUNCIONES" to (listOf(d.optString("nombre"), d.optString("objetivo")) + d.getJSONArray("funciones").let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("texto") } }),
            "FORMACION" to listOf(d.getJSONObject("formacion").optString("formacionesAceptables")),
            "ORGANIZACION" to d.getJSONObject("contexto").let { c -> listOf(c.optString("actividadPrincipal"), c.optString("descripcionBreve")) },
        ).mapValues { (_, textos) -> textos.flatMap(::palabras).toSet() }
        val ancla = anchor?.let { imagenes[it] ?: refuse(422, "hero_anchor_unknown") }
        fun puntos(i: Imagen) = if (ancla != null) i.palabras.count { it in ancla.palabras } else fuentes.values.sumOf { f -> i.palabras.count { it in f } }
        val libres = imagenes.values.filter { it.id !in vistos && it != ancla }
        val elegidas = listOfNotNull(ancla) + libres.sortedByDescending(::puntos).take(if (ancla != null) 2 else 3)
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest(fuentes.toString().toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val lote = JSONObject().put("organizacionId", p.organizacionId).put("puestoId", p.id).put("revisionBase", p.revision)
            .put("batchId", UUID.randomUUID().toString()).put("contextHash", hash).put("sessionId", p.sesionHero)
            .put("refreshCount", p.refrescos).put("maxRefreshes", MAX_REFRESCOS).put("limitReached", p.refrescos >= MAX_REFRESCOS)
            .put("agotado", libres.size <= elegidas.size - (if (ancla != null) 1 else 0))
            .put("mensaje", if (elegidas.isEmpty()) "No hay más imágenes para este puesto." else "")
            .put("candidatos", JSONArray(elegidas.map { i ->
                JSONObject().put("catalogImageId", i.id).put("provider", "nordaza-catalogo").put("providerAssetId", "asset-" + i.id.take(8))
                    .put("previewUrl", "https://api.service.example/stand-in/imagenes/${i.id}.png")
                    .put("sourceUrl", "https://api.service.example/stand-in/imagenes/${i.id}.png")
                    .put("description", i.descripcion).put("credit", "Catálogo Nordaza")
                    .put("fuente", fuentes.maxByOrNull { (_, f) -> i.palabras.count { it in f } }?.takeIf { (_, f) -> i.palabras.any { it in f } }?.key ?: JSONObject.NULL)
            }))
        p.lotes += lote
        return lote
    }

    /**
     * Reads the files in order (the text of a PDF's pages, a text or Word/ODT document, the text a
     * page photo carries) and proposes a need, an objective and up to five functions from it.
     */
    private fun importar(p: Puesto, archivos: JSONArray, pdf: Boolean): JSONObject {
        val advertencias = JSONArray()
        val paginas = (0 until archivos.length()).map(archivos::getJSONObject).mapIndexed { i, a ->
            val bytes = Base64.getDecoder().decode(a.getString("contenidoBase64"))
            if (bytes.size > 5 * 1024 * 1024) refuse(413, if (pdf) "pdf_too_large" else "document_too_large")
            val texto = when (val tipo = a.getString("tipoMime")) {
                "application/pdf" -> textoPdf(bytes).ifBlank { refuse(422, "pdf_unreadable") }
                "text/plain", "text/markdown" -> bytes.toString(Charsets.UTF_8)
                "application/rtf" -> bytes.toString(Charsets.UTF_8).replace(Regex("\\\\[a-z]+-?\\d* ?|[{}]"), "")
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> textoZip(bytes, "word/document.xml")
                "application/vnd.oasis.opendocument.text" -> textoZip(bytes, "content.xml")
                "image/jpeg", "image/png", "image/webp" -> textoImagen(bytes)
                else -> refuse(422, "document_type_unsupported") { put("tipoMime", tipo) }
            }.trim()
            if (texto.isEmpty()) advertencias.put("No encontré texto legible en la página ${i + 1} (${a.getString("nombre")}).")
            texto
        }
        val relato = paginas.filter(String::isNotEmpty).joinToString("\n\n")
        if (relato.isBlank()) refuse(422, if (pdf) "pdf_unreadable" else "document_text_empty")
        if (relato.length > 8000) refuse(422, "document_text_too_large")
        val frases = frases(relato)
        if (frases.size > 6) advertencias.put("Encontré ${frases.size - 1} actividades; propongo las 5 primeras como funciones.")
        return JSONObject().put("puestoId", p.id).put("organizacionId", p.organizacionId).put("revisionBase", p.revision)
            .put("relato", relato).put("objetivo", oracion(frases.first())).put("advertencias", advertencias)
            .put("propuestas", JSONArray(frases.drop(1).take(5).map { propuesta("FUNCION", it, UUID.randomUUID().toString()) }))
            .put("descripcionSimplificada", false)
    }

    private fun rutasJerarquia(jerarquia: String) {
        fun grafo(org: String) = JSONObject().put("organizacionId", org).put("version", versionJerarquia[org] ?: 0L)
            .put("puestos", JSONArray(de(org).filter { it.estado != "ARCHIVADO" }.map { p ->
                JSONObject().put("puestoId", p.id).put("nombre", p.nombre).put("descripcionCompleta", p.descripcionCompleta)
                    .put("experienciaObjetivo", p.data.opt("experienciaObjetivo") ?: JSONObject.NULL)
                    .put("superiorId", p.superiorId ?: JSONObject.NULL).put("raizDeclarada", p.raizDeclarada)
                    .put("superiorRevisado", p.superiorRevisado).put("subordinadosRevisados", p.subordinadosRevisados)
            }))
        server.route("GET", jerarquia) { call ->
            rol(call, call.groups[0])
            StandInServer.ok(grafo(call.groups[0]))
        }
        server.route("PUT", "$jerarquia/puestos/([0-9a-f-]+)") { call ->
            val (org, id) = call.groups
            rol(call, org, gestiona = true)
            val body = call.json()
            unaVez(body.getString("requestId")) {
                val nuevos = body.getJSONArray("nuevosPuestos").let { a -> (0 until a.length()).map(a::getJSONObject) }
                    .associate { UUID.fromString(it.getString("puestoId")).toString() to it.getString("nombre").trim() }
                if (nuevos.any { (nuevoId, nombre) -> nombre.length !in 2..255 || todos.containsKey(nuevoId) }) refuse(422, "hierarchy_new_position_invalid")
                val p = del(org, id)
                // Ids named in the request: existing positions of the organization, or the new ones it adds.
                fun puesto(ref: String): Puesto? = if (ref in nuevos) null else del(org, ref)
                fun superiores(desde: Puesto?) = generateSequence(desde) { it.superiorId?.let(todos::get) }
                val accion = body.getString("accion")
                val superiorId = if (body.isNull("superiorId")) null else body.getString("superiorId")
                val subordinadosIds = body.getJSONArray("subordinadosIds").let { a -> (0 until a.length()).map(a::getString) }
                // A relation that closes a loop in the stored hierarchy is refused, whatever version the app saw.
                val ciclo = when (accion) {
                    "SUPERIOR" -> superiorId == id || superiores(superiorId?.let(::puesto)).any { it === p }
                    "SUBORDINADOS" -> subordinadosIds.any { ref -> ref == id || puesto(ref).let { s -> s != null && superiores(p).any { it === s } } }
                    else -> refuse(422, "hierarchy_action_invalid")
                }
                if (ciclo) refuse(422, "hierarchy_cycle")
                if (body.getLong("expectedVersion") != (versionJerarquia[org] ?: 0L)) refuse(409, "hierarchy_version_conflict")
                nuevos.forEach { (nuevoId, nombre) -> crear(org, nombre, nuevoId) }
                if (accion == "SUPERIOR") {
                    p.superiorId = superiorId
                    p.raizDeclarada = superiorId == null && body.getBoolean("raizDeclarada")
                    p.superiorRevisado = true
                } else {
                    val subordinados = subordinadosIds.map { del(org, it) }
                    de(org).filter { it.superiorId == p.id && it !in subordinados }.forEach { it.superiorId = null }
                    subordinados.forEach { it.superiorId = p.id; it.raizDeclarada = false; it.superiorRevisado = true }
                    p.subordinadosRevisados = true
                }
                versionJerarquia[org] = (versionJerarquia[org] ?: 0L) + 1
                grafo(org)
            }
        }
    }

    private fun imagenesIniciales() {
        imagen("Persona soldando piezas metálicas en un taller", "soldar", "soldadura", "metal", "taller", "pieza", "estructura")
        imagen("Operario de torno mecanizando una pieza", "torno", "mecanizar", "pieza", "taller", "metal", "fabricación")
        imagen("Técnico revisando una máquina industrial", "mantenimiento", "máquina", "reparar", "averías", "taller", "revisar")
        imagen("Persona atendiendo a clientes en un mostrador", "atender", "clientes", "venta", "mostrador", "caja", "tienda")
        imagen("Equipo de cocina preparando platos", "cocina", "cocinar", "platos", "alimentos", "restaurante", "preparar")
        imagen("Enfermera atendiendo a un paciente", "paciente", "enfermería", "salud", "clínica", "cuidar", "atender")
        imagen("Persona conduciendo una furgoneta de reparto", "conducir", "reparto", "entregas", "vehículo", "ruta", "pedidos")
        imagen("Almacén con persona preparando pedidos", "almacén", "pedidos", "inventario", "cargar", "preparar", "logística")
        imagen("Persona trabajando con hojas de cálculo en una oficina", "oficina", "facturas", "contabilidad", "informes", "administración", "datos")
        imagen("Desarrolladora programando en su portátil", "programar", "software", "aplicaciones", "código", "sistemas", "datos")
        imagen("Docente explicando en un aula", "enseñar", "clases", "alumnos", "formación", "aula", "educación")
        imagen("Persona limpiando unas instalaciones", "limpieza", "limpiar", "instalaciones", "higiene", "mantenimiento", "orden")
    }

    companion object {
        const val MAX_REFRESCOS = 10
        val NIVELES = listOf("Sin experiencia", "Menos de 1 año", "De 1 a 3 años", "De 3 a 5 años", "Más de 5 años")

        /** An empty capture in the shape CapturaJson reads. */
        fun captura(id: String, organizacionId: String, nombre: String, revision: Long): JSONObject = JSONObject()
            .put("puestoId", id).put("organizacionId", organizacionId).put("revision", revision).put("nombre", nombre)
            .put("relato", "").put("versionCaptura", 9).put("objetivo", "")
            .put("contexto", JSONObject().put("nombreOrganizacion", "").put("actividadPrincipal", "")
                .put("descripcionBreve", "").put("propositoGeneral", "").put("paises", JSONArray()))
            .put("funciones", JSONArray()).put("jornada", JSONArray())
            .put("formacion", JSONObject().put("formacionesAceptables", ""))
            .put("salario", JSONObject())
            .put("flujo", JSONObject())

        /** The sentences of a text (split at stops, semicolons and line ends); questions are left out. */
        fun frases(texto: String): List<String> = texto.split(Regex("[.;\\n]+|(?<=\\?)"))
            .map { it.trim().trimStart('-', '*', '•', ' ') }.filter { it.length > 2 && !it.endsWith("?") }

        /** A sentence with a capital first letter and a final stop. */
        fun oracion(texto: String) = texto.trim().replaceFirstChar { it.uppercase() }.let { if (it.endsWith(".")) it else "$it." }

        private fun sinAcentos(texto: String) = Normalizer.normalize(texto, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

        /** A word cut to its first five letters, so that "soldar" and "soldadura" meet. */
        fun raiz(palabra: String) = sinAcentos(palabra).take(5)

        fun palabras(texto: String) = sinAcentos(texto).split(Regex("[^a-z0-9]+")).filter { it.length >= 4 }.map(::raiz)

        /**
         * The spelling review: spaces collapsed, a capital at the start and after a stop, and the
         * accent of words ending in "-cion" (atencion → atención).
         */
        fun corregir(texto: String): String = texto.replace(Regex("[ \\t]{2,}"), " ")
            .replace(Regex("\\b([A-Za-zñÑáéíóúÁÉÍÓÚ]+)cion(es)?\\b")) { m ->
                m.groupValues[1] + if (m.groupValues[2].isEmpty()) "ción" else "ciones"
            }
            .replace(Regex("(^|[.!?]\\s+)([a-zñáéíóú])")) { it.groupValues[1] + it.groupValues[2].uppercase() }

        private val DIAS = listOf("LUNES", "MARTES", "MIERCOLES", "JUEVES", "VIERNES", "SABADO", "DOMINGO")

        /**
         * Schedule blocks from a text such as "lunes a viernes de 8 a 17; sábado de 9:00 a 13:00":
         * each part names its days (single days or a range) and a start and end hour (with "a.m."/
         * "p.m." when given).
         */
        fun horario(texto: String): JSONArray {
            val bloques = JSONArray()
            for (parte in sinAcentos(texto).split(';', '\n', ',').filter(String::isNotBlank)) {
                val nombres = Regex("lunes|martes|miercoles|jueves|viernes|sabado|domingo").findAll(parte).map { DIAS.indexOf(it.value.uppercase()) }.toList()
                val dias = when {
                    nombres.size == 2 && Regex("(lunes|martes|miercoles|jueves|viernes|sabado|domingo)\\s+a\\s+").containsMatchIn(parte) -> (nombres[0]..nombres[1]).toList()
                    else -> nombres
                }
                val horas = Regex("(\\d{1,2})(?::(\\d{2}))?\\s*(a\\.?\\s*m\\.?|p\\.?\\s*m\\.?|h)?").findAll(parte.substringAfter(" de ", parte)).map { m ->
                    val n = m.groupValues[1].toInt()
                    val sufijo = m.groupValues[3]
                    val h = when { sufijo.startsWith("p") && n < 12 -> n + 12; sufijo.startsWith("a") && n == 12 -> 0; else -> n }
                    h * 60 + (m.groupValues[2].toIntOrNull() ?: 0)
                }.toList()
                if (dias.isEmpty() || horas.size < 2 || horas[1] <= horas[0]) continue
                bloques.put(JSONObject().put("dias", JSONArray(dias.map(DIAS::get))).put("entradaMinuto", horas[0]).put("salidaMinuto", horas[1]))
            }
            return bloques
        }

        /** The text shown by a PDF's page streams (the strings of its Tj and TJ operators). */
        fun textoPdf(bytes: ByteArray): String {
            val contenido = bytes.toString(Charsets.ISO_8859_1)
            return Regex("BT(.*?)ET", RegexOption.DOT_MATCHES_ALL).findAll(contenido).joinToString("\n") { bloque ->
                Regex("\\(((?:\\\\.|[^\\\\)])*)\\)").findAll(bloque.groupValues[1]).joinToString("\n") {
                    it.groupValues[1].replace(Regex("\\\\([()\\\\])"), "$1")
                }
            }
        }

        private fun textoZip(bytes: ByteArray, nombre: String): String {
            ZipInputStream(bytes.inputStream()).use { zip ->
                while (true) {
                    val entrada = zip.nextEntry ?: break
                    if (entrada.name == nombre) return zip.readBytes().toString(Charsets.UTF_8)
                        .replace(Regex("</(w:p|text:p)>"), "\n").replace(Regex("<[^>]+>"), "")
                }
            }
            throw StandInServer.Refusal(422, JSONObject().put("cause", "document_unreadable"))
        }

        /** The text a page photo carries in its PNG "Description" text chunk (the stand-in's OCR). */
        fun textoImagen(bytes: ByteArray): String {
            var i = 8
            while (i + 8 <= bytes.size) {
                val largo = java.nio.ByteBuffer.wrap(bytes, i, 4).int
                val tipo = String(bytes, i + 4, 4, Charsets.ISO_8859_1)
                if (tipo == "tEXt") {
                    val campo = String(bytes, i + 8, largo, Charsets.ISO_8859_1)
                    if (campo.substringBefore('\u0000') == "Description") return String(bytes, i + 8 + campo.indexOf('\u0000') + 1, largo - campo.indexOf('\u0000') - 1, Charsets.UTF_8)
                }
                i += 12 + largo
            }
            return ""
        }

        /** A plain PNG of one colour, with [texto] in a "Description" text chunk when given. */
        fun png(ancho: Int, alto: Int, color: Int, texto: String? = null): ByteArray {
            val filas = ByteArrayOutputStream()
            repeat(alto) { filas.write(0); repeat(ancho) { filas.write(color shr 16 and 0xff); filas.write(color shr 8 and 0xff); filas.write(color and 0xff) } }
            val comprimido = Deflater().run { setInput(filas.toByteArray()); finish(); ByteArray(filas.size() + 1024).let { b -> b.copyOf(deflate(b)) } }
            val salida = ByteArrayOutputStream()
            val out = DataOutputStream(salida)
            out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            fun chunk(tipo: String, datos: ByteArray) {
                out.writeInt(datos.size)
                val cuerpo = tipo.toByteArray(Charsets.ISO_8859_1) + datos
                out.write(cuerpo)
                out.writeInt(CRC32().apply { update(cuerpo) }.value.toInt())
            }
            chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(ancho).putInt(alto).put(8).put(2).put(0).put(0).put(0).array())
            texto?.let { chunk("tEXt", "Description".toByteArray(Charsets.ISO_8859_1) + byteArrayOf(0) + it.toByteArray(Charsets.UTF_8)) }
            chunk("IDAT", comprimido)
            chunk("IEND", ByteArray(0))
            return salida.toByteArray()
        }
    }
}
