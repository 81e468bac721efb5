/*
 * Converts offer and contract data between org.json objects and the app's Kotlin models, in both
 * directions. The reading functions pass nested data through datos(json), where scalar fields
 * become text and a missing or null value becomes "". The writing functions go the other way:
 * datos(oferta) turns numeric text into numbers or JSON null. borrador wraps that data with
 * sections, a step and an acceptance flag, recuperar nests a draft with an optional pending
 * request, solicitud builds a request body per action, and leer reads a full offer.
 */
package ai.nordaza.mobile

import org.json.JSONArray
import org.json.JSONObject

object OfertaContratoJson {
    /**
     * The isNull check comes first, so both a missing key and an explicit JSON null give "" and a
     * null written by datos(oferta) reads back as empty text; any other value comes back as its
     * text form.
     */
    private fun JSONObject.text(key: String): String =
        if (isNull(key)) "" else optString(key, "")

    private fun JSONArray.strings(): List<String> =
        (0 until length()).map { index -> getString(index) }

    /**
     * Each section must carry id, titulo and texto, or JSONException aborts the whole read; json()
     * below writes the same three keys in list order, so sections round-trip.
     */
    private fun JSONArray.sections(): List<SeccionOferta> =
        (0 until length()).map { index ->
            val item = getJSONObject(index)
            SeccionOferta(item.getString("id"), item.getString("titulo"), item.getString("texto"))
        }

    private fun List<SeccionOferta>.json(): JSONArray =
        JSONArray().also { output ->
            forEach { section ->
                output.put(JSONObject().put("id", section.id).put("titulo", section.titulo).put("texto", section.texto))
            }
        }

    /**
     * empleador, candidato, puesto, remuneracion and the etapas, funciones and componentes arrays
     * are required and throw JSONException when absent, while scalars fall back to "" through
     * text(). Only transporte is optional: a missing key or JSON null gives a null
     * TransporteOferta.
     */
    fun datos(json: JSONObject): DatosOferta = DatosOferta(
        empleador = json.getJSONObject("empleador").run {
            EmpleadorOferta(
                razonSocial = text("razonSocial"),
                identificacionTributaria = text("identificacionTributaria"),
                direccion = text("direccion"),
                representanteNombre = text("representanteNombre"),
                representanteIdentificacion = text("representanteIdentificacion"),
                representanteCargo = text("representanteCargo"),
            )
        },
        candidato = json.getJSONObject("candidato").run {
            CandidatoOferta(
                nombreCompleto = text("nombreCompleto"),
                identificacion = text("identificacion"),
                nacionalidad = text("nacionalidad"),
                direccion = text("direccion"),
                telefono = text("telefono"),
            )
        },
        puesto = json.getJSONObject("puesto").run {
            PuestoOferta(
                nombre = text("nombre"),
                objetivo = text("objetivo"),
                funciones = getJSONArray("funciones").strings(),
                direccionTrabajo = text("direccionTrabajo"),
                jornada = text("jornada"),
            )
        },
        etapas = json.getJSONArray("etapas").let { stages ->
            (0 until stages.length()).map { index ->
                stages.getJSONObject(index).run {
                    // Stage fields stay strings even though datos(oferta) writes duracionMeses and
                    // salario as numbers, so a stored number comes back as its text.
                    EtapaOferta(text("duracionMeses"), text("hito"), text("salario"))
                }
            }
        },
        fechaInicio = json.text("fechaInicio"),
        fechaFin = json.text("fechaFin"),
        remuneracion = json.getJSONObject("remuneracion").run {
            RemuneracionOferta(
                componentes = getJSONArray("componentes").strings(),
                salarioPermanencia = text("salarioPermanencia"),
                comisiones = text("comisiones"),
                bonificaciones = text("bonificaciones"),
                beneficios = text("beneficios"),
            )
        },
        paisTrabajo = json.text("paisTrabajo"),
        legislacionAplicable = json.text("legislacionAplicable"),
        transporte = json.optJSONObject("transporte")?.run {
            TransporteOferta(
                presupuestoMensual = text("presupuestoMensual"),
                condiciones = text("condiciones"),
            )
        },
    )

