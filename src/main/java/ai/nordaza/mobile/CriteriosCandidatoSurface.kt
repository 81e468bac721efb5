/*
 * Turns a candidate's screening data (per-criterion compliance, authorization to contact
 * references and availability to start work) into shared colors, Spanish labels and Compose
 * widgets. The plain functions map each state to a color or text, and the composables use them:
 * FiltrosCriteriosCandidato draws the filter bar, IndicadoresCandidato draws colored icons with
 * detail dialogs, and SeleccionEntrevistaCheckbox shows the interview selection. Green, orange and
 * red come from one palette, so a filter state and the matching indicator look the same. The
 * filter selection belongs to the caller, and the widgets here only report taps through callbacks.
 * The open or closed state of each dialog is the only state kept locally, and it is tied to the
 * candidate's aplicacionId.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationRole
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Shared palette: green means met, all references authorized or immediate start; red means an
 * indispensable criterion is unmet, no reference is authorized or the start is more than a week
 * away; orange covers the cases in between.
 */
private val CumpleColor = Color(0xFF20723F)
private val NoCumpleColor = Color(0xFFB42332)
private val DeseableColor = Color(0xFFF19301)

/**
 * Priority comes only from the indispensable flag, so every criterion is either "Indispensable" or
 * "Deseable".
 */
fun prioridadCriterioVisible(value: CumplimientoCandidato): String =
    if (value.indispensable) "Indispensable" else "Deseable"

/**
 * A null result means no icon is drawn. A NO_CUMPLE on a desirable criterion is shown in orange
 * rather than red, so only an unmet indispensable criterion turns red.
 */
fun colorIndicadorCandidato(value: CumplimientoCandidato): Color? = when (value.estado) {
    EstadoCumplimiento.CUMPLE -> CumpleColor
    EstadoCumplimiento.NO_CUMPLE -> if (value.indispensable) NoCumpleColor else DeseableColor
    EstadoCumplimiento.NO_APLICA, EstadoCumplimiento.SIN_RESPUESTA -> null
}

/**
 * Walking CriterioCandidato.entries instead of the map keeps icons in enum declaration order
 * whatever the map's order. A criterion missing from the map has a null estado, which is not in
 * the set, so it is left out.
 */
fun criteriosRespondidos(candidate: CandidatoProceso): List<CriterioCandidato> =
    CriterioCandidato.entries.filter {
        candidate.criterios[it]?.estado in setOf(EstadoCumplimiento.CUMPLE, EstadoCumplimiento.NO_CUMPLE)
    }

/**
 * Only an explicit SIN_RESPUESTA counts here; a criterion absent from the map or marked NO_APLICA
 * produces no "Sin respuesta" line.
 */
fun criteriosSinRespuesta(candidate: CandidatoProceso): List<CriterioCandidato> =
    CriterioCandidato.entries.filter {
        candidate.criterios[it]?.estado == EstadoCumplimiento.SIN_RESPUESTA
    }

/**
 * A null summary or a total of 0 returns null before estado is read, so a candidate with no
 * reference places gets no icon. For example, total 3 with estado PARCIAL gives orange, while
 * SIN_REFERENCIAS and SIN_RESPUESTA fall to null.
 */
fun colorAutorizacionReferencias(value: AutorizacionReferencias?): Color? =
    if (value == null || value.total == 0) null else when (value.estado) {
        EstadoAutorizacionReferencias.TODAS -> CumpleColor
        EstadoAutorizacionReferencias.PARCIAL -> DeseableColor
        EstadoAutorizacionReferencias.NINGUNA -> NoCumpleColor
        else -> null
    }

/**
 * The when covers all five states, so the same text can serve both the icon's accessibility
 * description and the detail dialog.
 */
fun textoAutorizacionReferencias(value: AutorizacionReferencias): String = when (value.estado) {
    EstadoAutorizacionReferencias.TODAS -> "Autorizó consultar todas las referencias."
    EstadoAutorizacionReferencias.PARCIAL -> "Autorizó consultar algunas referencias y no autorizó otras."
    EstadoAutorizacionReferencias.NINGUNA -> "No autorizó consultar ninguna referencia."
    EstadoAutorizacionReferencias.SIN_REFERENCIAS -> "No hay referencias."
    EstadoAutorizacionReferencias.SIN_RESPUESTA -> "Hay autorizaciones sin respuesta."
}

