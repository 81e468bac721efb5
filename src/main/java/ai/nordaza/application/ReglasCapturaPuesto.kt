/*
 * Checks, completes and rewrites a job-position capture (CapturaPuesto), then turns a finished one
 * into a questionnaire. validarBorrador gathers rule violations as string codes, and pendientes
 * lists the answers still missing as field/question pairs; both branch on versionCaptura so a
 * draft keeps the rules of its capture version. Text edits all pass through cambiarTexto, whether
 * they come from a spelling correction (aplicarCorreccionOrtografica) or a batch of proposals
 * (aplicarPropuestas), and an edit is kept only when the edited draft validates with no errors.
 * huellaOrtografia hashes the texts offered for review, so pendientes can tell when they changed
 * after review. generarPreguntas demands zero errors and zero pending items, then emits questions
 * with name-based UUID ids.
 */
package ai.nordaza.application

import ai.nordaza.domain.AlcanceViaje
import ai.nordaza.domain.CampoTextoCaptura
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.CorreccionOrtografica
import ai.nordaza.domain.DiaSemana
import ai.nordaza.domain.FormatoHorario
import ai.nordaza.domain.FormularioPreguntasCaptura
import ai.nordaza.domain.FrecuenciaHorasExtra
import ai.nordaza.domain.FuenteTextoCaptura
import ai.nordaza.domain.FuncionCaptura
import ai.nordaza.domain.MonedaPais
import ai.nordaza.domain.NivelAcademico
import ai.nordaza.domain.NivelRequisito
import ai.nordaza.domain.OpcionExperienciaCaptura
import ai.nordaza.domain.PendienteCaptura
import ai.nordaza.domain.PeriodicidadSalario
import ai.nordaza.domain.PreguntaCaptura
import ai.nordaza.domain.PropuestaTextoCaptura
import ai.nordaza.domain.PropuestasCaptura
import ai.nordaza.domain.ResultadoPropuestasCaptura
import ai.nordaza.domain.TipoVehiculo
import java.math.BigDecimal
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.util.Currency
import java.util.UUID

/**
 * Holds no fields, so each result depends only on the arguments and one instance can serve any
 * number of drafts.
 */
