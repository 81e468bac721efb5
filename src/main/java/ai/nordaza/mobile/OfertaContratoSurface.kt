/*
 * Draws a candidate's contract offer as a wizard over the PasoOferta steps: a fixed header, status
 * messages, an optional conflict card, then one card for the current step and the previous/next
 * buttons. Apart from a few remembered UI values nothing is changed here. Each field edit copies
 * DatosOferta and passes the whole BorradorOferta to onDraft, and saving, review, generation,
 * retry, conflict resolution and downloads each go through their own callback. Two flags gate the
 * controls: editable for draft edits and step moves, and libre for actions that start a request.
 * Observers can still go back, retry, resolve a conflict and download.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationRole
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The contract offer of one candidate, step by step (PasoOferta): the data form, the wording
 * review with its proposed corrections, the acceptance and generation of the documents, and the
 * documents to download or share by WhatsApp. Every change goes out through a callback.
 */
@Composable
fun OfertaContratoSurface(
    state: EstadoOfertaContrato,
    onDraft: (BorradorOferta) -> Unit,
    onSave: () -> Unit,
    onReview: () -> Unit,
    onGenerate: (List<String>, Boolean) -> Unit,
    onRetry: () -> Unit,
    onResolve: (Boolean) -> Unit,
    onDownload: (String, (ByteArray?) -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    // Any organization role other than OBSERVADOR may change the offer.
    val canManage = LocalOrganizationRole.current != OrganizationRole.OBSERVADOR
    val documento = state.documento
    val borrador = state.borrador
    // Drafts can change while a save is in flight, not while a review or generation is.
    val editable = canManage && state.permiteEditar && state.pendiente?.accion in setOf(null, AccionOferta.GUARDAR)
    // libre is stricter than editable about requests: it needs no pending operation of any kind
    // (not even a save), no load in progress and no unresolved conflict, so a new request never
    // starts beside another. It does not look at permiteEditar. Saving, review, the responsibility
    // checkbox, type chips, generation and WhatsApp use it.
    val libre = canManage && !state.cargando && state.pendiente == null && state.conflicto == null
    Column(
        Modifier.fillMaxSize().imePadding().background(MaterialTheme.colorScheme.primaryContainer)
            .testTag("oferta-superficie")
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onBack, Modifier.testTag("oferta-volver")) { Text("Volver") }
            Text("Oferta y contrato", style = MaterialTheme.typography.headlineSmall)
            documento?.let {
                Text(it.datos.candidato.nombreCompleto, style = MaterialTheme.typography.titleMedium)
                Text("${it.datos.puesto.nombre} · ${it.datos.empleador.razonSocial}", style = MaterialTheme.typography.bodySmall)
            }
        }
        // The body takes the height left below the header through weight(1f) and scrolls on its
        // own, so the back button and titles stay in place.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (state.cargando) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let { Text(it, Modifier.testTag("oferta-error"), color = MaterialTheme.colorScheme.error) }
            state.aviso?.let { Text(it, Modifier.testTag("oferta-aviso")) }
            // A pending request is resolved by resending it; a failed first load by loading again.
            if (state.pendiente != null || (state.error != null && (documento == null || borrador?.paso == PasoOferta.REVISION))) {
                // For example, an error on FECHAS with the document loaded shows no retry button
                // unless pendiente is set, while the same error on REVISION, or before any
                // document loaded, does show one.
                OutlinedButton(onRetry, Modifier.fillMaxWidth().testTag("oferta-reintentar"), enabled = !state.cargando) {
                    Text("Reintentar")
                }
            }
            // While a conflict is set, libre is false, so saving, review and generation wait until
            // the user chooses. onResolve(true) keeps the local draft and onResolve(false) takes
            // the server's saved version.
            state.conflicto?.let { remoto ->
                Tarjeta {
                    Text("Hay otra versión guardada", style = MaterialTheme.typography.titleMedium)
                    Text("Versión del servidor: ${remoto.version}", style = MaterialTheme.typography.bodySmall)
                    OrangeActionButton("Conservar mis cambios", { onResolve(true) }, Modifier.fillMaxWidth().testTag("oferta-conflicto-local"), !state.cargando)
                    OutlinedButton({ onResolve(false) }, Modifier.fillMaxWidth().testTag("oferta-conflicto-servidor"), enabled = !state.cargando) {
                        Text("Usar la versión guardada")
                    }
                }
            }
            // Without both the document and the draft, only the header, messages, retry and
            // conflict card show; the return leaves only this inner column.
            if (documento == null || borrador == null) return@Column
            // The order of PasoOferta.entries sets both the "Paso n de m" label and the
            // previous/next targets. Example: on the third entry, indice is 2 and the label reads
            // "Paso 3 de" the entry count.
            val pasos = PasoOferta.entries
            val indice = pasos.indexOf(borrador.paso)
            Text("Paso ${indice + 1} de ${pasos.size} · ${borrador.paso.titulo}", Modifier.testTag("oferta-paso"), style = MaterialTheme.typography.labelLarge)
            val datos = borrador.datos
            // Every field edit goes through cambiar. It keeps the step, sections and other draft
            // fields, swaps in the new data and hands the whole draft to onDraft. The text fields
            // show the state's value, so typing only appears once the new state comes back.
            fun cambiar(nuevos: DatosOferta) = onDraft(borrador.copy(datos = nuevos))
            Tarjeta {
                when (borrador.paso) {
                    // Each field rebuilds its nested object with copy and replaces just that
                    // object in DatosOferta, so the other steps' data is left as it is.
                    PasoOferta.EMPLEADOR -> datos.empleador.let { e ->
                        Campo("Razón social", e.razonSocial, "razonSocial", editable) { cambiar(datos.copy(empleador = e.copy(razonSocial = it))) }
                        Campo("Identificación tributaria", e.identificacionTributaria, "identificacionTributaria", editable) { cambiar(datos.copy(empleador = e.copy(identificacionTributaria = it))) }
                        Campo("Dirección", e.direccion, "empleadorDireccion", editable) { cambiar(datos.copy(empleador = e.copy(direccion = it))) }
                        Campo("Representante", e.representanteNombre, "representanteNombre", editable) { cambiar(datos.copy(empleador = e.copy(representanteNombre = it))) }
                        Campo("Identificación del representante", e.representanteIdentificacion, "representanteIdentificacion", editable) { cambiar(datos.copy(empleador = e.copy(representanteIdentificacion = it))) }
                        Campo("Cargo del representante", e.representanteCargo, "representanteCargo", editable) { cambiar(datos.copy(empleador = e.copy(representanteCargo = it))) }
                    }
                    PasoOferta.CANDIDATO -> datos.candidato.let { c ->
                        Campo("Nombre completo", c.nombreCompleto, "nombreCompleto", editable) { cambiar(datos.copy(candidato = c.copy(nombreCompleto = it))) }
                        Campo("Identificación", c.identificacion, "identificacion", editable) { cambiar(datos.copy(candidato = c.copy(identificacion = it))) }
                        Campo("Nacionalidad", c.nacionalidad, "nacionalidad", editable) { cambiar(datos.copy(candidato = c.copy(nacionalidad = it))) }
                        Campo("Dirección", c.direccion, "candidatoDireccion", editable) { cambiar(datos.copy(candidato = c.copy(direccion = it))) }
                        Campo("Teléfono", c.telefono, "telefono", editable) { cambiar(datos.copy(candidato = c.copy(telefono = it))) }
                    }
                    PasoOferta.PUESTO -> datos.puesto.let { p ->
                        Campo("Puesto", p.nombre, "puesto", editable) { cambiar(datos.copy(puesto = p.copy(nombre = it))) }
                        // Objective and functions come from the position description.
                        Text("Objetivo: ${p.objetivo}")
                        // The objective and functions are shown read-only; no callback changes
                        // them.
                        p.funciones.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
                        Campo("Dirección de trabajo", p.direccionTrabajo, "direccionTrabajo", editable) { cambiar(datos.copy(puesto = p.copy(direccionTrabajo = it))) }
                        Campo("Jornada", p.jornada, "jornada", editable) { cambiar(datos.copy(puesto = p.copy(jornada = it))) }
                    }
                    PasoOferta.ETAPAS -> {
                        // Stage fields and tags use the list index. After a stage is removed, the
                        // later stages move down and take over the lower indexes and tags.
                        datos.etapas.forEachIndexed { i, etapa ->
                            fun etapaNueva(valor: EtapaOferta) = cambiar(datos.copy(etapas = datos.etapas.mapIndexed { j, e -> if (j == i) valor else e }))
                            Text("Etapa ${i + 1}", style = MaterialTheme.typography.titleSmall)
                            // etapaNueva replaces only position i. Example: with three stages,
                            // changing stage 2's salary maps [e0, e1, e2] to [e0, e1 with the new
                            // salary, e2].
                            Campo("Duración en meses", etapa.duracionMeses, "etapa-$i-meses", editable) { etapaNueva(etapa.copy(duracionMeses = it)) }
                            Campo("Hito o resultado esperado", etapa.hito, "etapa-$i-hito", editable) { etapaNueva(etapa.copy(hito = it)) }
                            Campo("Salario (${documento.moneda})", etapa.salario, "etapa-$i-salario", editable) { etapaNueva(etapa.copy(salario = it)) }
                            // The remove button appears only when there is more than one stage, so
                            // this step never takes the list down to zero stages.
                            if (datos.etapas.size > 1) {
                                TextButton({ cambiar(datos.copy(etapas = datos.etapas.filterIndexed { j, _ -> j != i })) }, Modifier.testTag("oferta-quitar-etapa-$i"), enabled = editable) {
                                    Text("Quitar etapa")
                                }
                            }
                        }
                        // Adding is capped at three stages: with three, the button is disabled. A
                        // new stage starts from EtapaOferta's defaults.
                        OutlinedButton({ cambiar(datos.copy(etapas = datos.etapas + EtapaOferta())) }, Modifier.fillMaxWidth().testTag("oferta-agregar-etapa"), enabled = editable && datos.etapas.size < 3) {
                            Text("Agregar etapa")
                        }
                    }
                    PasoOferta.FECHAS -> {
                        // Dates are free text in the format shown in the label; nothing here
                        // parses or checks them.
                        Campo("Fecha de inicio (aaaa-mm-dd)", datos.fechaInicio, "fechaInicio", editable) { cambiar(datos.copy(fechaInicio = it)) }
                        Campo("Fecha de finalización (opcional, aaaa-mm-dd)", datos.fechaFin, "fechaFin", editable) { cambiar(datos.copy(fechaFin = it)) }
                        Campo("País de trabajo", datos.paisTrabajo, "paisTrabajo", editable) { cambiar(datos.copy(paisTrabajo = it)) }
                        Campo("Legislación aplicable", datos.legislacionAplicable, "legislacionAplicable", editable) { cambiar(datos.copy(legislacionAplicable = it)) }
                    }
                    PasoOferta.REMUNERACION -> datos.remuneracion.let { r ->
                        Text("Moneda: ${documento.moneda} · ${documento.periodicidad}")
                        documento.salarioMinimoOferta?.let { Text("Salario mínimo ofertado: $it", style = MaterialTheme.typography.bodySmall) }
                        // Each chip adds or removes its key in componentes. Example: with only
                        // BASE, tapping Comisiones adds COMISIONES and shows the Comisiones field.
                        // Tapping it again hides the field, but the typed amount stays in the
                        // draft.
                        listOf("BASE" to "Salario base", "COMISIONES" to "Comisiones", "BONIFICACIONES" to "Bonificaciones").forEach { (clave, texto) ->
                            FilterChip(
                                selected = clave in r.componentes,
                                onClick = { cambiar(datos.copy(remuneracion = r.copy(componentes = if (clave in r.componentes) r.componentes - clave else r.componentes + clave))) },
                                label = { Text(texto) },
                                enabled = editable,
                                modifier = Modifier.fillMaxWidth().testTag("oferta-componente-$clave"),
                            )
                        }
                        Campo("Salario de permanencia", r.salarioPermanencia, "salarioPermanencia", editable) { cambiar(datos.copy(remuneracion = r.copy(salarioPermanencia = it))) }
                        if ("COMISIONES" in r.componentes) Campo("Comisiones", r.comisiones, "comisiones", editable) { cambiar(datos.copy(remuneracion = r.copy(comisiones = it))) }
                        if ("BONIFICACIONES" in r.componentes) Campo("Bonificaciones", r.bonificaciones, "bonificaciones", editable) { cambiar(datos.copy(remuneracion = r.copy(bonificaciones = it))) }
                        Campo("Beneficios", r.beneficios, "beneficios", editable) { cambiar(datos.copy(remuneracion = r.copy(beneficios = it))) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Unticking sets transporte to null, which drops the budget and
                            // conditions. Ticking again starts from a new TransporteOferta, not
                            // from the earlier values.
                            Checkbox(
                                checked = datos.transporte != null,
                                onCheckedChange = { cambiar(datos.copy(transporte = if (it) TransporteOferta() else null)) },
                                enabled = editable,
                                modifier = Modifier.testTag("oferta-transporte"),
                            )
                            Text("Incluye transporte")
                        }
                        datos.transporte?.let { t ->
                            Campo("Presupuesto mensual de transporte", t.presupuestoMensual, "presupuestoMensual", editable) { cambiar(datos.copy(transporte = t.copy(presupuestoMensual = it))) }
                            Campo("Condiciones del transporte", t.condiciones, "condicionesTransporte", editable) { cambiar(datos.copy(transporte = t.copy(condiciones = it))) }
                        }
                    }
                    // The last two steps get their own layouts. The REVISION layout has its own
                    // save button.
                    PasoOferta.REVISION -> Revision(state, documento, borrador, editable, libre, onDraft, onSave, onReview, onGenerate)
                    PasoOferta.DOCUMENTOS -> Documentos(state, documento, libre, onDownload)
                }
            }
            // Steps are compared by enum order, so only the steps before REVISION get this save
            // button. It is enabled only with unsaved changes and libre.
            if (borrador.paso < PasoOferta.REVISION) {
                OrangeActionButton("Guardar cambios", onSave, Modifier.fillMaxWidth().testTag("oferta-guardar"), libre && state.cambios)
            }
            // Moving between steps is an edit of the draft, protected like the others.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // On the first step getOrNull(-1) is null, so no "Anterior" button is drawn. On
                // the last step the same applies to "Siguiente".
                pasos.getOrNull(indice - 1)?.let { anterior ->
                    OutlinedButton({ onDraft(borrador.copy(paso = anterior)) }, Modifier.weight(1f).testTag("oferta-anterior"), enabled = editable) { Text("Anterior") }
                }
                // The move to DOCUMENTOS is hidden until the document has at least one generated
                // document.
                pasos.getOrNull(indice + 1)?.takeIf { it != PasoOferta.DOCUMENTOS || documento.documentos.isNotEmpty() }?.let { siguiente ->
                    OutlinedButton({ onDraft(borrador.copy(paso = siguiente)) }, Modifier.weight(1f).testTag("oferta-siguiente"), enabled = editable) { Text("Siguiente") }
                }
            }
        }
    }
}

