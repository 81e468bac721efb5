/*
 * Holds the rules for a job offer contract: turning a stored offer into an editable draft,
 * checking its data, building the candidate's WhatsApp invitation and applying text corrections to
 * single fields. Validation goes through the fields in a fixed order and returns only the first
 * failing message. The WhatsApp link needs the private link to pass its check, or it throws. Each
 * correction is applied only if the field's current text still equals the correction's original
 * text.
 */
package ai.nordaza.mobile

import java.time.LocalDate

/**
 * The draft reopens on the DOCUMENTOS step only if the offer already has documents; otherwise it
 * starts at EMPLEADOR.
 */
fun OfertaContrato.borrador() = BorradorOferta(datos, secciones, if (documentos.isEmpty()) PasoOferta.EMPLEADOR else PasoOferta.DOCUMENTOS, aceptacionResponsabilidad)

/**
 * True only when a revision exists, the fingerprint is non-blank and the revision's content
 * fingerprint equals it exactly.
 */
fun OfertaContrato.revisionActual() = revision != null && !huella.isNullOrBlank() && revision.contenidoHuella == huella

/**
 * Keeps every field of datos except the job objective and duties, which are taken from fuente.
 */
fun heredarContenidoOferta(datos: DatosOferta, fuente: DatosOferta) = datos.copy(puesto = datos.puesto.copy(objetivo = fuente.puesto.objetivo, funciones = fuente.puesto.funciones))

fun validarDatosOferta(datos: DatosOferta): String? {
    if (datos.etapas.size !in 1..3) return "Selecciona entre una y tres etapas."
    // Non-numeric durations count as 0, so "abc", "0" and "121" all fail the 1..120 range.
    if (datos.etapas.any { (it.duracionMeses.toIntOrNull() ?: 0) !in 1..120 }) return "Indica una duración válida en meses para cada etapa."
    if (datos.etapas.any { it.hito.isBlank() }) return "Describe el hito o resultado esperado de cada etapa."
    // The `!= false` check fails both unparseable text (null) and negative amounts, so "" fails
    // while "0" passes.
    if (datos.etapas.any { it.salario.toBigDecimalOrNull()?.let { value -> value < java.math.BigDecimal.ZERO } != false }) return "Indica el salario de cada etapa."
    // The set may contain only the three known codes, and at least one is required.
    if (datos.remuneracion.componentes.isEmpty() || datos.remuneracion.componentes.any { it !in setOf("BASE", "COMISIONES", "BONIFICACIONES") }) return "Selecciona cómo se compone el salario."
    if ("BASE" in datos.remuneracion.componentes && datos.remuneracion.salarioPermanencia.toBigDecimalOrNull()?.let { it < java.math.BigDecimal.ZERO } != false) return "Indica el salario de permanencia."
    if ("COMISIONES" in datos.remuneracion.componentes && datos.remuneracion.comisiones.isBlank()) return "Describe las comisiones."
    if ("BONIFICACIONES" in datos.remuneracion.componentes && datos.remuneracion.bonificaciones.isBlank()) return "Describe las bonificaciones."
    // Transport is optional. If present, its budget must parse as a number that is not negative:
    // this line rejects negatives and the next rejects text that does not parse.
    if (datos.transporte?.presupuestoMensual?.toBigDecimalOrNull()?.let { it < java.math.BigDecimal.ZERO } == true) return "Indica el presupuesto mensual de transporte."
    if (datos.transporte != null && datos.transporte.presupuestoMensual.toBigDecimalOrNull() == null) return "Indica el presupuesto mensual de transporte."
    // LocalDate.parse expects ISO yyyy-MM-dd and throws otherwise; runCatching turns that into
    // null.
    val inicio = runCatching { LocalDate.parse(datos.fechaInicio) }.getOrNull()
    val fin = datos.fechaFin.takeIf(String::isNotBlank)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    // A blank end date means the offer has no end. A non-blank end date that does not parse is an
    // error.
    if (inicio == null || datos.fechaFin.isNotBlank() && fin == null) return "Revisa las fechas de inicio y finalización."
    // An end date on the same day as the start is allowed.
    if (fin != null && fin < inicio) return "La fecha final no puede ser anterior a la de inicio."
    return null
}

/**
 * Any exception, from a null value or a malformed URI, gives false. The link must be https on the
 * fixed host with no user info, no explicit port, a /candidatos/ path and no "token" anywhere in
 * the raw query.
 */
fun enlacePrivadoOfertaValido(value: String?) = runCatching {
    requireNotNull(value)
    val uri = java.net.URI(value)
    uri.scheme == "https" && uri.host == "app.ofertas.example" && uri.userInfo == null && uri.port == -1 && uri.path.startsWith("/candidatos/") && uri.rawQuery?.contains("token", ignoreCase = true) != true
}.getOrDefault(false)