class ReglasCapturaPuesto {
    /**
     * Runs every check in a fixed order and appends a code for each broken rule; an empty list
     * means the draft is valid. Parsing of URIs, instants, currencies and UUIDs is wrapped in
     * runCatching, so malformed values become codes instead of exceptions. Codes with a suffix
     * such as ":$indice" or ":${it.id}" point at the offending schedule block or function.
     */
    fun validarBorrador(captura: CapturaPuesto): List<String> {
        val errores = mutableListOf<String>()
        // Blank identity makes the draft unusable, since aplicarPropuestas compares these ids and
        // generarPreguntasId builds question ids from them.
        if (captura.puestoId.isBlank() || captura.organizacionId.isBlank()) errores += "identidad_requerida"
        if (captura.revision < 0) errores += "revision_invalida"
        // Capture versions run from 1 to 9; every later version gate in this file assumes a value
        // in that range.
        if (captura.versionCaptura !in 1..9) errores += "version_captura_invalida"
        // The simplified-description flag and its proposal exist only from version 9, so an older
        // draft must carry neither.
        if (captura.versionCaptura < 9 &&
            (captura.descripcionSimplificada || captura.flujo.descripcionSimplificadaPropuesta != null)
        ) errores += "campos_requieren_captura_9"
        // The flag alone is not enough: esDescripcionSimplificada must also hold. For example,
        // responsabilidad 4 or a minimum education above SECUNDARIA_COMPLETA makes it false and
        // raises this code; normalizarDescripcionSimplificada clears the flag in that case.
        if (captura.descripcionSimplificada && captura.versionCaptura >= 9 && !esDescripcionSimplificada(captura)) {
            errores += "descripcion_simplificada_incompatible"
        }
        // From here down, each field introduced in capture version N is rejected when the draft's
        // version is below N, and the code names the version it needs.
        if (captura.versionCaptura < 8 && captura.flujo.revisionFinalPresentada) errores += "campos_requieren_captura_8"
        if (captura.versionCaptura < 7 && (
                captura.duracionViajes != null || captura.salario.periodicidad == PeriodicidadSalario.DIA
            )
        ) errores += "campos_requieren_captura_7"
        // A hero image, or having reviewed one, needs version 6.
        if (captura.versionCaptura < 6 && (captura.heroImage != null || captura.flujo.heroImageRevisada)) {
            errores += "campos_requieren_captura_6"
        }
        // The hero image is optional; when present, every part of it is checked.
        captura.heroImage?.let { image ->
            if (!esUuid(image.catalogImageId)) errores += "hero_image_id_invalido"
            // Provider and asset ids are limited to these character sets and lengths, e.g. up to
            // 40 characters of letters, digits, underscore and hyphen for the provider.
            if (
                !image.provider.matches(Regex("[A-Za-z0-9_-]{1,40}")) ||
                !image.providerAssetId.matches(Regex("[A-Za-z0-9_.:-]{1,200}"))
            ) errores += "hero_image_proveedor_invalido"
            // Both URLs must be absolute https URIs with a host and no user-info part; a string
            // that cannot be parsed counts as not https.
            if (!esUrlSegura(errores, image.previewUrl) || !esUrlSegura(errores, image.sourceUrl)) {
                errores += "hero_image_url_invalida"
            }
            // The context hash must be exactly 64 lowercase hex characters, the same shape
            // huellaOrtografia produces; uppercase hex fails.
            if (!image.contextHash.matches(Regex("[0-9a-f]{64}"))) errores += "hero_image_contexto_invalido"
            // confirmedAt must be in the ISO-8601 instant form that Instant.parse accepts; any
            // parse failure adds the code.
            if (runCatching { Instant.parse(image.confirmedAt) }.isFailure) {
                errores += "hero_image_fecha_invalida"
            }
            // Length limits apply even when earlier hero checks already failed, so one image can
            // yield several codes.
            validarLongitud(errores, "HERO_PREVIEW", image.previewUrl, 2048)
            validarLongitud(errores, "HERO_SOURCE", image.sourceUrl, 2048)
            validarLongitud(errores, "HERO_DESCRIPTION", image.description, 4000)
            validarLongitud(errores, "HERO_CREDIT", image.credit, 500)
        }
        // Organization review and function selection belong to version 5.
        if (captura.versionCaptura < 5 && (
                captura.flujo.incluirOrganizacionEnRevision ||
                    captura.flujo.revisionOrganizacionId.isNotBlank() || captura.flujo.funcionesSeleccionadas.isNotEmpty()
            )
        ) errores += "campos_requieren_captura_5"
        // The OTRO overtime frequency, its free-text detail and any correction whose type is not
        // ORTOGRAFIA belong to version 4.
        if (captura.versionCaptura < 4 && (
                captura.horasExtra == FrecuenciaHorasExtra.OTRO || captura.horasExtraDetalle.isNotBlank() ||
                    captura.flujo.correccionesOrtograficas.any { it.tipoRevision != "ORTOGRAFIA" }
            )
        ) errores += "campos_requieren_captura_4"
        // Observation review belongs to version 3.
        if (captura.versionCaptura < 3 && captura.flujo.observacionesRevisadas) errores += "campos_requieren_captura_3"
        // Version 1 may hold none of the version 2 fields: travel frequency, overtime, spelling
        // corrections or their fingerprint.
        if (captura.versionCaptura == 1 && (
                captura.frecuenciaViajes != null || captura.horasExtra != null ||
                    captura.flujo.correccionesOrtograficas.isNotEmpty() || captura.flujo.ortografiaRevisada ||
                    captura.flujo.huellaOrtografia.isNotBlank()
            )
        ) errores += "campos_requieren_captura_2"
        // Calls without a limit use validarLongitud's default of 8,000 characters.
        validarLongitud(errores, "RELATO", captura.relato)
        validarLongitud(errores, "NOMBRE", captura.nombre, 255)
        // A blank name passes here, since pendientes asks for it, but a one-character name after
        // trimming, such as " A ", is rejected.
        if (captura.nombre.isNotBlank() && captura.nombre.trim().length < 2) errores += "nombre_demasiado_corto"
        validarLongitud(errores, "NOMBRE_ORGANIZACION", captura.contexto.nombreOrganizacion, 255)
        validarLongitud(errores, "ACTIVIDAD_PRINCIPAL", captura.contexto.actividadPrincipal, 255)
        validarLongitud(errores, "DESCRIPCION_BREVE", captura.contexto.descripcionBreve, 1000)
        validarLongitud(errores, "PROPOSITO_GENERAL", captura.contexto.propositoGeneral, 1000)
        validarLongitud(errores, "ACTIVIDAD_OBJETIVO", captura.contexto.actividadObjetivo.orEmpty(), 4000)
        validarLongitud(errores, "PAIS", captura.contexto.pais, 100)
        // At most 64 countries and no exact duplicates; comparison is case-sensitive, so "Chile"
        // and "chile" both pass.
        if (captura.contexto.paises.size > 64 || captura.contexto.paises.distinct().size != captura.contexto.paises.size) {
            errores += "paises_invalidos"
        }
        captura.contexto.paises.forEach {
            validarLongitud(errores, "PAIS", it, 100)
            if (it.isBlank()) errores += "pais_vacio"
        }
        // With a non-empty list, the main country must be the first entry; with an empty list,
        // pais is not compared.
        if (captura.contexto.paises.isNotEmpty() && captura.contexto.pais != captura.contexto.paises.first()) {
            errores += "pais_principal_inconsistente"
        }
        validarLongitud(errores, "HORAS_EXTRA_DETALLE", captura.horasExtraDetalle)
        validarLongitud(errores, "OBJETIVO", captura.objetivo)
        validarLongitud(errores, "FORMACIONES_ACEPTABLES", captura.formacion.formacionesAceptables)
        // Experience levels use 0..4, the same values as OPCIONES_EXPERIENCIA.
        captura.experienciaObjetivo?.let { if (it !in 0..4) errores += "experiencia_objetivo_fuera_de_rango" }
        captura.responsabilidad?.let { if (it !in 1..5) errores += "responsabilidad_fuera_de_rango" }
        // Five functions at most; aplicarPropuestas enforces the same cap before adding one.
        if (captura.funciones.size > 5) errores += "maximo_cinco_funciones"
        val ids = captura.funciones.map { it.id }
        if (ids.distinct().size != captura.funciones.size) errores += "funcion_id_duplicado"
        captura.funciones.forEach {
            // Function ids must be canonical lowercase UUID strings, because esUuid compares
            // against UUID.toString().
            if (!esUuid(it.id)) errores += "funcion_id_invalido:${it.id}"
            validarLongitud(errores, "FUNCION:${it.id}", it.texto)
            validarLongitud(errores, "DETALLE_FUNCION:${it.id}", it.detalle)
            it.nivel?.let { n -> if (n !in 0..4) errores += "experiencia_funcion_fuera_de_rango:${it.id}" }
        }
        // Academic bounds are compared with NivelAcademico's own ordering; either bound may be
        // missing.
        val minimo = captura.formacion.minimo
        val maximo = captura.formacion.maximo
        if (minimo != null && maximo != null && minimo > maximo) errores += "rango_academico_invertido"
        // Both bounds can add the same code; the distinct() at the end keeps only one.
        captura.salario.minimo?.let { if (it < BigDecimal.ZERO) errores += "salario_negativo" }
        captura.salario.maximo?.let { if (it < BigDecimal.ZERO) errores += "salario_negativo" }
        val salarioMin = captura.salario.minimo
        val salarioMax = captura.salario.maximo
        if (salarioMin != null && salarioMax != null && salarioMin > salarioMax) {
            errores += "rango_salarial_invertido"
        }
        // The currency must be an ISO 4217 code that Currency.getInstance recognizes; an unknown
        // code throws and is reported.
        captura.salario.moneda?.let { if (runCatching { Currency.getInstance(it) }.isFailure) errores += "moneda_invalida" }
        if (captura.jornada.size > 42) errores += "demasiados_bloques_jornada"
        // Times are minutes from midnight. Entry must be in 0..1439 and exit in 1..1440, strictly
        // later, so a block cannot cross midnight: 1320 to 120 (22:00 to 02:00) is invalid.
        captura.jornada.forEachIndexed { indice, bloque ->
            if (bloque.dias.isEmpty()) errores += "jornada_sin_dias:$indice"
            val valido = bloque.entradaMinuto in 0..<1_440 && bloque.salidaMinuto in 1..1_440 &&
                bloque.entradaMinuto < bloque.salidaMinuto
            if (!valido) errores += "horario_invalido:$indice"
            // Each block is compared with every earlier block. They overlap when they share a day
            // and the half-open ranges intersect: 480–720 and 720–900 only touch and pass, but
            // 480–730 and 720–900 overlap.
            captura.jornada.take(indice).forEach { anterior ->
                if (bloque.dias.intersect(anterior.dias.toSet()).isNotEmpty() &&
                    bloque.entradaMinuto < anterior.salidaMinuto && anterior.entradaMinuto < bloque.salidaMinuto
                ) errores += "jornada_superpuesta:$indice"
            }
        }
        // Only version 1 records contract minutes. The value must fit in a week (1..10,080), and
        // with a schedule present it must equal minutosSemanalesJornada; Monday to Friday 540–1080
        // gives 5 × 540 = 2,700.
        if (captura.versionCaptura == 1 && captura.minutosSemanalesContrato != null) {
            val minutos = captura.minutosSemanalesContrato
            if (minutos !in 1..10_080) errores += "minutos_semanales_contrato_fuera_de_rango"
            else if (captura.jornada.isNotEmpty() && minutos != minutosSemanalesJornada(captura)) {
                errores += "jornada_no_coincide_con_horas_contrato"
            }
        }
        // From version 2 travel is either required or not; DESEABLE is no longer accepted.
        if (captura.versionCaptura >= 2 && captura.condiciones.viajes?.nivel == NivelRequisito.DESEABLE) {
            errores += "viajes_requeridos_o_no_requeridos"
        }
        // A zero-width age range (minima == maxima) is allowed.
        captura.condiciones.rangoEdad?.let { if (it.minima < 0 || it.maxima < it.minima) errores += "rango_edad_invalido" }
        validarLongitud(errores, "VIAJES_DETALLE", captura.condiciones.viajes?.detalleFrecuenciaDuracion)
        validarLongitud(errores, "LICENCIA_TIPO", captura.condiciones.licencia?.tipo)
        validarLongitud(errores, "VEHICULO_OTRO", captura.condiciones.vehiculo?.otroTipo)
        validarLongitud(errores, "MODALIDAD", captura.condiciones.modalidad)
        validarLongitud(errores, "OTRAS_CONDICIONES", captura.condiciones.otrasCondiciones)
        validarLongitud(errores, "OBSERVACIONES", captura.condiciones.observaciones)
        captura.condiciones.visa?.let {
            if (it.paises.size > 64) errores += "demasiados_paises_visa"
            it.paises.forEach { pais -> validarLongitud(errores, "VISA_PAIS", pais, 100) }
        }
        // Text sources are written by aplicarPropuestas, one per field key.
        if (captura.fuentesTexto.size > 32) errores += "demasiadas_fuentes_texto"
        captura.fuentesTexto.forEach {
            validarLongitud(errores, "FUENTE_CAMPO", it.campo, 100)
            validarLongitud(errores, "FUENTE_ID", it.propuestaId, 100)
            validarLongitud(errores, "FUENTE_TEXTO", it.texto)
            validarLongitud(errores, "FUENTE_FRAGMENTO", it.fuente)
        }
        // The cap on manual-edit marks doubles from 32 to 64 at version 5.
        if (captura.camposEditadosManualmente.size >
            (if (captura.versionCaptura >= 5) 64 else 32)
        ) errores += "demasiadas_marcas_edicion"
        captura.camposEditadosManualmente.forEach { validarLongitud(errores, "CAMPO_EDITADO", it, 100) }
        val flujo = captura.flujo
        if (flujo.historialPasos.size > 128) errores += "historial_demasiado_largo"
        flujo.historialPasos.forEach { validarLongitud(errores, "HISTORIAL_PASO", it, 100) }
        validarLongitud(errores, "FLUJO_PASO", flujo.paso, 100)
        validarLongitud(errores, "RESUMEN_NECESIDAD", flujo.resumenNecesidad)
        validarLongitud(errores, "OBJETIVO_PROPUESTO", flujo.objetivoPropuesto)
        validarLongitud(errores, "HORARIO_RELATO", flujo.horarioRelato)
        validarLongitud(errores, "RESPUESTA_ACTUAL", flujo.respuestaActual)
        val maxAclaraciones = 24
        if (flujo.aclaraciones.size > maxAclaraciones) errores += "demasiadas_aclaraciones"
        flujo.aclaraciones.forEach { validarLongitud(errores, "ACLARACION", it) }
        // The index may equal the list size, one past the last clarification; on an empty list
        // only 0 passes.
        if (flujo.aclaracionActual !in 0..flujo.aclaraciones.size) errores += "aclaracion_actual_fuera_de_rango"
        // Pending proposals may reach 40 from version 5, otherwise the clarification cap of 24.
        if (flujo.propuestasPendientes.size >
            (if (captura.versionCaptura >= 5) 40 else maxAclaraciones)
        ) errores += "demasiadas_propuestas_pendientes"
        // An empty selection is valid. Otherwise there can be at most five distinct ids, each a
        // canonical UUID matching a pending FUNCION proposal's funcionId; selecting an id with no
        // such proposal fails.
        val seleccionValida = flujo.funcionesSeleccionadas.size <= 5 &&
            flujo.funcionesSeleccionadas.distinct().size == flujo.funcionesSeleccionadas.size &&
            flujo.funcionesSeleccionadas.none { id ->
                !esUuid(id) || flujo.propuestasPendientes.none {
                    it.campo == CampoTextoCaptura.FUNCION && it.funcionId == id
                }
            }
        if (!seleccionValida) errores += "seleccion_funciones_invalida"
        // A review organization id must be a canonical UUID and needs
        // incluirOrganizacionEnRevision set.
        if (flujo.revisionOrganizacionId.isNotBlank() && !esUuid(flujo.revisionOrganizacionId)) {
            errores += "revision_organizacion_id_invalida"
        }
        if (flujo.revisionOrganizacionId.isNotBlank() && !flujo.incluirOrganizacionEnRevision) {
            errores += "revision_organizacion_sin_contexto"
        }
        flujo.propuestasPendientes.forEach {
            validarLongitud(errores, "PROPUESTA_ID", it.id, 100)
            validarLongitud(errores, "PROPUESTA_TEXTO", it.texto)
            validarLongitud(errores, "PROPUESTA_FUENTE", it.fuente)
            validarLongitud(errores, "PROPUESTA_FUNCION_ID", it.funcionId, 100)
        }
        // Reviewed function ids and reviewed detail ids are capped at five each, matching the
        // function cap.
        if (flujo.funcionesRevisadas.size > 5 || flujo.detallesRevisados.size > 5) {
            errores += "demasiadas_funciones_revisadas"
        }
        (flujo.funcionesRevisadas + flujo.detallesRevisados).forEach {
            validarLongitud(errores, "FUNCION_REVISADA_ID", it, 100)
        }
        validarLongitud(errores, "HUELLA_ORTOGRAFIA", flujo.huellaOrtografia, 64)
        // The fingerprint is blank until review, then must be the 64-character lowercase hex that
        // huellaOrtografia returns.
        if (flujo.huellaOrtografia.isNotBlank() && !flujo.huellaOrtografia.matches(Regex("[0-9a-f]{64}"))) {
            errores += "huella_ortografia_invalida"
        }
        // The correction cap grows with the version: 15 up to version 3, 16 at version 4, 20 from
        // version 5.
        val maxCorrecciones = when {
            captura.versionCaptura >= 5 -> 20
            captura.versionCaptura >= 4 -> 16
            else -> 15
        }
        if (flujo.correccionesOrtograficas.size > maxCorrecciones)
            errores += "demasiadas_correcciones_ortograficas"
        flujo.correccionesOrtograficas.forEach {
            val tipoValido = it.tipoRevision in setOf("ORTOGRAFIA", "OBJETIVO_GENERAL")
            // OBJETIVO_GENERAL corrections may only target the objective text and never a
            // function.
            val objetivoValido = it.tipoRevision != "OBJETIVO_GENERAL" || (
                it.campo == CampoTextoCaptura.OBJETIVO && it.funcionId == null
                )
            if (!tipoValido || !objetivoValido) errores += "tipo_revision_invalido"
            validarLongitud(errores, "CORRECCION_ID", it.id, 100)
            validarLongitud(errores, "CORRECCION_FUNCION_ID", it.funcionId, 100)
            validarLongitud(errores, "CORRECCION_ORIGINAL", it.original)
            validarLongitud(errores, "CORRECCION_TEXTO", it.corregido)
        }
        // Duplicates come from repeated checks, such as salario_negativo from both bounds or
        // jornada_superpuesta when one block overlaps several earlier ones.
        return errores.distinct()
    }