    /**
     * Numeric text is parsed, and text that does not parse is sent as JSON null. For example, "6"
     * months goes out as 6 and "seis" as null, while salario "1500.50" goes out as 1500.50 and
     * "1.500,50" as null. Blank dates also become null. JSON null is put explicitly because put
     * with a Kotlin null would drop the key.
     */
    fun datos(oferta: DatosOferta): JSONObject = JSONObject()
        .put("empleador", JSONObject()
            .put("razonSocial", oferta.empleador.razonSocial)
            .put("identificacionTributaria", oferta.empleador.identificacionTributaria)
            .put("direccion", oferta.empleador.direccion)
            .put("representanteNombre", oferta.empleador.representanteNombre)
            .put("representanteIdentificacion", oferta.empleador.representanteIdentificacion)
            .put("representanteCargo", oferta.empleador.representanteCargo))
        .put("candidato", JSONObject()
            .put("nombreCompleto", oferta.candidato.nombreCompleto)
            .put("identificacion", oferta.candidato.identificacion)
            .put("nacionalidad", oferta.candidato.nacionalidad)
            .put("direccion", oferta.candidato.direccion)
            .put("telefono", oferta.candidato.telefono))
        .put("puesto", JSONObject()
            .put("nombre", oferta.puesto.nombre)
            .put("objetivo", oferta.puesto.objetivo)
            .put("funciones", JSONArray(oferta.puesto.funciones))
            .put("direccionTrabajo", oferta.puesto.direccionTrabajo)
            .put("jornada", oferta.puesto.jornada))
        .put("etapas", JSONArray().also { stages ->
            oferta.etapas.forEach { stage ->
                stages.put(JSONObject()
                .put("duracionMeses", stage.duracionMeses.toIntOrNull() ?: JSONObject.NULL)
                    .put("hito", stage.hito)
                    .put("salario", stage.salario.toBigDecimalOrNull() ?: JSONObject.NULL))
            }
        })
        .put("fechaInicio", oferta.fechaInicio.ifBlank { JSONObject.NULL })
        .put("fechaFin", oferta.fechaFin.ifBlank { JSONObject.NULL })
        .put("remuneracion", JSONObject()
            .put("componentes", JSONArray(oferta.remuneracion.componentes))
            .put("salarioPermanencia", oferta.remuneracion.salarioPermanencia.toBigDecimalOrNull() ?: JSONObject.NULL)
            .put("comisiones", oferta.remuneracion.comisiones)
            .put("bonificaciones", oferta.remuneracion.bonificaciones)
            .put("beneficios", oferta.remuneracion.beneficios))
        .put("paisTrabajo", oferta.paisTrabajo)
        .put("legislacionAplicable", oferta.legislacionAplicable)
        .put("transporte", oferta.transporte?.let { transport ->
            JSONObject()
                .put("presupuestoMensual", transport.presupuestoMensual.toBigDecimalOrNull() ?: JSONObject.NULL)
                .put("condiciones", transport.condiciones)
        } ?: JSONObject.NULL)

    /**
     * paso must name an existing PasoOferta constant, or valueOf throws IllegalArgumentException;
     * a missing aceptacionResponsabilidad counts as false.
     */
    fun borrador(json: JSONObject): BorradorOferta = BorradorOferta(
        datos = datos(json.getJSONObject("datos")),
        secciones = json.getJSONArray("secciones").sections(),
        paso = PasoOferta.valueOf(json.getString("paso")),
        aceptacionResponsabilidad = json.optBoolean("aceptacionResponsabilidad", false),
    )

    fun borrador(oferta: BorradorOferta): JSONObject {
        // Starting from the sending form keeps every key present. The loop below relies on
        // datos(oferta) writing one etapas object per stage in the same order, so index i matches
        // stage i.
        val datos = datos(oferta.datos)
        // Drafts keep the numeric fields as typed text instead of parsed numbers
        oferta.datos.etapas.forEachIndexed { index, stage ->
            datos.getJSONArray("etapas").getJSONObject(index)
                .put("duracionMeses", stage.duracionMeses)
                .put("salario", stage.salario)
        }
        // Without this override, a half-typed amount such as "1.500," would be saved as null and
        // lost when the draft is reopened.
        datos.getJSONObject("remuneracion")
            .put("salarioPermanencia", oferta.datos.remuneracion.salarioPermanencia)
        // The transporte object exists only when transport is non-null; otherwise datos(oferta)
        // stored JSON null there and getJSONObject would throw.
        oferta.datos.transporte?.let { transport ->
            datos.getJSONObject("transporte")
                .put("presupuestoMensual", transport.presupuestoMensual)
        }
        return JSONObject()
            .put("datos", datos)
            .put("secciones", oferta.secciones.json())
            .put("paso", oferta.paso.name)
            .put("aceptacionResponsabilidad", oferta.aceptacionResponsabilidad)
    }

    /**
     * pendiente is optional and gives null when missing or null; the ids, version and draft are
     * required.
     */
    fun recuperar(json: JSONObject): RecuperacionOferta = RecuperacionOferta(
        procesoId = json.getString("procesoId"),
        aplicacionId = json.getString("aplicacionId"),
        version = json.getLong("version"),
        borrador = borrador(json.getJSONObject("borrador")),
        pendiente = json.optJSONObject("pendiente")?.run {
            // Within the pending request only borrador may be absent, and a blank or missing
            // huella becomes null, matching the JSON null that recuperar(oferta) writes.
            SolicitudOferta(
                requestId = getString("requestId"),
                procesoId = getString("procesoId"),
                aplicacionId = getString("aplicacionId"),
                expectedVersion = getLong("expectedVersion"),
                accion = AccionOferta.valueOf(getString("accion")),
                borrador = optJSONObject("borrador")?.let(::borrador),
                tipos = getJSONArray("tipos").strings(),
                huella = text("huella").ifBlank { null },
            )
        },
    )

