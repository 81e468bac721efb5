/*
 * Converts structured-interview data between org.json objects and the app's Kotlin models, in both
 * directions. sesion reads a full interview session and then runs a chain of require checks on the
 * references between its parts, so a broken payload throws rather than returning a partial model.
 * borrador, solicitud and recuperar write and read three nested shapes: the editable draft, a
 * pending submission that adds a request id and expected version to that draft, and a recovery
 * record that holds both. Free-form answer values are stored as ValorEntrevista, holding canonical
 * JSON text, so equal values give equal strings.
 */
package ai.nordaza.mobile

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object EntrevistaEstructuradaJson {
    fun sesion(p: JSONObject): SesionEntrevista {
        // Each get call throws JSONException when its key is missing or has the wrong type, while
        // opt calls fall back to "" or null. When "resultado" is absent, the default has no
        // percentage and 0 evaluated out of the capability count: five capabilities give (null, 0,
        // 5), which keeps the rule in resultado that a percentage exists only once something is
        // evaluated.
        val entrevistaAplicada = SesionEntrevista(
            procesoId = p.getString("procesoId"),
            aplicacionId = p.getString("aplicacionId"),
            version = p.getLong("version"),
            estado = p.getString("estado"),
            pasoActual = p.getString("pasoActual"),
            nombrePuesto = p.getString("nombrePuesto"),
            nombreOrganizacion = p.getString("nombreOrganizacion"),
            nombreCandidato = p.getString("nombreCandidato"),
            reserva = p.getJSONObject("reserva").let {
                ReservaEstructurada(
                    it.getString("reservaId"),
                    it.getString("inicio"),
                    it.getString("fin"),
                    it.getString("zonaHoraria")
                )
            },
            introduccion = p.getJSONObject("introduccion").let {
                IntroduccionEntrevista(
                    (0 until it.getJSONArray("rompehielo").length()).map {
                        indice -> it.getJSONArray("rompehielo").getString(indice)
                    },
                    it.getString("resumenEmpresa"),
                    it.getString("resumenPuesto")
                )
            },
            verificaciones = p.getJSONArray("verificaciones").objects().map {
                // requireNotNull fails the whole parse when an editor option has a missing or null
                // "valor".
                DatoVerificacionEntrevista(
                    it.getString("campo"),
                    it.getString("etiqueta"),
                    it.texto("valor"),
                    it.getBoolean("verificado"),
                    it.optString("observaciones", ""),
                    it.texto("campoPrincipal"),
                    it.optJSONObject("editor")?.let { editor ->
                        EditorRectificacion(
                            editor.getString("tipo"),
                            editor.valor("valorOriginal"),
                            editor.optJSONArray("opciones")?.objects()?.map { opcion ->
                                OpcionRectificacion(
                                    requireNotNull(opcion.valor("valor")),
                                    opcion.getString("etiqueta")
                                )
                            }.orEmpty()
                        )
                    },
                    it.valor("valorConfirmado"),
                    it.texto("textoConfirmado"),
                    it.texto("capacidadId")
                )
            },
            capacidades = p.getJSONArray("capacidades").objects().map {
                CapacidadEntrevista(
                    it.getString("capacidadId"),
                    it.getString("referencia"),
                    it.getString("texto"),
                    it.entero("nivelDeclarado"),
                    it.getString("etiquetaNivel"),
                    it.texto("lugarDeclarado"),
                    it.getString("pregunta"),
                    it.entero("calificacion"),
                    it.optString("observaciones", ""),
                    it.booleano("autorizaReferencia"),
                    it.texto("referenciaId")
                )
            },
            escala = p.getJSONArray("escala").objects().map {
                OpcionEvaluacionEntrevista(it.getInt("valor"), it.getString("etiqueta"))
            },
            pasos = p.getJSONArray("pasos").objects().map {
                PasoEntrevista(
                    it.getString("id"),
                    it.getString("tipo"),
                    it.getString("titulo"),
                    it.texto("campo"),
                    it.texto("capacidadId")
                )
            },
            observacionesGenerales = p.optString("observacionesGenerales", ""),
            actitud = actitud(p),
            resultado = p.optJSONObject("resultado")?.let { resultado(it) } ?: ResultadoEntrevista(
                null,
                0,
                p.getJSONArray("capacidades").length()
            ),
            referencias = p.optJSONArray("referencias")?.objects()?.map {
                // texto turns a blank "lugar" into null, so both an empty and an absent place
                // become "No declarado".
                ReferenciaEntrevista(
                    it.getString("referenciaId"),
                    it.texto("lugar") ?: "No declarado",
                    it.texto("nombreJefe"),
                    it.texto("telefonoJefe"),
                    it.booleano("autoriza"),
                    it.texto("inicioMes"),
                    it.texto("finMes"),
                    it.texto("motivoFinalizacion")
                )
            }.orEmpty()
        )
        // The state must be BORRADOR or FINALIZADA, the version must be non-negative and there
        // must be at least one step.
        require(
            entrevistaAplicada.version >= 0 &&
                entrevistaAplicada.estado in setOf("BORRADOR", "FINALIZADA") &&
                entrevistaAplicada.pasos.isNotEmpty()
        )
        // Step ids must be unique, and pasoActual must name one of them: steps [a, b] with
        // pasoActual "c" fail.
        require(
            entrevistaAplicada.pasos.map { it.id }.distinct().size ==
                entrevistaAplicada.pasos.size &&
                entrevistaAplicada.pasos.any { it.id == entrevistaAplicada.pasoActual }
        )
        // The scale must be exactly 1, 2, 3, 4 in this order, so [1, 2, 4, 3] or [1, 2, 3] fail.
        require(entrevistaAplicada.escala.map { it.valor } == listOf(1, 2, 3, 4))
        // The declared level allows 0 while the rating starts at 1, and null passes for both.
        require(entrevistaAplicada.capacidades.all { capacidad ->
            (capacidad.nivelDeclarado in 0..4 || capacidad.nivelDeclarado == null) &&
                (capacidad.calificacion in 1..4 || capacidad.calificacion == null)
        })
        require(
            entrevistaAplicada.capacidades.map { it.capacidadId }.distinct().size ==
                entrevistaAplicada.capacidades.size
        )
        require(
            entrevistaAplicada.verificaciones.map { it.campo }.distinct().size ==
                entrevistaAplicada.verificaciones.size
        )
        // A verification tied to a capability must point to a capability id in this session.
        require(
            entrevistaAplicada.verificaciones.all { verificacion ->
                verificacion.capacidadId == null || entrevistaAplicada.capacidades.any {
                    it.capacidadId == verificacion.capacidadId
                }
            }
        )
        require(
            entrevistaAplicada.referencias.map { it.referenciaId }.distinct().size ==
                entrevistaAplicada.referencias.size
        )
        // References are parsed first and become an empty list when absent, so without
        // "referencias" any capability with a referenciaId fails here.
        require(
            entrevistaAplicada.capacidades.all { capacidad ->
                capacidad.referenciaId == null || entrevistaAplicada.referencias.any {
                    it.referenciaId == capacidad.referenciaId
                }
            }
        )
        require(
            entrevistaAplicada.verificaciones.all {
                it.editor == null || it.editor.tipo in setOf(
                    "TEXTO",
                    "FECHA",
                    "SI_NO",
                    "OPCIONES",
                    "ESTUDIOS",
                    "DIRECCION",
                    "DISPONIBILIDAD",
                    "MONTO"
                )
            }
        )
        // campoPrincipal links only one level deep: the target field must exist, must differ from
        // the field itself and must have no campoPrincipal of its own. The chain A→B→C fails
        // because B has one.
        require(
            entrevistaAplicada.verificaciones.all { verificacion ->
                verificacion.campoPrincipal == null || (
                    verificacion.campoPrincipal != verificacion.campo &&
                        entrevistaAplicada.verificaciones.any {
                            it.campo == verificacion.campoPrincipal &&
                                it.campoPrincipal == null
                        }
                    )
            }
        )
        // A DATO step needs a verification with its field, and a CAPACIDAD step needs a capability
        // with its id. A null campo never matches because verification fields come from getString.
        require(
            entrevistaAplicada.pasos.all { paso ->
                paso.tipo in setOf(
                    "INTRODUCCION",
                    "RESUMEN",
                    "DATO",
                    "CAPACIDAD",
                    "CIERRE"
                ) && (
                    paso.tipo != "DATO" ||
                        entrevistaAplicada.verificaciones.any { it.campo == paso.campo }
                    ) && (
                    paso.tipo != "CAPACIDAD" ||
                        entrevistaAplicada.capacidades.any { it.capacidadId == paso.capacidadId }
                    )
            }
        )
        return entrevistaAplicada
    }

    /**
     * Writes the draft for the reader below. A null valorConfirmado, a null actitud and an empty
     * reference list are left out, while a null rating or month is written as JSONObject.NULL.
     * Both forms read back as null or empty, so the round trip keeps the same values.
     */
    fun borrador(b: BorradorEntrevista): JSONObject = JSONObject()
        .put("estado", b.estado)
        .put("pasoActual", b.pasoActual)
        .put(
            "verificaciones",
            JSONArray(b.verificaciones.map { verificacion ->
                JSONObject()
                    .put("campo", verificacion.campo)
                    .put("verificado", verificacion.verificado)
                    .put("observaciones", verificacion.observaciones)
                    .apply {
                        // valor turns the stored canonical text back into a JSON value, so an
                        // object answer is nested as an object and not as a quoted string.
                        verificacion.valorConfirmado?.let { put("valorConfirmado", valor(it)) }
                    }
            })
        )
        .put(
            "evaluaciones",
            JSONArray(b.evaluaciones.map { evaluacion ->
                JSONObject()
                    .put("capacidadId", evaluacion.capacidadId)
                    .put("calificacion", evaluacion.calificacion ?: JSONObject.NULL)
                    .put("observaciones", evaluacion.observaciones)
            })
        )
        .put("observacionesGenerales", b.observacionesGenerales)
        .apply { b.actitud?.let { put("actitud", it) } }
        .apply {
            if (b.referencias.isNotEmpty()) {
                put(
                    "referencias",
                    JSONArray(
                        b.referencias.map { referencia ->
                            JSONObject()
                                .put("referenciaId", referencia.referenciaId)
                                .put("inicioMes", referencia.inicioMes ?: JSONObject.NULL)
                                .put("finMes", referencia.finMes ?: JSONObject.NULL)
                                .put(
                                    "motivoFinalizacion",
                                    referencia.motivoFinalizacion ?: JSONObject.NULL
                                )
                        }
                    )
                )
            }
        }

    /**
     * Reads the draft written above. Unlike sesion, the observation texts use getString here and
     * are required, and ratings are read without a range check.
     */
    fun borrador(p: JSONObject): BorradorEntrevista = BorradorEntrevista(
        pasoActual = p.getString("pasoActual"),
        estado = p.getString("estado"),
        verificaciones = p.getJSONArray("verificaciones").objects().map {
            VerificacionEntrevista(
                it.getString("campo"),
                it.getBoolean("verificado"),
                it.getString("observaciones"),
                it.valor("valorConfirmado")
            )
        },
        evaluaciones = p.getJSONArray("evaluaciones").objects().map {
            EvaluacionEntrevista(
                it.getString("capacidadId"),
                it.entero("calificacion"),
                it.getString("observaciones")
            )
        },
        observacionesGenerales = p.getString("observacionesGenerales"),
        actitud = actitud(p),
        referencias = p.optJSONArray("referencias")?.objects()?.map {
            NotaReferenciaEntrevista(
                it.getString("referenciaId"),
                it.texto("inicioMes"),
                it.texto("finMes"),
                it.texto("motivoFinalizacion")
            )
        }.orEmpty()
    )

    /**
     * Adds request fields on top of the draft JSON. UUID.fromString throws on a malformed id, and
     * toString writes it in lowercase hyphenated form, so "ABCDEF00-…" is sent in lowercase.
     */
    fun solicitud(s: SolicitudEstructurada): JSONObject = borrador(s.borrador)
        .put("requestId", UUID.fromString(s.requestId).toString())
        .put("expectedVersion", s.expectedVersion)

    /**
     * The pending submission is nested whole, draft fields included, or written as JSON null when
     * there is none.
     */
    fun recuperar(r: RecuperacionEstructurada): JSONObject = JSONObject()
        .put("procesoId", r.procesoId)
        .put("aplicacionId", r.aplicacionId)
        .put("version", r.version)
        .put("borrador", borrador(r.borrador))
        .put("pendiente", r.pendiente?.let(::solicitud) ?: JSONObject.NULL)

    /**
     * solicitud does not write procesoId or aplicacionId, so the pending request takes them from
     * the outer record. Its draft is read from the same nested object, because solicitud puts the
     * draft fields at that object's top level.
     */
    fun recuperar(p: JSONObject): RecuperacionEstructurada = RecuperacionEstructurada(
        p.getString("procesoId"),
        p.getString("aplicacionId"),
        p.getLong("version"),
        borrador(p.getJSONObject("borrador")),
        p.optJSONObject("pendiente")?.let {
            SolicitudEstructurada(
                it.getString("requestId"),
                p.getString("procesoId"),
                p.getString("aplicacionId"),
                it.getLong("expectedVersion"),
                borrador(it)
            )
        }
    )

    /**
     * A missing key, JSON null or a blank string all give null.
     */
    private fun JSONObject.texto(clave: String): String? = if (isNull(clave)) {
        null
    } else {
        getString(clave).takeIf(String::isNotBlank)
    }

    /**
     * A missing key or JSON null gives null, and any other value goes through getInt.
     */
    private fun JSONObject.entero(clave: String): Int? = if (isNull(clave)) {
        null
    } else {
        getInt(clave)
    }

    /**
     * Keeps a missing or null flag distinct from false.
     */
    private fun JSONObject.booleano(clave: String): Boolean? = if (isNull(clave)) {
        null
    } else {
        getBoolean(clave)
    }

    /**
     * A missing key or JSON null gives null. Any other value (string, number, boolean, object or
     * array) is wrapped as its canonical text.
     */
    internal fun JSONObject.valor(k: String): ValorEntrevista? = if (has(k) && !isNull(k)) {
        valor(get(k))
    } else {
        null
    }

    /**
     * Parses the stored text back into an org.json value: the text {"a":1} yields a JSONObject and
     * "x" in quotes yields a String.
     */
    internal fun valor(value: ValorEntrevista): Any = JSONTokener(value.json).nextValue()

    /**
     * Sorting the keys makes {"b":1,"a":"x"} and {"a":"x","b":1} both become {"a":"x","b":1}, so
     * the two wrapped values compare equal.
     */
    internal fun valor(value: Any): ValorEntrevista = ValorEntrevista(canonico(value))

    // Texto JSON con las claves ordenadas, para que valores iguales den el mismo texto.
    private fun canonico(valor: Any): String = when (valor) {
        is JSONObject -> valor.keys().asSequence().toList().sorted().joinToString(
            prefix = "{",
            postfix = "}",
            separator = ","
        ) { clave -> "${JSONObject.quote(clave)}:${canonico(valor.get(clave))}" }
        is JSONArray -> (0 until valor.length()).joinToString(
            prefix = "[",
            postfix = "]",
            separator = ","
        ) { posicion -> canonico(valor.get(posicion)) }
        is String -> JSONObject.quote(valor)
        else -> valor.toString()
    }

    /**
     * A missing or blank attitude gives null. Any other text must exactly match the name of an
     * ActitudEntrevista entry, with case counted, or require throws.
     */
    internal fun actitud(p: JSONObject): String? = p.texto("actitud")?.also {
        require(ActitudEntrevista.entries.any { actitud -> actitud.name == it })
    }

    /**
     * Used by sesion only when "resultado" is present. The percentage may be JSON null, but both
     * counts are required integers.
     */
    internal fun resultado(p: JSONObject): ResultadoEntrevista {
        val resultado = ResultadoEntrevista(
            if (p.isNull("porcentaje")) null else p.getDouble("porcentaje"),
            p.getInt("evaluadas"),
            p.getInt("total")
        )
        // Counts must be non-negative with evaluated ≤ total. A percentage, when present, must be
        // finite and within 25 to 100, so 3 of 5 with 20.0 fails.
        require(resultado.total >= 0 && resultado.evaluadas >= 0 &&
            resultado.evaluadas <= resultado.total &&
            (resultado.porcentaje == null ||
                (resultado.porcentaje.isFinite() && resultado.porcentaje in 25.0..100.0)))
        // A percentage must be present exactly when something is evaluated: 0 evaluated with 50.0
        // fails, and 2 evaluated with null fails.
        require((resultado.evaluadas == 0) == (resultado.porcentaje == null))
        return resultado
    }

    /**
     * getJSONObject throws when an element is not an object, so a stray string in an array fails
     * the whole parse.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
}