    /**
     * Appends "texto_demasiado_largo:<campo>" when the value is longer than the limit; null never
     * fails. Length counts UTF-16 chars, so a character outside the BMP counts as two.
     */
    private fun validarLongitud(
        errores: MutableList<String>,
        campo: String,
        valor: String?,
        maximo: Int = 8_000,
    ) {
        if (valor != null && valor.length > maximo) errores += "texto_demasiado_largo:$campo"
    }

    /**
     * True only for an absolute https URI with a non-blank host and no user-info; parse failures
     * and relative references give false.
     */
    private fun esUrlSegura(errores: MutableList<String>, valor: String): Boolean {
        val uri = runCatching { URI(valor) }.getOrNull() ?: return false
        return uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
    }

    /**
     * Builds the list of missing answers, each a field key with the question to ask, in the order
     * of the checks below; an empty list means the draft is complete, which generarPreguntas
     * requires. Version gates mirror validarBorrador, so older drafts are asked older questions.
     */
    fun pendientes(captura: CapturaPuesto): List<PendienteCaptura> {
        val lista = mutableListOf<PendienteCaptura>()
        lista.pendienteTexto(
            "NOMBRE_ORGANIZACION",
            captura.contexto.nombreOrganizacion,
            "¿Cómo se llama tu organización?",
        )
        // The organization-activity questions are skipped once the single actividadObjetivo text
        // is filled.
        if (captura.contexto.actividadObjetivo.isNullOrBlank()) {
            // Version 1 asks for the main activity and the short description as two separate
            // questions.
            if (captura.versionCaptura == 1) {
                lista.pendienteTexto(
                    "ACTIVIDAD_PRINCIPAL",
                    captura.contexto.actividadPrincipal,
                    "¿A qué se dedica tu organización?",
                )
                lista.pendienteTexto(
                    "DESCRIPCION_BREVE",
                    captura.contexto.descripcionBreve,
                    "¿Cómo describirías brevemente tu negocio?",
                )
            } else {
                // Later versions ask one combined question, and only when all three context texts
                // are blank; any one of them filled is enough.
                val contextoAbierto = listOf(
                    captura.contexto.actividadPrincipal,
                    captura.contexto.descripcionBreve,
                    captura.contexto.propositoGeneral,
                ).all { it.isBlank() }
                if (contextoAbierto) {
                    lista += PendienteCaptura(
                        "ACTIVIDAD_PRINCIPAL",
                        "¿A qué se dedica tu organización y qué busca lograr?",
                    )
                }
            }
        }
        // The country question depends on MonedaPais.paisesEfectivos, not only on the stored
        // country list.
        if (MonedaPais.paisesEfectivos(captura.contexto).isEmpty()) {
            lista += PendienteCaptura("PAIS", "¿En qué países opera tu organización?")
        }
        lista.pendienteTexto("NOMBRE", captura.nombre, "¿Cómo se llama este puesto?")
        // A conversational review is active once there is a need summary or any pending proposal;
        // this gates the per-function review questions below.
        val existeRevisionConversacional =
            captura.flujo.resumenNecesidad.isNotBlank() ||
                captura.flujo.propuestasPendientes.isNotEmpty()
        // The summary stays pending until confirmed, and it reopens if the objective later drifts
        // from objetivoPropuesto, because both must be confirmed together.
        if (captura.flujo.resumenNecesidad.isNotBlank() && (
                !captura.flujo.necesidadConfirmada ||
                    captura.flujo.objetivoPropuesto != captura.objetivo
                )
        ) {
            lista += PendienteCaptura(
                "RESUMEN_NECESIDAD",
                "¿El resumen y el objetivo describen lo que necesitas? Revisa y confirma ambos.",
            )
        }
        lista.pendienteTexto(
            "OBJETIVO",
            captura.objetivo,
            "¿Cuál es el objetivo general de este puesto?",
        )
        // Simplified descriptions skip the objective's experience level; generarPreguntas then
        // uses a fixed level of 3.
        if (!esDescripcionSimplificada(captura) && captura.experienciaObjetivo == null) {
            lista += PendienteCaptura(
                "EXPERIENCIA_OBJETIVO",
                "¿Qué experiencia o conocimiento necesita para lograr ese objetivo?",
            )
        }
        if (captura.responsabilidad == null) {
            lista += PendienteCaptura(
                "RESPONSABILIDAD",
                "¿Qué nivel de responsabilidad tendrá este puesto?",
            )
        }
        // At least three functions are asked for; with validarBorrador's cap of five, a complete
        // draft holds three to five.
        if (captura.funciones.size < 3) {
            lista += PendienteCaptura(
                "FUNCIONES",
                "Necesitamos al menos tres funciones principales. ¿Qué más debe realizar?",
            )
        }
        captura.funciones.forEach { funcion ->
            lista.pendienteTexto(
                "FUNCION:${funcion.id}",
                funcion.texto,
                "¿En qué consiste esta función?",
            )
            // A function with text still needs its review while a conversational review is active
            // and its id is absent from funcionesRevisadas.
            if (existeRevisionConversacional &&
                funcion.texto.isNotBlank() &&
                captura.flujo.funcionesRevisadas.none { it == funcion.id }
            ) {
                lista += PendienteCaptura(
                    "FUNCION:${funcion.id}",
                    if (esDescripcionSimplificada(captura)) {
                        "¿Esta función describe lo que necesitas? Revisa su texto."
                    } else {
                        "¿Esta función describe lo que necesitas? Revisa su texto, herramientas y nivel."
                    },
                )
            }
            // The tool or method question is skipped in simplified mode, where
            // normalizarDescripcionSimplificada fills every detail with "No aplica".
            if (!esDescripcionSimplificada(captura) &&
                existeRevisionConversacional &&
                captura.flujo.detallesRevisados.none { it == funcion.id }
            ) {
                lista += PendienteCaptura(
                    "DETALLE_FUNCION:${funcion.id}",
                    "¿Qué herramienta, software o método requiere esta función, o no aplica?",
                )
            }
            // Each function needs its own experience level unless the description is simplified.
            if (!esDescripcionSimplificada(captura) && funcion.nivel == null) {
                lista += PendienteCaptura(
                    "NIVEL_FUNCION:${funcion.id}",
                    "¿Qué experiencia o conocimiento requiere esta función?",
                )
            }
        }
        if (captura.formacion.minimo == null) {
            lista += PendienteCaptura(
                "FORMACION_MINIMO",
                "¿Cuál es el nivel de formación académica formal mínimo aceptable?",
            )
        }
        // When the minimum is above SECUNDARIA_COMPLETA, the accepted-fields question comes right
        // after the minimum; otherwise it comes after the maximum. Either way it is added only
        // when requiereFormacionesAceptables holds.
        val formacionesIntegradas =
            captura.formacion.minimo?.let {
                it > NivelAcademico.SECUNDARIA_COMPLETA
            } == true
        if (formacionesIntegradas) {
            lista.pendienteFormacionesAceptables(captura)
        }
        if (captura.formacion.maximo == null) {
            lista += PendienteCaptura(
                "FORMACION_MAXIMO",
                "¿Cuál es el nivel de formación académica formal máximo aceptable?",
            )
        }
        if (!formacionesIntegradas) {
            lista.pendienteFormacionesAceptables(captura)
        }
        when {
            // Only the first matching branch adds a JORNADA entry. An unconfirmed narrated
            // schedule takes priority over an empty block list.
            captura.flujo.horarioRelato.isNotBlank() && !captura.flujo.horarioConfirmado ->
                lista += PendienteCaptura("JORNADA", "Revisa y confirma el horario antes de continuar.")
            captura.versionCaptura >= 2 && captura.jornada.isEmpty() ->
                lista += PendienteCaptura("JORNADA", "¿Qué días y a qué hora comienza y termina la jornada?")
            // A tentative version 1 schedule asks for weekly contract hours instead of blocks.
            captura.versionCaptura < 2 && captura.jornadaTentativa && captura.minutosSemanalesContrato == null ->
                lista += PendienteCaptura("JORNADA", "¿Cuántas horas semanales tendrá el contrato por turnos?")
            captura.versionCaptura < 2 && !captura.jornadaTentativa && captura.jornada.isEmpty() ->
                lista += PendienteCaptura("JORNADA", "¿Qué días y en qué horario se realiza el trabajo?")
        }
        // From version 5, currency and period are asked before the salary bounds; older versions
        // ask them after the salary composition.
        if (captura.versionCaptura >= 5) {
            lista.pendienteMonedaYPeriodicidad(captura)
        }
        if (captura.salario.minimo == null) {
            lista += PendienteCaptura("SALARIO_MINIMO", "¿Cuál es el salario mínimo de referencia?")
        }
        if (captura.salario.maximo == null) {
            lista += PendienteCaptura("SALARIO_MAXIMO", "¿Cuál es el salario máximo de referencia?")
        }
        if (captura.versionCaptura >= 2 && captura.condiciones.compensaciones.isEmpty()) {
            lista += PendienteCaptura("COMPOSICION_SALARIO", "¿Cómo se compone el salario?")
        }
        if (captura.versionCaptura < 5) {
            lista.pendienteMonedaYPeriodicidad(captura)
        }
        if (captura.versionCaptura >= 2 && captura.horasExtra == null) {
            lista +=
                PendienteCaptura(
                    "HORAS_EXTRA",
                    "¿Es requerido trabajar horas extra en este puesto?",
                )
        }
        // The overtime detail is asked only when the frequency is OTRO, a value that exists from
        // version 4.
        if (captura.versionCaptura >= 4 &&
            captura.horasExtra == FrecuenciaHorasExtra.OTRO
        ) {
            lista.pendienteTexto(
                "HORAS_EXTRA_DETALLE",
                captura.horasExtraDetalle,
                "¿Con qué frecuencia o en qué circunstancias se requieren horas extra?",
            )
        }
        val viajes = captura.condiciones.viajes
        val visa = captura.condiciones.visa
        val licencia = captura.condiciones.licencia
        val vehiculo = captura.condiciones.vehiculo
        // Travel follow-ups are asked only when travel is not NO_REQUERIDO; a missing travel
        // answer asks the base question first.
        when {
            viajes == null -> lista += PendienteCaptura(
                "VIAJES",
                if (captura.versionCaptura >= 2) {
                    "¿En este puesto es requerido viajar?"
                } else {
                    "¿Viajar es no requerido, deseable o indispensable?"
                },
            )
            viajes.nivel != NivelRequisito.NO_REQUERIDO -> {
                if (viajes.alcance == null) lista += PendienteCaptura(
                    "VIAJES_ALCANCE",
                    "¿Los viajes serían dentro del país, fuera o ambos?",
                )
                if (captura.versionCaptura >= 2) {
                    // Version 7 adds duration. From version 2 frequency comes from a fixed choice;
                    // version 1 takes free text instead.
                    if (captura.versionCaptura >= 7 && captura.duracionViajes == null) {
                        lista += PendienteCaptura(
                            "VIAJES_DURACION",
                            "¿Cuánto suelen durar los viajes requeridos para este puesto?",
                        )
                    }
                    if (captura.frecuenciaViajes == null) {
                        lista += PendienteCaptura(
                            "VIAJES_FRECUENCIA",
                            "¿Con qué frecuencia debe viajar?",
                        )
                    }
                } else {
                    lista.pendienteTexto(
                        "VIAJES_DETALLE",
                        viajes.detalleFrecuenciaDuracion,
                        "¿Con qué frecuencia y duración debe viajar?",
                    )
                }
            }
        }
        // Version 1 always covers the visa; later versions ask only when requiereVisa finds
        // required travel abroad.
        if (captura.versionCaptura == 1 || captura.requiereVisa()) {
            when {
                visa == null -> lista += PendienteCaptura(
                    "VISA",
                    if (captura.versionCaptura >= 2) {
                        "¿Una visa es requerida o deseable?"
                    } else {
                        "¿Una visa es no requerida, deseable o indispensable?"
                    },
                )
                // A visa that is needed must list at least one country, and every listed country
                // must be non-blank.
                visa.nivel != NivelRequisito.NO_REQUERIDO &&
                    (visa.paises.isEmpty() || visa.paises.any { it.isBlank() }) ->
                    lista += PendienteCaptura(
                        "VISA_PAISES",
                        "¿De qué países necesita visa?",
                    )
            }
        }
        when {
            // Only a needed license asks for its type.
            licencia == null -> lista += PendienteCaptura(
                "LICENCIA",
                if (captura.versionCaptura >= 2) {
                    "¿Licencia de conducir es requerida para este puesto?"
                } else {
                    "¿La licencia de conducir es no requerida, deseable o indispensable?"
                },
            )
            licencia.nivel != NivelRequisito.NO_REQUERIDO ->
                lista.pendienteTexto(
                    "LICENCIA_TIPO",
                    licencia.tipo,
                    "¿Qué tipo de licencia necesita?",
                )
        }
        // Beyond version 1, the vehicle is asked only when the license is DESEABLE or
        // INDISPENSABLE.
        if (captura.versionCaptura == 1 || captura.requiereVehiculo()) {
            when {
                vehiculo == null -> lista += PendienteCaptura(
                    "VEHICULO",
                    "¿Contar con vehículo es no requerido, deseable o indispensable?",
                )
                vehiculo.nivel != NivelRequisito.NO_REQUERIDO -> {
                    if (vehiculo.tipo == null) lista += PendienteCaptura(
                        "VEHICULO_TIPO",
                        "¿Qué tipo de vehículo necesita?",
                    )
                    // The free-text vehicle type is needed only when the chosen type is OTRO.
                    if (vehiculo.tipo == TipoVehiculo.OTRO) lista.pendienteTexto(
                        "VEHICULO_OTRO",
                        vehiculo.otroTipo,
                        "¿Cuál es el otro tipo de vehículo?",
                    )
                }
            }
        }
        // An explicit yes with empty observations asks for the text first; otherwise, from version
        // 3, the optional question stays until observations are marked reviewed.
        if (
            captura.versionCaptura >= 4 &&
            captura.flujo.observacionesElegidas == true &&
            captura.condiciones.observaciones.isNullOrBlank()
        ) {
            lista += PendienteCaptura(
                "OBSERVACIONES",
                "Especifica las observaciones o elige No para continuar sin ellas.",
            )
        } else if (captura.versionCaptura >= 3 && !captura.flujo.observacionesRevisadas) {
            lista += PendienteCaptura(
                "OBSERVACIONES",
                "¿Quieres agregar alguna observación o requerimiento adicional? Es opcional.",
            )
        }
        if (captura.versionCaptura >= 6 && !captura.flujo.heroImageRevisada) {
            lista += PendienteCaptura(
                "HERO_IMAGE",
                "Selecciona una imagen que represente tu idea de la persona que quieres para este puesto",
            )
        }
        // Spelling review is pending until it is done, and again whenever the current fingerprint
        // differs from the one stored at review; editing any hashed text reopens it.
        if (captura.versionCaptura >= 2 && (
                !captura.flujo.ortografiaRevisada ||
                    captura.flujo.huellaOrtografia != huellaOrtografia(captura)
                )
        ) {
            lista += PendienteCaptura("ORTOGRAFIA", "Revisa y confirma los textos antes de generar el formulario.")
        }
        return lista
    }