    /**
     * Both the top-level draft and the pending request's draft go through borrador(oferta), so
     * numeric fields keep their typed text, and absent parts are written as explicit JSON null.
     */
    fun recuperar(oferta: RecuperacionOferta): JSONObject = JSONObject()
        .put("procesoId", oferta.procesoId)
        .put("aplicacionId", oferta.aplicacionId)
        .put("version", oferta.version)
        .put("borrador", borrador(oferta.borrador))
        .put("pendiente", oferta.pendiente?.let { request ->
            JSONObject()
                .put("requestId", request.requestId)
                .put("procesoId", request.procesoId)
                .put("aplicacionId", request.aplicacionId)
                .put("expectedVersion", request.expectedVersion)
                .put("accion", request.accion.name)
                .put("borrador", request.borrador?.let(::borrador) ?: JSONObject.NULL)
                .put("tipos", JSONArray(request.tipos))
                .put("huella", request.huella ?: JSONObject.NULL)
        } ?: JSONObject.NULL)

    /**
     * Every body carries requestId and expectedVersion; procesoId and aplicacionId are not
     * written. Any action other than GUARDAR or GENERAR sends just those two fields.
     */
    fun solicitud(oferta: SolicitudOferta): JSONObject {
        val json = JSONObject()
            .put("requestId", oferta.requestId)
            .put("expectedVersion", oferta.expectedVersion)
        if (oferta.accion == AccionOferta.GUARDAR) {
            // A GUARDAR request without a draft throws IllegalArgumentException here, before the
            // data is added.
            val draft = requireNotNull(oferta.borrador)
            // This uses datos, not borrador, so the body carries parsed numbers or nulls; for
            // example, salario "2000" becomes 2000.
            json.put("datos", datos(draft.datos))
            json.put("aceptacionResponsabilidad", draft.aceptacionResponsabilidad)
            // huella goes out under revisionHuella, the key leer reads it from.
            json.put("revisionHuella", oferta.huella ?: JSONObject.NULL)
        }
        if (oferta.accion == AccionOferta.GENERAR) {
            json.put("tipos", JSONArray(oferta.tipos))
        }
        return json
    }

    /**
     * Several fields come from differently named keys: salarioMinimoOferta from minimoOfertado,
     * huella from revisionHuella, and faltantes from each pregunta in pendientes. Unlike
     * borrador(json), aceptacionResponsabilidad is required here, and blank optional texts become
     * null.
     */
    fun leer(json: JSONObject): OfertaContrato = OfertaContrato(
        procesoId = json.getString("procesoId"),
        aplicacionId = json.getString("aplicacionId"),
        version = json.getLong("version"),
        datos = datos(json.getJSONObject("datos")),
        moneda = json.getString("moneda"),
        periodicidad = json.getString("periodicidad"),
        salarioMinimoOferta = json.text("minimoOfertado").ifBlank { null },
        secciones = json.getJSONArray("secciones").sections(),
        documentos = json.getJSONArray("documentos").let { items ->
            (0 until items.length()).map { index ->
                items.getJSONObject(index).run {
                    // Each document needs documentoId and tipo, or JSONException is thrown.
                    DocumentoOferta(getString("documentoId"), getString("tipo"))
                }
            }
        },
        enlaceCandidato = json.text("enlaceCandidato").ifBlank { null },
        telefonoWhatsApp = json.text("telefonoWhatsApp").ifBlank { null },
        huella = json.text("revisionHuella").ifBlank { null },
        faltantes = json.getJSONArray("pendientes").let { items ->
            (0 until items.length()).map { index -> items.getJSONObject(index).getString("pregunta") }
        },
        aceptacionResponsabilidad = json.getBoolean("aceptacionResponsabilidad"),
        revision = json.optJSONObject("revision")?.run {
            // revision as a whole is optional, but once it is present, contenidoHuella and each
            // correction's campo, original and propuesto are required.
            RevisionOferta(
                contenidoHuella = getString("contenidoHuella"),
                correcciones = getJSONArray("correcciones").let { items ->
                    (0 until items.length()).map { index ->
                        items.getJSONObject(index).run {
                            CorreccionOferta(
                                campo = getString("campo"),
                                original = getString("original"),
                                propuesto = getString("propuesto"),
                            )
                        }
                    }
                },
            )
        },
    )
}