fun mensajeWhatsAppOferta(documento: OfertaContrato): String {
    // Throws IllegalArgumentException on an invalid link, so callers must check the link first.
    require(enlacePrivadoOfertaValido(documento.enlaceCandidato))
    return "${documento.datos.candidato.nombreCompleto}, hemos preparado los documentos de tu incorporación al puesto ${documento.datos.puesto.nombre} en ${documento.datos.empleador.razonSocial}. Por favor, lee y revisa su contenido y plantea cualquier consulta antes de la firma. " +
        "Puedes revisarlos en este enlace privado: ${documento.enlaceCandidato}\nIngresa con la misma cuenta con la que aplicaste."
}

fun enlaceWhatsAppOferta(documento: OfertaContrato): String {
    // Throws if telefonoInvitacion returns null, and the leading "+" is removed before the number
    // goes into the path.
    val phone = requireNotNull(telefonoInvitacion(documento.telefonoWhatsApp)).removePrefix("+")
    // URLEncoder uses form encoding, so spaces become "+" and the newline becomes %0A.
    val message = java.net.URLEncoder.encode(mensajeWhatsAppOferta(documento), "UTF-8")
    return "https://wa.me/$phone?text=$message"
}

// Applies the correction only when the current text still matches the correction's original text.
private fun reemplazarSiOriginal(value: CorreccionOferta, old: String?, transformar: (String) -> DatosOferta): DatosOferta? {
    // A null current text never matches a non-null original.
    val oferta = transformar(value.propuesto)
    return oferta.takeIf { old == value.original }
}

private fun datosConCondicionesTransporte(datos: DatosOferta, transporte: TransporteOferta, texto: String) = datos.copy(transporte = transporte.copy(condiciones = texto))

/**
 * Returns null when the field path is unknown, the text has changed, transport is absent or an
 * index is out of range.
 */
fun aplicarCorreccionOferta(datos: DatosOferta, value: CorreccionOferta): DatosOferta? = when (value.campo) {
    "puesto.objetivo" -> reemplazarSiOriginal(value, datos.puesto.objetivo) { datos.copy(puesto = datos.puesto.copy(objetivo = it)) }
    "puesto.jornada" -> reemplazarSiOriginal(value, datos.puesto.jornada) { datos.copy(puesto = datos.puesto.copy(jornada = it)) }
    "remuneracion.comisiones" -> reemplazarSiOriginal(value, datos.remuneracion.comisiones) { datos.copy(remuneracion = datos.remuneracion.copy(comisiones = it)) }
    "remuneracion.bonificaciones" -> reemplazarSiOriginal(value, datos.remuneracion.bonificaciones) { datos.copy(remuneracion = datos.remuneracion.copy(bonificaciones = it)) }
    "remuneracion.beneficios" -> reemplazarSiOriginal(value, datos.remuneracion.beneficios) { datos.copy(remuneracion = datos.remuneracion.copy(beneficios = it)) }
    "legislacionAplicable" -> reemplazarSiOriginal(value, datos.legislacionAplicable) { datos.copy(legislacionAplicable = it) }
    "transporte.condiciones" -> datos.transporte
        ?.let { transporte -> reemplazarSiOriginal(value, transporte.condiciones) { datosConCondicionesTransporte(datos, transporte, it) } }
    else -> {
        // matchEntire needs the whole path to match, so "puesto.funciones.2" with three duties
        // selects index 2, but ".5" gives null and the correction is rejected.
        val function = Regex("puesto\\.funciones\\.(\\d+)").matchEntire(value.campo)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in datos.puesto.funciones.indices }
        val stage = Regex("etapas\\.(\\d+)\\.hito").matchEntire(value.campo)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in datos.etapas.indices }
        when {
            function != null -> reemplazarSiOriginal(value, datos.puesto.funciones[function]) {
                // Only the element at the chosen index is replaced, and the list keeps its length.
                datos.copy(puesto = datos.puesto.copy(funciones = datos.puesto.funciones.mapIndexed { index, item -> if (index == function) it else item }))
            }
            stage != null -> reemplazarSiOriginal(value, datos.etapas[stage].hito) {
                datos.copy(etapas = datos.etapas.mapIndexed { index, item -> if (index == stage) item.copy(hito = it) else item })
            }
            else -> null
        }
    }
}

/**
 * True when any amount field is non-blank but not numeric, such as "12,5". Blank fields and
 * missing transport, which counts as "", are not flagged.
 */
fun datosOfertaConImporteParcial(datos: DatosOferta) =
    (datos.etapas.map(EtapaOferta::salario) + datos.remuneracion.salarioPermanencia + datos.transporte?.presupuestoMensual.orEmpty())
        .any { it.isNotBlank() && it.toBigDecimalOrNull() == null }