    /**
     * Adds the question only when the value is null or whitespace-only.
     */
    private fun MutableList<PendienteCaptura>.pendienteTexto(
        campo: String,
        valor: String?,
        pregunta: String,
    ) {
        if (valor.isNullOrBlank()) add(PendienteCaptura(campo, pregunta))
    }

    /**
     * Shared by both positions chosen in pendientes, so the accepted-fields question is added at
     * most once.
     */
    private fun MutableList<PendienteCaptura>.pendienteFormacionesAceptables(
        captura: CapturaPuesto,
    ) {
        if (captura.requiereFormacionesAceptables()) {
            pendienteTexto(
                "FORMACIONES_ACEPTABLES",
                captura.formacion.formacionesAceptables,
                "¿Qué carreras, áreas de estudio o formaciones son aceptables para este puesto?",
            )
        }
    }

    /**
     * From version 4 the currency must also be one of MonedaPais.opciones for the organization's
     * context, so changing the country can reopen it; before that any non-null currency passes.
     */
    private fun MutableList<PendienteCaptura>.pendienteMonedaYPeriodicidad(
        captura: CapturaPuesto,
    ) {
        if (captura.versionCaptura >= 4) {
            if (
                captura.salario.moneda == null ||
                captura.salario.moneda !in MonedaPais.opciones(captura.contexto)
            ) {
                add(
                    PendienteCaptura(
                        "MONEDA",
                        "¿En qué moneda pagarás este puesto?",
                    ),
                )
            }
        } else if (captura.salario.moneda == null) {
            add(
                PendienteCaptura(
                    "MONEDA",
                    if (captura.versionCaptura >= 2) {
                        "Revisa el país de tu organización para determinar la moneda del salario."
                    } else {
                        "¿En qué moneda se expresa el salario?"
                    },
                ),
            )
        }
        if (captura.salario.periodicidad == null) {
            add(
                PendienteCaptura(
                    "PERIODICIDAD",
                    "¿A qué período corresponde ese salario?",
                ),
            )
        }
    }