/**
 * Shows the review step: pending questions, proposed corrections, the draft's sections, a
 * save-or-review action, the responsibility checkbox, the document type chips and the generate
 * button.
 */
@Composable
private fun ColumnScope.Revision(
    state: EstadoOfertaContrato,
    documento: OfertaContrato,
    borrador: BorradorOferta,
    editable: Boolean,
    libre: Boolean,
    onDraft: (BorradorOferta) -> Unit,
    onSave: () -> Unit,
    onReview: () -> Unit,
    onGenerate: (List<String>, Boolean) -> Unit,
) {
    // Keyed on the document version, so each new version resets the checkbox to the draft's stored
    // acceptance. The value reaches the rest of the app only through onGenerate.
    var responsabilidad by remember(documento.version) { mutableStateOf(borrador.aceptacionResponsabilidad) }
    // Has no key, so the chosen types start as both and survive version changes while this step
    // stays on screen. The chips can leave the list empty, and onGenerate receives whatever is
    // selected.
    var tipos by remember { mutableStateOf(listOf("OFERTA", "CONTRATO")) }
    if (documento.faltantes.isNotEmpty()) {
        Text("Preguntas pendientes", style = MaterialTheme.typography.titleSmall)
        documento.faltantes.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
    }
    // A correction applies only while the field still holds the text the review read.
    documento.revision?.correcciones?.forEachIndexed { i, correccion ->
        val corregidos = aplicarCorreccionOferta(borrador.datos, correccion)
        Text("“${correccion.original}” → “${correccion.propuesto}”", style = MaterialTheme.typography.bodySmall)
        // A null result from aplicarCorreccionOferta disables the button, so a stale correction
        // cannot overwrite a field edited since the review.
        TextButton({ corregidos?.let { onDraft(borrador.copy(datos = it)) } }, Modifier.testTag("oferta-correccion-$i"), enabled = editable && corregidos != null) {
            Text("Aplicar corrección")
        }
    }
    borrador.secciones.forEach {
        Text(it.titulo, style = MaterialTheme.typography.titleSmall)
        Text(it.texto, style = MaterialTheme.typography.bodyMedium)
    }
    // Unsaved changes come first, so the draft is saved before any review is offered. If nothing
    // changed and the review is current, neither button shows.
    if (state.cambios) {
        OrangeActionButton("Guardar cambios", onSave, Modifier.fillMaxWidth().testTag("oferta-guardar"), libre)
    } else if (!documento.revisionActual()) {
        OutlinedButton(onReview, Modifier.fillMaxWidth().testTag("oferta-revisar"), enabled = libre) { Text("Revisar redacción") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(responsabilidad, { responsabilidad = it }, Modifier.testTag("oferta-responsabilidad"), enabled = libre)
        Text("Revisé el contenido y asumo la responsabilidad de los documentos.")
    }
    listOf("OFERTA" to "Oferta de empleo", "CONTRATO" to "Contrato").forEach { (tipo, texto) ->
        FilterChip(
            selected = tipo in tipos,
            onClick = { tipos = if (tipo in tipos) tipos - tipo else tipos + tipo },
            label = { Text(texto) },
            enabled = libre,
            modifier = Modifier.fillMaxWidth().testTag("oferta-tipo-$tipo"),
        )
    }
    // Generation is enabled by libre alone; the selected types and the acceptance flag are passed
    // as they are.
    OrangeActionButton("Generar documentos", { onGenerate(tipos, responsabilidad) }, Modifier.fillMaxWidth().testTag("oferta-generar"), libre)
}

/**
 * Shows the documents step: one download button per generated document, a status message, and a
 * WhatsApp share button.
 */
@Composable
private fun ColumnScope.Documentos(
    state: EstadoOfertaContrato,
    documento: OfertaContrato,
    libre: Boolean,
    onDownload: (String, (ByteArray?) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Shared by every download and the WhatsApp button. It is cleared when a download starts, so
    // an old result does not stay next to a new request.
    var mensaje by remember { mutableStateOf<String?>(null) }
    documento.documentos.forEach { doc ->
        OutlinedButton(
            onClick = {
                mensaje = null
                onDownload(doc.documentoId) { bytes ->
                    // The PDF goes to the device's Downloads and opens in the PDF viewer, if any.
                    mensaje = bytes?.let {
                        // Any failure while inserting into MediaStore, opening the stream or
                        // writing turns into the failure message. A null byte array leaves no
                        // message at all.
                        runCatching {
                            val valores = ContentValues().apply {
                                // Example: tipo "CONTRATO" with documentoId "d1" is saved as
                                // "contrato-d1.pdf".
                                put(MediaStore.Downloads.DISPLAY_NAME, "${doc.tipo.lowercase()}-${doc.documentoId}.pdf")
                                put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                            }
                            // A null URI or stream throws through requireNotNull and ends in the
                            // outer fallback message.
                            val uri = requireNotNull(context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valores))
                            requireNotNull(context.contentResolver.openOutputStream(uri)).use { it.write(bytes) }
                            // Opening the viewer has its own runCatching, so a device with no PDF
                            // viewer still reports the file as saved.
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                            }
                            "Documento guardado en Descargas."
                        }.getOrDefault("No pudimos guardar el documento en este dispositivo.")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("oferta-descargar-${doc.documentoId}"),
            enabled = !state.cargando && state.descargando == null,
        ) { Text(if (doc.tipo == "CONTRATO") "Descargar contrato" else "Descargar oferta") }
    }
    mensaje?.let { Text(it, Modifier.testTag("oferta-descarga")) }
    // With no usable international number, an explanation shows and the WhatsApp button stays
    // disabled.
    val telefono = telefonoInvitacion(documento.telefonoWhatsApp)
    if (telefono == null) Text("No hay un número internacional válido disponible para preparar WhatsApp.", style = MaterialTheme.typography.bodySmall)
    // A failed openUri shows the WhatsApp error; a successful one clears any earlier message. The
    // button also needs libre and a candidate link accepted by enlacePrivadoOfertaValido.
    OutlinedButton(
        onClick = {
            mensaje = runCatching { uriHandler.openUri(enlaceWhatsAppOferta(documento)) }
                .fold({ null }, { "No pudimos abrir WhatsApp. Comprueba que esté disponible en tu teléfono." })
        },
        modifier = Modifier.fillMaxWidth().testTag("oferta-whatsapp"),
        enabled = libre && telefono != null && enlacePrivadoOfertaValido(documento.enlaceCandidato),
    ) { Text("Enviar por WhatsApp") }
}

/**
 * Every field's test tag is "oferta-campo-" followed by its key, such as
 * "oferta-campo-etapa-0-meses".
 */
@Composable
private fun Campo(label: String, value: String, tag: String, enabled: Boolean, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().testTag("oferta-campo-$tag"), enabled = enabled, label = { Text(label) })
}

/**
 * The rounded surface card that holds each step's content and the conflict prompt.
 */
@Composable
private fun Tarjeta(content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}