/**
 * A null summary makes value?.estado null, which falls to the else branch like any state not
 * listed, so no icon is drawn.
 */
fun colorDisponibilidadInicio(value: DisponibilidadInicio?): Color? = when (value?.estado) {
    EstadoDisponibilidadInicio.INMEDIATA -> CumpleColor
    EstadoDisponibilidadInicio.HASTA_UNA_SEMANA -> DeseableColor
    EstadoDisponibilidadInicio.MAS_DE_UNA_SEMANA -> NoCumpleColor
    else -> null
}

/**
 * The text is chosen from the tipo string, while the color above comes from estado. For "OTRO", a
 * fecha that LocalDate.parse accepts (ISO yyyy-MM-dd) is reformatted as dd/MM/yyyy, one it rejects
 * is shown unchanged through getOrDefault, and a null fecha shows "Sin consignar". Any unknown
 * tipo reads "Sin respuesta".
 */
fun textoDisponibilidadInicio(value: DisponibilidadInicio): String = when (value.tipo) {
    "INMEDIATA" -> "Disponibilidad inmediata"
    "UNA_SEMANA" -> "Una semana después de firmar el contrato"
    "DOS_SEMANAS" -> "Dos semanas después de firmar el contrato"
    "TREINTA_DIAS" -> "30 días después de firmar el contrato"
    "OTRO" -> "Fecha indicada: ${value.fecha?.let {
        runCatching {
            LocalDate.parse(it)
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        }.getOrDefault(it)
    } ?: "Sin consignar"}"
    else -> "Sin respuesta"
}

/**
 * The same three filter states get different wording depending on whether they describe the
 * references filter (references = true) or the availability filter.
 */
fun textoFiltroAdicional(value: FiltroCandidatoAdicional, references: Boolean): String = when (value) {
    FiltroCandidatoAdicional.SIN_FILTRO -> "Sin filtro"
    FiltroCandidatoAdicional.VERDE_NARANJA ->
        if (references) "Todas o algunas referencias autorizadas" else "Disponibilidad inmediata o hasta una semana"
    FiltroCandidatoAdicional.SOLO_VERDE ->
        if (references) "Todas las referencias autorizadas" else "Solo disponibilidad inmediata"
}

/**
 * The when has no else branch, so adding a CriterioCandidato entry will not compile until it has a
 * drawable here.
 */
private fun CriterioCandidato.icono(): Int = when (this) {
    CriterioCandidato.VIAJE -> R.drawable.ic_criterio_viaje
    CriterioCandidato.LICENCIA -> R.drawable.ic_criterio_licencia
    CriterioCandidato.VISA -> R.drawable.ic_criterio_visa
    CriterioCandidato.VEHICULO -> R.drawable.ic_criterio_vehiculo
    CriterioCandidato.JORNADA -> R.drawable.ic_criterio_jornada
    CriterioCandidato.HORAS_EXTRA -> R.drawable.ic_criterio_horas_extra
}

fun estadoCriterioVisible(value: EstadoCumplimiento): String = when (value) {
    EstadoCumplimiento.CUMPLE -> "Cumple"
    EstadoCumplimiento.NO_CUMPLE -> "No cumple"
    EstadoCumplimiento.NO_APLICA -> "No aplica"
    EstadoCumplimiento.SIN_RESPUESTA -> "Sin respuesta"
}

/**
 * Draws one two-state toggle per available criterion, followed by optional three-state buttons for
 * references and availability. Nothing here changes the selection: activo is read from selected on
 * each recomposition, and taps only call onToggle, onReferences or onAvailability. Unless the
 * caller updates its state, the buttons do not change.
 */