    /**
     * Null responsibility or null minimum education does not disqualify, since `!= false` lets
     * null through. Responsabilidad 2 with no minimum gives true; responsabilidad 4 or a minimum
     * above SECUNDARIA_COMPLETA gives false.
     */
    fun esDescripcionSimplificada(captura: CapturaPuesto): Boolean =
        captura.versionCaptura >= 9 &&
            captura.descripcionSimplificada &&
            captura.responsabilidad?.let { it in 1..3 } != false &&
            captura.formacion.minimo?.let {
                it <= NivelAcademico.SECUNDARIA_COMPLETA
            } != false

    /**
     * Brings details in line with the simplified flag. A draft without the flag is returned as is.
     */
    fun normalizarDescripcionSimplificada(captura: CapturaPuesto): CapturaPuesto {
        if (!captura.descripcionSimplificada) return captura
        // When the draft qualifies, every function's detail becomes "No aplica", which the
        // questionnaire then ignores.
        if (esDescripcionSimplificada(captura)) {
            return captura.copy(
                funciones = captura.funciones.map { it.copy(detalle = "No aplica") },
            )
        }
        // When it no longer qualifies, details equal to "No aplica" (trimmed, any case) are
        // cleared and dropped from detallesRevisados so pendientes asks for them again, and the
        // flag is switched off.
        val omitidos = captura.funciones
            .filter { it.detalle.trim().equals("No aplica", ignoreCase = true) }
            .map { it.id }
            .toSet()
        return captura.copy(
            funciones = captura.funciones.map {
                if (it.id in omitidos) it.copy(detalle = "") else it
            },
            flujo = captura.flujo.copy(
                detallesRevisados = captura.flujo.detallesRevisados - omitidos,
            ),
            descripcionSimplificada = false,
        )
    }

    /**
     * True only when travel is present, not NO_REQUERIDO, and its scope is abroad or both; a
     * missing travel answer or missing scope gives false.
     */
    fun CapturaPuesto.requiereVisa(): Boolean =
        condiciones.viajes?.takeIf {
            it.nivel != NivelRequisito.NO_REQUERIDO
        }?.alcance in setOf(AlcanceViaje.FUERA_DEL_PAIS, AlcanceViaje.AMBOS)

    fun CapturaPuesto.requiereVehiculo(): Boolean =
        condiciones.licencia?.nivel in setOf(NivelRequisito.DESEABLE, NivelRequisito.INDISPENSABLE)

    /**
     * Accepted study fields are required from version 7 when either academic bound is above
     * SECUNDARIA_COMPLETA.
     */
    fun CapturaPuesto.requiereFormacionesAceptables(): Boolean =
        versionCaptura >= 7 && listOfNotNull(formacion.minimo, formacion.maximo).any {
            it > NivelAcademico.SECUNDARIA_COMPLETA
        }

    /**
     * Lists the texts offered for spelling review, each with corregido equal to original and with
     * a blank text skipped. Ids are the field name, plus ":<funcionId>" for function texts, e.g.
     * "DETALLE_FUNCION:<uuid>", the same shape claveCampo builds.
     */
    fun textosParaOrtografia(captura: CapturaPuesto): List<CorreccionOrtografica> {
        val textos = mutableListOf<CorreccionOrtografica>()
        fun agregar(campo: CampoTextoCaptura, texto: String?, funcionId: String? = null) {
            if (texto.isNullOrBlank()) return
            val entidad = if (funcionId == null) "" else ":$funcionId"
            textos += CorreccionOrtografica(
                id = "${campo.name}$entidad",
                campo = campo,
                funcionId = funcionId,
                original = texto,
                corregido = texto,
            )
        }
        agregar(CampoTextoCaptura.NOMBRE, captura.nombre)
        // Organization texts join the review only from version 5 and only when
        // incluirOrganizacionEnRevision is set.
        if (captura.versionCaptura >= 5 && captura.flujo.incluirOrganizacionEnRevision) {
            agregar(
                CampoTextoCaptura.NOMBRE_ORGANIZACION,
                captura.contexto.nombreOrganizacion,
            )
            // Either the three separate context texts or the single actividadObjetivo text is
            // reviewed, mirroring the choice in pendientes.
            if (captura.contexto.actividadObjetivo.isNullOrBlank()) {
                agregar(
                    CampoTextoCaptura.ACTIVIDAD_PRINCIPAL,
                    captura.contexto.actividadPrincipal,
                )
                agregar(
                    CampoTextoCaptura.DESCRIPCION_BREVE,
                    captura.contexto.descripcionBreve,
                )
                agregar(
                    CampoTextoCaptura.PROPOSITO_GENERAL,
                    captura.contexto.propositoGeneral,
                )
            } else {
                agregar(
                    CampoTextoCaptura.ACTIVIDAD_OBJETIVO,
                    captura.contexto.actividadObjetivo,
                )
            }
        }
        agregar(CampoTextoCaptura.OBJETIVO, captura.objetivo)
        // Sorting by id makes the order, and so the fingerprint, independent of the order of
        // functions in the list.
        captura.funciones.sortedBy { it.id }.forEach {
            agregar(CampoTextoCaptura.FUNCION, it.texto, it.id)
            // Details are left out in simplified mode, where they hold the fixed "No aplica".
            if (!esDescripcionSimplificada(captura)) {
                agregar(CampoTextoCaptura.DETALLE_FUNCION, it.detalle, it.id)
            }
        }
        // Versions before 7 always include accepted study fields; later ones only when they are
        // required.
        if (captura.versionCaptura < 7 || captura.requiereFormacionesAceptables()) {
            agregar(
                CampoTextoCaptura.FORMACIONES_ACEPTABLES,
                captura.formacion.formacionesAceptables,
            )
        }
        agregar(CampoTextoCaptura.OTRAS_CONDICIONES, captura.condiciones.otrasCondiciones)
        agregar(CampoTextoCaptura.OBSERVACIONES, captura.condiciones.observaciones)
        if (
            captura.versionCaptura >= 4 &&
            captura.horasExtra == FrecuenciaHorasExtra.OTRO
        ) {
            agregar(CampoTextoCaptura.HORAS_EXTRA_DETALLE, captura.horasExtraDetalle)
        }
        return textos
    }

    /**
     * Hashes everything the spelling review covers. From version 4 the raw narrative and need
     * summary are also included, so editing them reopens review.
     */
    fun huellaOrtografia(captura: CapturaPuesto): String {
        // Each part is written as length, colon, text, so boundaries cannot shift: "ab"+"c"
        // encodes as "2:ab1:c" and "a"+"bc" as "1:a2:bc". Lengths count UTF-16 chars.
        val contenido = buildString {
            if (captura.versionCaptura >= 4) {
                listOf(
                    "RELATO" to captura.relato,
                    "RESUMEN_NECESIDAD" to captura.flujo.resumenNecesidad,
                ).forEach { (campo, texto) ->
                    append(campo.length).append(':').append(campo)
                    append(texto.length).append(':').append(texto)
                }
            }
            textosParaOrtografia(captura).forEach { texto ->
                append(texto.id.length).append(':').append(texto.id)
                append(texto.original.length).append(':').append(texto.original)
            }
        }
        // The SHA-256 digest of the UTF-8 bytes becomes 64 lowercase hex digits; masking with 0xff
        // turns negative bytes into 0..255 before formatting.
        return MessageDigest.getInstance("SHA-256")
            .digest(contenido.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Applies one reviewed text and signals failure by throwing IllegalArgumentException with a
     * code, unlike aplicarPropuestas, which returns codes.
     */
    fun aplicarCorreccionOrtografica(
        captura: CapturaPuesto,
        correction: CorreccionOrtografica,
    ): CapturaPuesto {
        // The correction must match a text offered right now with the same id, field, function and
        // original; a text edited since the list was built counts as outdated.
        val disponible = textosParaOrtografia(captura).firstOrNull { it.id == correction.id }
            ?: throw IllegalArgumentException("correccion_campo_inexistente")
        require(
            disponible.campo == correction.campo &&
                disponible.funcionId == correction.funcionId &&
                disponible.original == correction.original,
        ) { "correccion_texto_desactualizado" }
        require(correction.corregido.isNotBlank()) { "correccion_texto_vacio" }
        // ORTOGRAFIA is accepted for any offered text; OBJETIVO_GENERAL only from version 4 and
        // only for the objective.
        val tipoValido =
            correction.tipoRevision == "ORTOGRAFIA" ||
                (
                    captura.versionCaptura >= 4 &&
                        correction.tipoRevision == "OBJETIVO_GENERAL" &&
                        correction.campo == CampoTextoCaptura.OBJETIVO
                    )
        require(tipoValido) { "tipo_revision_invalido" }
        // cambiarTexto trims the corrected text before storing it.
        var actualizado = captura.cambiarTexto(
            PropuestaTextoCaptura(
                id = correction.id,
                campo = correction.campo,
                texto = correction.corregido,
                fuente = correction.original,
                funcionId = correction.funcionId,
            ),
        )
        // If the proposed objective matched the objective before the change, it follows the new
        // text, so the confirmed summary in pendientes is not reopened.
        if (
            correction.campo == CampoTextoCaptura.OBJETIVO &&
            captura.flujo.objetivoPropuesto == captura.objetivo
        ) {
            actualizado = actualizado.copy(
                flujo = actualizado.flujo.copy(
                    objetivoPropuesto = actualizado.objetivo,
                ),
            )
        }
        // Clearing the review flag and fingerprint makes pendientes ask for ORTOGRAFIA again.
        actualizado = actualizado.copy(
            flujo = actualizado.flujo.copy(ortografiaRevisada = false, huellaOrtografia = ""),
        )
        // The whole edited draft must validate; otherwise nothing is returned and the exception
        // carries the code.
        require(validarBorrador(actualizado).isEmpty()) { "correccion_borrador_invalido" }
        return actualizado
    }

    /**
     * Versions 5 and 6, and 7 and 8, share a rule version; version 1 and any other value fall to
     * VERSION_REGLAS. The result is part of every question id.
     */
    fun versionReglas(captura: CapturaPuesto) = when (captura.versionCaptura) {
        2 -> VERSION_REGLAS_2
        3 -> VERSION_REGLAS_3
        4 -> VERSION_REGLAS_4
        5, 6 -> VERSION_REGLAS_5
        7, 8 -> VERSION_REGLAS_7
        9 -> VERSION_REGLAS_9
        else -> VERSION_REGLAS
    }
    /**
     * Adds each block's length once per day it covers; blocks never overlap once validated, so no
     * minute is counted twice on a day.
     */
    fun minutosSemanalesJornada(captura: CapturaPuesto) =
        captura.jornada.sumOf { (it.salidaMinuto - it.entradaMinuto) * it.dias.size }

    /**
     * Batch-level checks reject everything with a single code and the unchanged draft. Past them,
     * each proposal is applied or rejected as "<id>:<reason>" on its own, and applied ones build
     * on each other, so a DETALLE_FUNCION can follow a FUNCION that created the function earlier
     * in the same batch.
     */
    fun aplicarPropuestas(
        captura: CapturaPuesto,
        lote: PropuestasCaptura,
    ): ResultadoPropuestasCaptura {
        if (captura.puestoId != lote.puestoId || captura.organizacionId != lote.organizacionId) {
            return ResultadoPropuestasCaptura(captura, emptyList(), emptyList(), "propuesta_otro_puesto_organizacion")
        }
        // The batch must be based on the draft's current revision; a stale batch is refused whole.
        if (captura.revision != lote.revisionBase) {
            return ResultadoPropuestasCaptura(captura, emptyList(), emptyList(), "propuesta_revision_desactualizada")
        }
        if (
            lote.relato.length > 8_000 || lote.propuestas.size > 24 ||
            lote.ambiguedades.size > 24
        ) {
            return ResultadoPropuestasCaptura(
                captura,
                emptyList(),
                emptyList(),
                "propuesta_excede_limite",
            )
        }
        var actualizado = captura
        val aplicadas = mutableListOf<String>()
        val rechazadas = mutableListOf<String>()
        // Ids and field keys are registered as soon as they pass their check, so a proposal
        // rejected later still claims them and a later one with the same id or key is refused.
        val ids = mutableSetOf<String>()
        val campos = mutableSetOf<String>()
        for (propuesta in lote.propuestas) {
            val clave = claveCampo(propuesta)
            val funcion =
                propuesta.campo == CampoTextoCaptura.FUNCION ||
                    propuesta.campo == CampoTextoCaptura.DETALLE_FUNCION
            val error =
                when {
                    // Only the first failing reason is reported, so the order of these branches
                    // decides the code.
                    propuesta.id.isBlank() ||
                        !ids.add(propuesta.id) -> "id_duplicado_o_vacio"
                    !campos.add(clave) -> "campo_duplicado"
                    propuesta.texto.isBlank() -> "texto_vacio"
                    propuesta.texto.length > 8_000 ||
                        propuesta.fuente.length > 8_000 ||
                        propuesta.id.length > 100 -> "texto_demasiado_largo"
                    // The source must be non-blank and appear verbatim in the batch narrative;
                    // matching is case-sensitive and exact.
                    propuesta.fuente.isBlank() ||
                        !lote.relato.contains(propuesta.fuente) -> "fuente_ausente_del_relato"
                    // Fields the user edited by hand are keyed as in claveCampo, e.g. "OBJETIVO"
                    // or "FUNCION:<uuid>", and are never overwritten.
                    clave in captura.camposEditadosManualmente -> "edicion_manual_protegida"
                    // Function fields need a canonical UUID function id; every other field must
                    // carry none.
                    funcion && propuesta.funcionId?.let(::esUuid) != true -> "funcion_id_invalido"
                    !funcion && propuesta.funcionId != null -> "funcion_id_fuera_de_campo"
                    propuesta.campo == CampoTextoCaptura.DETALLE_FUNCION &&
                        actualizado.funciones.none { it.id == propuesta.funcionId } -> "funcion_inexistente"
                    // A new function id is refused once five exist, while edits to existing
                    // functions pass.
                    propuesta.campo == CampoTextoCaptura.FUNCION &&
                        actualizado.funciones.none { it.id == propuesta.funcionId } &&
                        actualizado.funciones.size >= 5 -> "maximo_cinco_funciones"
                    else -> null
                }
            if (error != null) { rechazadas += "${propuesta.id}:$error"; continue }
            // The source list keeps one entry per key; a new proposal replaces the earlier one and
            // stores the trimmed text.
            val candidato = actualizado.cambiarTexto(propuesta)
            val fuentesActualizadas = candidato.fuentesTexto.filterNot { it.campo == clave } +
                FuenteTextoCaptura(clave, propuesta.id, propuesta.texto.trim(), propuesta.fuente)
            val candidatoConFuente = candidato.copy(fuentesTexto = fuentesActualizadas)
            // If the draft with this change breaks any rule, the change is dropped and the draft
            // stays as it was before this proposal.
            if (validarBorrador(candidatoConFuente).isEmpty()) {
                actualizado = candidatoConFuente
                aplicadas += propuesta.id
            } else rechazadas += "${propuesta.id}:borrador_invalido"
        }
        return ResultadoPropuestasCaptura(actualizado, aplicadas, rechazadas, null)
    }

    /**
     * Function fields are keyed per function, e.g. "FUNCION:<uuid>"; all other fields use the bare
     * enum name.
     */
    fun claveCampo(propuesta: PropuestaTextoCaptura) =
        if (
            propuesta.campo == CampoTextoCaptura.FUNCION ||
            propuesta.campo == CampoTextoCaptura.DETALLE_FUNCION
        ) "${propuesta.campo.name}:${propuesta.funcionId}" else propuesta.campo.name

    /**
     * Writes the trimmed text into the field the proposal names; the when covers every
     * CampoTextoCaptura value.
     */
    private fun CapturaPuesto.cambiarTexto(
        propuesta: PropuestaTextoCaptura,
    ): CapturaPuesto {
        val texto = propuesta.texto.trim()
        return when (propuesta.campo) {
            CampoTextoCaptura.NOMBRE -> copy(nombre = texto)
            CampoTextoCaptura.NOMBRE_ORGANIZACION ->
                copy(contexto = contexto.copy(nombreOrganizacion = texto))
            CampoTextoCaptura.ACTIVIDAD_PRINCIPAL ->
                copy(contexto = contexto.copy(actividadPrincipal = texto))
            CampoTextoCaptura.ACTIVIDAD_OBJETIVO ->
                copy(contexto = contexto.copy(actividadObjetivo = texto))
            CampoTextoCaptura.DESCRIPCION_BREVE ->
                copy(contexto = contexto.copy(descripcionBreve = texto))
            CampoTextoCaptura.PROPOSITO_GENERAL ->
                copy(contexto = contexto.copy(propositoGeneral = texto))
            CampoTextoCaptura.OBJETIVO -> copy(objetivo = texto)
            CampoTextoCaptura.FUNCION -> {
                // Callers check the function id first; a null id here throws.
                val id = requireNotNull(propuesta.funcionId)
                // An unknown id appends a new function with this id and text; a known id only
                // replaces its text.
                if (funciones.any { it.id == id }) {
                    copy(
                        funciones = funciones.map {
                            if (it.id == id) it.copy(texto = texto) else it
                        },
                    )
                } else copy(funciones = funciones + FuncionCaptura(id, texto))
            }
            // A detail for an unknown function id changes nothing.
            CampoTextoCaptura.DETALLE_FUNCION -> copy(
                funciones = funciones.map {
                    if (it.id == propuesta.funcionId) it.copy(detalle = texto) else it
                },
            )
            CampoTextoCaptura.FORMACIONES_ACEPTABLES ->
                copy(formacion = formacion.copy(formacionesAceptables = texto))
            CampoTextoCaptura.OTRAS_CONDICIONES ->
                copy(condiciones = condiciones.copy(otrasCondiciones = texto))
            CampoTextoCaptura.OBSERVACIONES ->
                copy(condiciones = condiciones.copy(observaciones = texto))
            CampoTextoCaptura.HORAS_EXTRA_DETALLE ->
                copy(horasExtraDetalle = texto)
        }
    }

    /**
     * Requires a valid and complete draft, then appends questions in this order: objective,
     * functions in list order, schedule, overtime, travel, visa, license, vehicle, observations.
     */
    fun generarPreguntas(captura: CapturaPuesto): FormularioPreguntasCaptura {
        require(validarBorrador(captura).isEmpty() && pendientes(captura).isEmpty()) { "captura_incompleta_o_invalida" }
        val versionReglas = versionReglas(captura)
        val preguntas = mutableListOf<PreguntaCaptura>()
        // In simplified mode every capability question requires level 3 and functions are shown
        // without details.
        val simplificado = esDescripcionSimplificada(captura)
        generarPreguntasCapacidad(
            preguntas = preguntas,
            captura = captura,
            versionReglas = versionReglas,
            referencia = "OBJETIVO",
            texto = captura.objetivo.trim(),
            requerida =
                if (simplificado) {
                    3
                } else {
                    requireNotNull(
                        captura.experienciaObjetivo,
                    )
                },
        )
        // From version 2 the detail is joined as "<texto> utilizando <detalle>", e.g. "Atender
        // clientes utilizando CRM"; version 1 appends " (contexto: <detalle>)", and a blank detail
        // adds nothing.
        captura.funciones.forEach { funcion ->
            val texto = if (simplificado) {
                funcion.texto.trim()
            } else if (
                captura.versionCaptura >= 2 &&
                    funcion.detalle.isNotBlank()
            ) {
                "${funcion.texto.trim().trimEnd()} utilizando " +
                    funcion.detalle.trim().trimEnd()
            } else {
                funcion.texto.trim() +
                    if (funcion.detalle.isBlank()) {
                        ""
                    } else {
                        " (contexto: ${funcion.detalle.trim()})"
                    }
            }
            generarPreguntasCapacidad(
                preguntas = preguntas,
                captura = captura,
                versionReglas = versionReglas,
                referencia = funcion.id,
                texto = texto,
                requerida =
                    if (simplificado) {
                        3
                    } else {
                        requireNotNull(
                            funcion.nivel,
                        )
                    },
            )
        }
        // Schedule and overtime questions exist only from version 2; a tentative schedule adds a
        // note about shift rotation.
        if (captura.versionCaptura >= 2) {
            val aviso = if (captura.jornadaTentativa) {
                "; los horarios definitivos podrán variar de acuerdo " +
                    "con un rol de turnos"
            } else {
                ""
            }
            generarPreguntasCondicion(
                preguntas = preguntas,
                captura = captura,
                versionReglas = versionReglas,
                referencia = "JORNADA",
                texto =
                    "¿Está usted en disposición de trabajar en el " +
                        "horario de ${captura.descripcionJornada()}$aviso?",
            )
            // No overtime question when it is not required or unanswered; OTRO quotes the
            // free-text detail, other values their lowercased label.
            captura.horasExtra?.takeIf {
                it != FrecuenciaHorasExtra.NO_REQUERIDO
            }?.let { horasExtra ->
                val detalle =
                    if (horasExtra == FrecuenciaHorasExtra.OTRO) {
                        "con estas condiciones: ${captura.horasExtraDetalle.trim().trimEnd()}"
                    } else {
                        horasExtra.etiqueta.lowercase()
                    }
                generarPreguntasCondicion(
                    preguntas = preguntas,
                    captura = captura,
                    versionReglas = versionReglas,
                    referencia = "HORAS_EXTRA",
                    texto =
                        "¿Está usted en disposición de trabajar horas " +
                            "extra $detalle?",
                )
            }
        }
        // Travel not required yields no question; a missing scope leaves an empty slot in the
        // sentence.
        captura.condiciones.viajes
            ?.takeIf { it.nivel != NivelRequisito.NO_REQUERIDO }
            ?.let { viajes ->
                val alcance = when (viajes.alcance) {
                    null -> ""
                    AlcanceViaje.DENTRO_DEL_PAIS -> "dentro del país"
                    AlcanceViaje.FUERA_DEL_PAIS -> "fuera del país"
                    AlcanceViaje.AMBOS -> "dentro y fuera del país"
                }
                // Version 7 needs both frequency and duration, which pendientes ensures; a missing
                // one throws here. Removing a leading "de " avoids "duración de de …" when the
                // lowercased label starts with "de ".
                val texto = if (captura.versionCaptura >= 7) {
                    val frecuencia = requireNotNull(
                        captura.frecuenciaViajes,
                    ).etiqueta.lowercase()
                    val duracion = requireNotNull(
                        captura.duracionViajes,
                    ).etiqueta.lowercase().removePrefix("de ")
                    "¿Está usted en disposición de realizar viajes " +
                        "$alcance $frecuencia" + ", con una duración de " + "$duracion por viaje?"
                } else if (captura.versionCaptura >= 2) {
                    val frecuencia = requireNotNull(
                        captura.frecuenciaViajes,
                    ).etiqueta.lowercase()
                    "¿Está usted en disposición de realizar viajes " +
                        "$alcance $frecuencia?"
                } else {
                    val detalle = viajes.detalleFrecuenciaDuracion?.trim()
                    "¿Está usted en disposición de realizar viajes " +
                        "$alcance con estas condiciones: $detalle?"
                }
                generarPreguntasCondicion(
                    preguntas = preguntas,
                    captura = captura,
                    versionReglas = versionReglas,
                    referencia = "VIAJES",
                    texto = texto,
                )
            }
        // A stored visa answer is ignored after version 1 unless travel abroad still requires it,
        // matching pendientes.
        captura.condiciones.visa
            ?.takeIf { it.nivel != NivelRequisito.NO_REQUERIDO }
            ?.let { visa ->
                if (captura.versionCaptura == 1 || captura.requiereVisa()) {
                    generarPreguntasCondicion(
                        preguntas = preguntas,
                        captura = captura,
                        versionReglas = versionReglas,
                        referencia = "VISA",
                        texto = "¿Cuenta usted con visa para: ${visa.paises.joinToString(
                            ", ",
                        ) { it.trim() }}?",
                    )
                }
            }
        captura.condiciones.licencia
            ?.takeIf { it.nivel != NivelRequisito.NO_REQUERIDO }
            ?.let { licencia ->
                generarPreguntasCondicion(
                    preguntas = preguntas,
                    captura = captura,
                    versionReglas = versionReglas,
                    referencia = "LICENCIA",
                    texto = "¿Cuenta usted con licencia de conducir de " +
                        "tipo: ${licencia.tipo?.trim()}?",
                )
            }
        // Like the visa, a vehicle answer counts after version 1 only while the license is needed;
        // OTRO uses the trimmed free-text type.
        captura.condiciones.vehiculo
            ?.takeIf { it.nivel != NivelRequisito.NO_REQUERIDO }
            ?.let { vehiculo ->
                if (captura.versionCaptura == 1 || captura.requiereVehiculo()) {
                    val tipo = when (vehiculo.tipo) {
                        null -> ""
                        TipoVehiculo.AUTOMOVIL -> "automóvil"
                        TipoVehiculo.MOTOCICLETA -> "motocicleta"
                        TipoVehiculo.OTRO -> vehiculo.otroTipo?.trim().orEmpty()
                    }
                    generarPreguntasCondicion(
                        preguntas = preguntas,
                        captura = captura,
                        versionReglas = versionReglas,
                        referencia = "VEHICULO",
                        texto =
                            "¿Cuenta usted con el vehículo solicitado: $tipo?",
                    )
                }
            }
        // Non-blank observations from version 3 become an acceptance statement with one "De
        // acuerdo" option and no required level.
        if (captura.versionCaptura >= 3) {
            captura.condiciones.observaciones
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { observaciones ->
                    preguntas += PreguntaCaptura(
                        id = generarPreguntasId(
                            captura,
                            versionReglas,
                            "OBSERVACIONES",
                            "ACEPTACION",
                        ),
                        referencia = "OBSERVACIONES",
                        tipo = "ACEPTACION",
                        texto =
                            "El contratante de este puesto ha especificado " +
                                "como requerimiento adicional: $observaciones",
                        nivelRequerido = null,
                        opciones =
                            listOf(
                                OpcionExperienciaCaptura(
                                    1,
                                    "De acuerdo",
                                ),
                            ),
                    )
                }
        }
        // The form carries the position id, its revision and the rule version used for the ids.
        return FormularioPreguntasCaptura(
            captura.puestoId,
            captura.revision,
            versionReglas,
            preguntas,
        )
    }