@Composable
fun FiltrosCriteriosCandidato(
    available: List<CriterioCandidato>,
    selected: Set<CriterioCandidato>,
    referencesAvailable: Boolean = false,
    references: FiltroCandidatoAdicional = FiltroCandidatoAdicional.SIN_FILTRO,
    onReferences: () -> Unit = {},
    availabilityAvailable: Boolean = false,
    availability: FiltroCandidatoAdicional = FiltroCandidatoAdicional.SIN_FILTRO,
    onAvailability: () -> Unit = {},
    onToggle: (CriterioCandidato) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .testTag("candidatos-filtros-fijos"),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the criteria in available are drawn, in the order given; a criterion in selected
        // but not in available has no button.
        available.forEach { criterio ->
            val activo = criterio in selected
            // The icon's own description is null because the button's semantics block supplies the
            // label and the on/off state for screen readers.
            IconToggleButton(
                checked = activo,
                onCheckedChange = { onToggle(criterio) },
                modifier = Modifier.size(48.dp)
                    .background(
                        if (activo) CumpleColor.copy(alpha = 0.15f) else Color.Transparent,
                        CircleShape
                    )
                    .testTag("candidato-filtro-${criterio.clave}")
                    .semantics(mergeDescendants = false) {
                        contentDescription = "Filtrar por ${criterio.etiqueta.lowercase()}"
                        stateDescription = if (activo) {
                            "Activo: ocultar quienes no cumplen"
                        } else {
                            "Sin filtro"
                        }
                    }
            ) {
                Icon(
                    painterResource(criterio.icono()), null,
                    Modifier.size(25.dp),
                    tint = if (activo) CumpleColor else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The references button only appears when the caller says reference data exists; otherwise
        // its filter value is ignored.
        if (referencesAvailable) {
            FiltroCandidatoTresEstados(
                key = "referencias",
                icono = R.drawable.ic_criterio_referencias,
                etiqueta = "Autorización de referencias",
                filtro = references,
                referencia = true,
                onClick = onReferences
            )
        }
        if (availabilityAvailable) {
            FiltroCandidatoTresEstados(
                key = "disponibilidad",
                icono = R.drawable.ic_criterio_disponibilidad,
                etiqueta = "Disponibilidad para iniciar labores",
                filtro = availability,
                referencia = false,
                onClick = onAvailability
            )
        }
    }
}

/**
 * Three-state button: its color and background show the current filter, and every tap goes to
 * onClick for the caller to advance the state. The accessibility text reads the current state and
 * also the state that filtro.siguiente() returns, so users know what a tap will select.
 */
@Composable
private fun FiltroCandidatoTresEstados(
    key: String,
    icono: Int,
    etiqueta: String,
    filtro: FiltroCandidatoAdicional,
    referencia: Boolean,
    onClick: () -> Unit
) {
    val color = when (filtro) {
        FiltroCandidatoAdicional.SIN_FILTRO -> MaterialTheme.colorScheme.onSurfaceVariant
        FiltroCandidatoAdicional.VERDE_NARANJA -> DeseableColor
        FiltroCandidatoAdicional.SOLO_VERDE -> CumpleColor
    }
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(48.dp)
            .background(
                if (filtro == FiltroCandidatoAdicional.SIN_FILTRO) Color.Transparent else color.copy(alpha = 0.15f),
                CircleShape
            )
            .testTag("candidato-filtro-$key")
            .semantics(mergeDescendants = false) {
                contentDescription = "$etiqueta. Siguiente: ${textoFiltroAdicional(filtro.siguiente(), referencia)}"
                stateDescription = textoFiltroAdicional(filtro, referencia)
            }
    ) { Icon(painterResource(icono), null, Modifier.size(25.dp), tint = color) }
}

/**
 * Shows a candidate's indicators: a scrollable row of colored icons for answered criteria,
 * reference authorization and availability, then one text line per unanswered item. Tapping an
 * icon opens a dialog with details.
 */
@Composable
fun IndicadoresCandidato(candidate: CandidatoProceso) {
    val respondidos = criteriosRespondidos(candidate)
    val sinRespuesta = criteriosSinRespuesta(candidate)
    val autorizacionReferencias = candidate.autorizacionReferencias
    val colorAutorizacion = colorAutorizacionReferencias(autorizacionReferencias)
    // Requires total > 0, like colorAutorizacionReferencias, so a candidate without reference
    // places never shows a pending-authorization line.
    val autorizacionSinRespuesta = autorizacionReferencias != null
        && autorizacionReferencias.total > 0
        && autorizacionReferencias.estado == EstadoAutorizacionReferencias.SIN_RESPUESTA
    val disponibilidadInicio = candidate.disponibilidadInicio
    val disponibilidadColor = colorDisponibilidadInicio(disponibilidadInicio)
    val disponibilidadSinRespuesta = disponibilidadInicio?.estado == EstadoDisponibilidadInicio.SIN_RESPUESTA
    // When there is nothing to show, the function returns before any layout or dialog state is
    // created, so it takes no space in the candidate card.
    if (respondidos.isEmpty() && sinRespuesta.isEmpty() && colorAutorizacion == null
        && !autorizacionSinRespuesta && disponibilidadColor == null && !disponibilidadSinRespuesta
    ) {
        return
    }
    // Keying on aplicacionId resets any open dialog when this slot starts showing a different
    // application.
    var detalle by remember(candidate.aplicacionId) { mutableStateOf<CriterioCandidato?>(null) }
    var detalleReferencias by remember(candidate.aplicacionId) { mutableStateOf(false) }
    var detalleDisponibilidad by remember(candidate.aplicacionId) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().testTag("candidato-criterios-${candidate.aplicacionId}"),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The icon row is only built if at least one icon will be drawn; the unanswered lines
        // below do not need it.
        if (respondidos.isNotEmpty() || colorAutorizacion != null || disponibilidadColor != null) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                respondidos.forEach { criterio ->
                    val evaluacion = requireNotNull(candidate.criterios[criterio])
                    val estado = evaluacion.estado
                    val color = requireNotNull(colorIndicadorCandidato(evaluacion))
                    IconButton(
                        onClick = { detalle = criterio },
                        modifier = Modifier.size(48.dp)
                            .testTag("candidato-criterio-${candidate.aplicacionId}-${criterio.clave}")
                            .semantics(mergeDescendants = false) {
                                contentDescription = "${criterio.etiqueta}: ${estadoCriterioVisible(estado)}. ${prioridadCriterioVisible(evaluacion)}"
                            },
                    ) {
                        Box(Modifier.size(26.dp), contentAlignment = Alignment.TopStart) {
                            Icon(painterResource(criterio.icono()), null, Modifier.fillMaxSize(), tint = color)
                            if (estado == EstadoCumplimiento.NO_CUMPLE) {
                                // Diagonal tachando el icono del criterio incumplido
                                Canvas(Modifier.fillMaxSize()) {
                                    // Draws a line from the bottom-left to the top-right corner of
                                    // the 26 dp box, in the same color as the icon, with a stroke
                                    // of 2.5 dp converted to pixels.
                                    drawLine(
                                        color,
                                        Offset(0f, size.height),
                                        Offset(size.width, 0f),
                                        strokeWidth = 2.5.dp.toPx(),
                                        cap = StrokeCap.Round
                                    )
                                }
                            }
                        }
                    }
                }
                // colorAutorizacion is non-null only when the summary is non-null, so the second
                // check does not change the outcome; it lets the compiler treat the value as
                // non-null. resumen holds it for the semantics lambda.
                if (colorAutorizacion != null && autorizacionReferencias != null) {
                    val resumen = autorizacionReferencias
                    IconButton(
                        onClick = { detalleReferencias = true },
                        modifier = Modifier.size(48.dp)
                            .testTag("candidato-autorizacion-referencias-${candidate.aplicacionId}")
                            .semantics(mergeDescendants = false) {
                                contentDescription = "Autorización de referencias: ${textoAutorizacionReferencias(resumen)}"
                            }
                    ) { Icon(painterResource(R.drawable.ic_criterio_referencias), null, Modifier.size(26.dp), tint = colorAutorizacion) }
                }
                if (disponibilidadColor != null && disponibilidadInicio != null) {
                    val resumen = disponibilidadInicio
                    IconButton(
                        onClick = { detalleDisponibilidad = true },
                        modifier = Modifier.size(48.dp)
                            .testTag("candidato-disponibilidad-${candidate.aplicacionId}")
                            .semantics(mergeDescendants = false) {
                                contentDescription = "Disponibilidad para iniciar labores: ${textoDisponibilidadInicio(resumen)}"
                            }
                    ) {
                        Icon(painterResource(R.drawable.ic_criterio_disponibilidad), null, Modifier.size(26.dp), tint = disponibilidadColor)
                    }
                }
            }
        }
        // One line per unanswered criterion, in enum order, each with its own test tag.
        sinRespuesta.forEach { criterio ->
            Text(
                "Sin respuesta: ${criterio.etiqueta}",
                Modifier.testTag("candidato-sin-respuesta-${candidate.aplicacionId}-${criterio.clave}"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (autorizacionSinRespuesta) {
            Text("Sin respuesta: autorización para consultar referencias", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("candidato-referencias-sin-respuesta-${candidate.aplicacionId}"))
        }
        if (disponibilidadSinRespuesta) {
            Text("Sin respuesta: disponibilidad para iniciar labores", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("candidato-disponibilidad-sin-respuesta-${candidate.aplicacionId}"))
        }
    }
    // evaluacion is looked up again because detalle only holds the criterion. A missing entry
    // shows "Sin respuesta" with no priority line, and a null or blank texto is replaced by a
    // generic message.
    detalle?.let { criterio ->
        val evaluacion = candidate.criterios[criterio]
        AlertDialog(
            onDismissRequest = { detalle = null },
            confirmButton = { TextButton(onClick = { detalle = null }) { Text("Cerrar") } },
            title = { Text(criterio.etiqueta) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(estadoCriterioVisible(evaluacion?.estado ?: EstadoCumplimiento.SIN_RESPUESTA))
                    evaluacion?.let { Text(prioridadCriterioVisible(it)) }
                    Text(evaluacion?.texto?.takeIf { it.isNotBlank() } ?: "No hay una respuesta disponible para este criterio.")
                }
            }
        )
    }
    // Besides the summary text, shows the raw counts; the unanswered count appears only when it is
    // greater than zero.
    if (detalleReferencias && autorizacionReferencias != null) {
        val resumen = autorizacionReferencias
        AlertDialog(
            onDismissRequest = { detalleReferencias = false },
            confirmButton = { TextButton(onClick = { detalleReferencias = false }) { Text("Cerrar") } },
            title = { Text("Autorización de referencias") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(textoAutorizacionReferencias(resumen))
                    Text("Lugares de esta aplicación: ${resumen.total}")
                    Text("Autorizadas: ${resumen.autorizadas} · No autorizadas: ${resumen.noAutorizadas}")
                    if (resumen.sinRespuesta > 0) Text("Sin respuesta: ${resumen.sinRespuesta}")
                }
            },
        )
    }
    if (detalleDisponibilidad && disponibilidadInicio != null) {
        val resumen = disponibilidadInicio
        AlertDialog(
            onDismissRequest = { detalleDisponibilidad = false },
            confirmButton = { TextButton(onClick = { detalleDisponibilidad = false }) { Text("Cerrar") } },
            title = { Text("Disponibilidad para iniciar labores") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(textoDisponibilidadInicio(resumen))
                    // The number of days since the application is shown only for the "OTRO" type
                    // and only when the value is present.
                    if (resumen.tipo == "OTRO" && resumen.diasDesdeAplicacion != null) {
                        Text("Diferencia respecto a la fecha de aplicación: ${resumen.diasDesdeAplicacion} días")
                    }
                }
            }
        )
    }
}

/**
 * A pending request overrides the stored selection only when it belongs to the same aplicacionId.
 * The checkbox then shows the requested value, and the state is announced as awaiting
 * confirmation; a request for another candidate is ignored.
 */
@Composable
fun SeleccionEntrevistaCheckbox(candidate: CandidatoProceso, pending: SolicitudEntrevista?, enabled: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val seleccionado = if (pending?.aplicacionId == candidate.aplicacionId) pending!!.seleccionado else candidate.seleccionEntrevista.seleccionado
    // The checkbox is enabled only when the caller allows it and the current organization role is
    // not OBSERVADOR.
    Checkbox(seleccionado, onChange, modifier.testTag("candidato-entrevista-${candidate.aplicacionId}").semantics(mergeDescendants = false) {
        contentDescription = "Seleccionar a ${candidate.nombre} para entrevista"
        // The state description is set only while a request is pending, so otherwise the default
        // checked or unchecked state is announced.
        if (pending?.aplicacionId == candidate.aplicacionId) stateDescription = "Pendiente de confirmación"
    }, enabled && LocalOrganizationRole.current != OrganizationRole.OBSERVADOR)
}