    /**
     * Builds a name-based (type 3, MD5) UUID from
     * "org/puesto/revision/versionReglas/referencia/tipo". The same inputs always give the same
     * id, while a new revision or rule version changes every id.
     */
    private fun generarPreguntasId(
        captura: CapturaPuesto,
        versionReglas: String,
        referencia: String,
        tipoComparacion: String,
    ): String = java.util.UUID.nameUUIDFromBytes(
        (
            "${captura.organizacionId}/${captura.puestoId}/${captura.revision}/" +
                "$versionReglas/$referencia/$tipoComparacion"
            ).toByteArray(StandardCharsets.UTF_8),
    ).toString()

    /**
     * Adds three questions per capability: an experience level with options 0..4 and the required
     * level, then an open "where" question and a yes/no authorization. Both follow-ups point at
     * the first question through condicionPreguntaId with condicionMinimo 1.
     */
    private fun generarPreguntasCapacidad(
        preguntas: MutableList<PreguntaCaptura>,
        captura: CapturaPuesto,
        versionReglas: String,
        referencia: String,
        texto: String,
        requerida: Int,
    ) {
        val id = generarPreguntasId(
            captura,
            versionReglas,
            referencia,
            "EXPERIENCIA",
        )
        preguntas += PreguntaCaptura(
            id = id,
            referencia = referencia,
            tipo = "EXPERIENCIA",
            texto =
                "¿Cuenta usted con experiencia o conocimientos iguales o similares en: $texto?",
            nivelRequerido = requerida,
            opciones = OPCIONES_EXPERIENCIA,
        )
        preguntas += PreguntaCaptura(
            id = generarPreguntasId(
                captura,
                versionReglas,
                referencia,
                "ORIGEN_EXPERIENCIA",
            ),
            referencia = referencia,
            tipo = "TEXTO",
            texto =
                "¿Dónde obtuvo esa experiencia o conocimiento?",
            nivelRequerido = null,
            opciones = emptyList(),
            condicionMinimo = 1,
            condicionPreguntaId = id,
        )
        preguntas += PreguntaCaptura(
            id = generarPreguntasId(
                captura,
                versionReglas,
                referencia,
                "AUTORIZACION_REFERENCIA",
            ),
            referencia = referencia,
            tipo = "SI_NO",
            texto =
                "¿Autoriza solicitar una referencia sobre esa experiencia?",
            nivelRequerido = null,
            opciones = emptyList(),
            condicionMinimo = 1,
            condicionPreguntaId = id,
        )
    }

    /**
     * One yes/no question per condition; since each reference is used once per form, the ids stay
     * distinct.
     */
    private fun generarPreguntasCondicion(
        preguntas: MutableList<PreguntaCaptura>,
        captura: CapturaPuesto,
        versionReglas: String,
        referencia: String,
        texto: String,
    ) = preguntas.add(
        PreguntaCaptura(
            id = generarPreguntasId(
                captura,
                versionReglas,
                referencia,
                "CONDICION",
            ),
            referencia = referencia,
            tipo = "SI_NO",
            texto = texto,
            nivelRequerido = null,
            opciones = emptyList(),
        ),
    )

    /**
     * Version 3 and later delegate to FormatoHorario.doceHoras; earlier versions print 24-hour
     * H:MM, e.g. 545 as "9:05" and 1440 as "24:00".
     */
    private fun CapturaPuesto.descripcionJornadaHora(
        minuto: Int,
    ): String = if (versionCaptura >= 3) {
        FormatoHorario.doceHoras(minuto)
    } else {
        "%d:%02d".format(minuto / 60, minuto % 60)
    }

    private fun CapturaPuesto.descripcionJornadaDia(
        dia: DiaSemana,
    ): String = when (dia) {
        DiaSemana.LUNES -> "lunes"
        DiaSemana.MARTES -> "martes"
        DiaSemana.MIERCOLES -> "miércoles"
        DiaSemana.JUEVES -> "jueves"
        DiaSemana.VIERNES -> "viernes"
        DiaSemana.SABADO -> "sábado"
        DiaSemana.DOMINGO -> "domingo"
    }

    /**
     * Builds text such as "lunes a viernes, de 9:00 a 18:00; sábado, de 9:00 a 13:00". Days follow
     * DiaSemana.entries order, each with its blocks sorted by entry time, and days without blocks
     * are omitted.
     */
    fun CapturaPuesto.descripcionJornada(): String {
        val diasOrdenados = DiaSemana.entries.mapNotNull { dia ->
            val intervalos = jornada
                .filter { dia in it.dias }
                .sortedBy { it.entradaMinuto }
                .map { it.entradaMinuto to it.salidaMinuto }
            if (intervalos.isEmpty()) null else dia to intervalos
        }
        // Agrupa días consecutivos que comparten exactamente los mismos intervalos.
        return diasOrdenados
            .fold(mutableListOf<MutableList<Pair<DiaSemana, List<Pair<Int, Int>>>>>()) {
                grupos,
                actual ->
                val anterior = grupos.lastOrNull()?.lastOrNull()
                // A day joins the open group only if it is the next ordinal after the group's last
                // day and has an identical interval list; a gap day or any differing block starts
                // a new group.
                if (
                    anterior != null &&
                    anterior.first.ordinal + 1 == actual.first.ordinal &&
                    anterior.second == actual.second
                ) {
                    grupos.last() += actual
                } else {
                    grupos += mutableListOf(actual)
                }
                grupos
            }
            .joinToString("; ") { grupo ->
                val dias = if (grupo.size == 1) {
                    descripcionJornadaDia(grupo.first().first)
                } else {
                    descripcionJornadaDia(grupo.first().first) + " a " +
                        descripcionJornadaDia(grupo.last().first)
                }
                // Every day in a group has the same intervals, so the first day's list speaks for
                // the group; several blocks are joined with " y ".
                val intervalos = grupo.first().second.joinToString(" y ") {
                    descripcionJornadaHora(it.first) + " a " +
                        descripcionJornadaHora(it.second)
                }
                dias + ", de " + intervalos
            }
    }

    // Solo acepta la forma canónica del UUID.
    private fun esUuid(value: String) = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    /**
     * Rule-version strings are embedded in question ids, so changing one changes every id
     * generated under it.
     */
    companion object {
        const val VERSION_REGLAS = "f07-captura-1"
        const val VERSION_REGLAS_2 = "f07-captura-2"
        const val VERSION_REGLAS_3 = "f07-captura-3"
        const val VERSION_REGLAS_4 = "f07-captura-4"
        const val VERSION_REGLAS_5 = "f07-captura-5"
        const val VERSION_REGLAS_7 = "f07-captura-7"
        const val VERSION_REGLAS_9 = "f07-captura-9"
        // Experience options 0 to 4 match the 0..4 ranges checked in validarBorrador; @JvmField
        // exposes the list to Java as a plain static field.
        @JvmField
        val OPCIONES_EXPERIENCIA = listOf(OpcionExperienciaCaptura(0, "Ninguno"), OpcionExperienciaCaptura(1, "Básico"), OpcionExperienciaCaptura(2, "Intermedio"), OpcionExperienciaCaptura(3, "Avanzado"), OpcionExperienciaCaptura(4, "Experto"))
    }
}
