/*
 * Draws the structured interview screen from an EstadoEntrevistaEstructurada and passes every
 * edit, save and navigation out through callbacks instead of changing the state object itself. A
 * fixed header sits above a scrolling body. The body holds loading, error and notice lines, a card
 * that compares a conflicting server version with the kept draft, a card for the current step
 * chosen by its tipo, and the navigation buttons. Field edits build the next draft with
 * borrador.verificar or rectificar and hand it to onDraft. Saves go through onSave with a target
 * step id (null stays on the current step) and a finalize flag. Once the session counts as
 * completed, the buttons switch to read-only review through onViewStep, and reopening goes through
 * a confirmation dialog to onReopen. ObservacionesEntrevista is the shared observations text
 * field.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Screen entry point. onSave takes a destination step id, or null to save without moving, plus
 * true only when finalizing. onResolve(true) keeps the local answers in a conflict and
 * onResolve(false) goes to the server version. onViewStep moves between steps without saving.
 * onViewStep and onReopen default to no-ops, so callers that never show a completed interview can
 * leave them out.
 */
@Composable
fun EntrevistaEstructuradaSurface(
    state: EstadoEntrevistaEstructurada,
    onDraft: (BorradorEntrevista) -> Unit,
    onSave: (String?, Boolean) -> Unit,
    onRetry: () -> Unit,
    onResolve: (Boolean) -> Unit,
    onBack: () -> Unit,
    onViewStep: (String) -> Unit = {},
    onReopen: () -> Unit = {},
    backLabel: String = "Volver a entrevistas"
) {
    val sesion = state.sesion
    val paso = state.paso()
    // Completion needs both the FINALIZADA state and no unsaved changes. A finalized session with
    // cambios = true is treated as still open, so the save buttons come back instead of the review
    // buttons.
    val completada = sesion?.estado == "FINALIZADA" && !state.cambios
    // One flag gates every input and save button. It is false while loading, while a save is
    // pending, while a conflict is unresolved and once the interview is completed. Conflict and
    // retry buttons use their own narrower conditions because this flag is false exactly when they
    // are needed.
    val editable = !state.cargando && state.pendiente == null && state.conflicto == null && !completada
    // Local flags for the two confirmation dialogs at the end of the function. They use remember,
    // not rememberSaveable, so an open dialog is closed again if the activity is recreated.
    var confirmarFinalizacion by remember { mutableStateOf(false) }
    var confirmarReapertura by remember { mutableStateOf(false) }
    // This scroll state is shared with the scrolling body column below, so the effect on the next
    // line can reset it.
    val navegacion = rememberScrollState()
    // Keyed on the step id, so every step change, including to or from no step, scrolls the body
    // back to the top. A new step never opens halfway down the previous one's scroll offset.
    LaunchedEffect(paso?.id) { navegacion.scrollTo(0) }
    // imePadding shrinks the whole screen above the software keyboard, so the observation fields
    // stay reachable while typing.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .background(MaterialTheme.colorScheme.primaryContainer)
            .testTag("entrevista-superficie")
    ) {
        // Header column outside the scrolling area, so the back button and candidate name stay
        // visible on every step.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            TextButton(
                onClick = onBack,
                modifier = Modifier.testTag("entrevista-volver-agenda")
            ) {
                Text(backLabel)
            }
            Text("Entrevista estructurada", style = MaterialTheme.typography.headlineSmall)
            // Candidate, position and organization appear only after a session has loaded. Before
            // that the header shows just the back button and the title.
            if (sesion != null) {
                Text(sesion.nombreCandidato, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${sesion.nombrePuesto} · ${sesion.nombreOrganizacion}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // weight(1f) gives this column all height left under the header. Only this part scrolls,
        // using the shared navegacion state.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(navegacion)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The progress bar appears on top of the current content and does not replace it, so
            // the step stays visible during a save or reload.
            if (state.cargando) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // Both messages are optional and shown as given; aviso uses the smaller body style to
            // read as a notice, not an error.
            state.error?.let {
                Text(it, Modifier.testTag("entrevista-error"), color = MaterialTheme.colorScheme.error)
            }
            state.aviso?.let {
                Text(it, Modifier.testTag("entrevista-aviso"), style = MaterialTheme.typography.bodySmall)
            }
            // && binds tighter than ||. The retry button shows whenever a save is pending, or when
            // there is an error and no session loaded yet. An error with a session loaded and
            // nothing pending shows no retry button.
            if (state.pendiente != null || state.error != null && sesion == null) {
                OutlinedButton(
                    onClick = onRetry,
                    enabled = !state.cargando,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("entrevista-reintentar")
                ) { Text("Reintentar") }
            }
            // Shown only while a conflicting server version exists. The card lists the server's
            // saved answers first, then the local draft, and ends with the two resolution buttons.
            state.conflicto?.let { remoto ->
                Card(shape = RoundedCornerShape(24.dp)) {
                    Column(
                        Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text("Hay otra versión guardada", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "Antes de continuar, revisa tus notas y las respuestas guardadas. Ninguna opción reemplaza el servidor hasta que guardes."
                        )
                        Text(
                            "Versión del servidor: ${remoto.version}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Only entries the server marks verified or with observations are listed,
                        // so untouched fields do not fill the comparison.
                        remoto.verificaciones
                            .filter { it.verificado || it.observaciones.isNotBlank() }
                            .forEach { verificacion ->
                                Text(
                                    "${verificacion.etiqueta}: ${if (verificacion.verificado) "verificado" else "sin verificar"}" +
                                        verificacion.observaciones.takeIf { it.isNotBlank() }
                                            ?.let { " · $it" }.orEmpty()
                                )
                            }
                        // Capabilities are listed only if rated or commented. A rating is shown as
                        // the label of the server scale entry whose valor matches, for example
                        // valor 3 shows that entry's etiqueta, and an unrated one shows "Sin
                        // evaluar".
                        remoto.capacidades
                            .filter { it.calificacion != null || it.observaciones.isNotBlank() }
                            .forEach { capacidad ->
                                val puntaje = capacidad.calificacion?.let { valor ->
                                    remoto.escala.first { it.valor == valor }.etiqueta
                                } ?: "Sin evaluar"
                                Text(
                                    "${capacidad.texto}: $puntaje" +
                                        capacidad.observaciones.takeIf { it.isNotBlank() }
                                            ?.let { " · $it" }.orEmpty()
                                )
                            }
                        // General server observations appear only when non-blank.
                        remoto.observacionesGenerales.takeIf { it.isNotBlank() }?.let {
                            Text("Observaciones guardadas: $it")
                        }
                        Text("Tus respuestas conservadas", style = MaterialTheme.typography.titleMedium)
                        // Local verifications are labelled with the server's etiqueta for the same
                        // campo. When the server has no such field, the raw campo id is shown
                        // instead.
                        state.borrador.verificaciones
                            .filter { it.verificado || it.observaciones.isNotBlank() }
                            .forEach { verificacion ->
                                val etiqueta = remoto.verificaciones
                                    .firstOrNull { it.campo == verificacion.campo }
                                    ?.etiqueta ?: verificacion.campo
                                Text(
                                    "$etiqueta: ${if (verificacion.verificado) "verificado" else "sin verificar"}" +
                                        verificacion.observaciones.takeIf { it.isNotBlank() }
                                            ?.let { " · $it" }.orEmpty()
                                )
                            }
                        // Local evaluations are named by the server capability with the same
                        // capacidadId, falling back to the id. Their ratings are labelled through
                        // the server's scale, the same way as the server list above.
                        state.borrador.evaluaciones
                            .filter { it.calificacion != null || it.observaciones.isNotBlank() }
                            .forEach { evaluacion ->
                                val capacidad = remoto.capacidades
                                    .firstOrNull { it.capacidadId == evaluacion.capacidadId }
                                    ?.texto ?: evaluacion.capacidadId
                                val puntaje = evaluacion.calificacion?.let { valor ->
                                    remoto.escala.first { it.valor == valor }.etiqueta
                                } ?: "Sin evaluar"
                                Text(
                                    "$capacidad: $puntaje" +
                                        evaluacion.observaciones.takeIf { it.isNotBlank() }
                                            ?.let { " · $it" }.orEmpty()
                                )
                            }
                        // Unlike the lists, this line always appears and uses a placeholder when
                        // the local general observations are blank.
                        Text(
                            "Tus observaciones: ${state.borrador.observacionesGenerales.ifBlank { "Sin observaciones generales" }}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The resolution buttons depend only on loading, not on editable, which is
                        // false for the whole time the conflict is open.
                        OrangeActionButton(
                            "Conservar mis respuestas",
                            onClick = { onResolve(true) },
                            enabled = !state.cargando,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("entrevista-conflicto-local")
                        )
                        OutlinedButton(
                            onClick = { onResolve(false) },
                            enabled = !state.cargando,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("entrevista-conflicto-servidor")
                        ) { Text("Revisar versión guardada", textAlign = TextAlign.Center) }
                    }
                }
            }

            // The step card and navigation appear only when both a session and a current step
            // exist.
            if (sesion != null && paso != null) {
                // The position comes from the session's step route. For example, the third step of
                // five gives indice 2 and shows "Paso 3 de 5". A step missing from the route gives
                // indice -1 and shows "Paso 0".
                val pasos = sesion.pasosRecorrido()
                val indice = pasos.indexOfFirst { it.id == paso.id }
                ProgresoConversacional(indice + 1, pasos.size)
                Text(
                    "Paso ${indice + 1} de ${pasos.size} · ${paso.titulo}",
                    Modifier.testTag("entrevista-paso"),
                    style = MaterialTheme.typography.labelLarge
                )
                // The capability is looked up only when the step carries a capacidadId. It stays
                // null if the id is absent or matches no capability in the session.
                val capacidadSeleccionada = paso.capacidadId?.let { id ->
                    sesion.capacidades.firstOrNull { it.capacidadId == id }
                }
                // The comparison with false means only an explicit false marks the step. A null
                // autorizaReferencia is drawn like an authorized one, with the normal surface
                // colour and the normal test tag.
                val seleccionadaSinAutorizacion =
                    paso.tipo == "CAPACIDAD" && capacidadSeleccionada?.autorizaReferencia == false
                Card(
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (seleccionadaSinAutorizacion) {
                            Color(0xFFFFEBEE)
                        } else {
                            MaterialTheme.colorScheme.surface
                        }
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(
                            if (seleccionadaSinAutorizacion) {
                                "entrevista-referencia-no-autorizada"
                            } else {
                                "entrevista-pregunta-panel"
                            }
                        )
                ) {
                    Column(
                        Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp)
                    ) {
                        // A CAPACIDAD step whose capability is not found shows neither a header
                        // nor content, because the when below has no CAPACIDAD branch.
                        if (paso.tipo == "CAPACIDAD") {
                            val capacidad = capacidadSeleccionada
                            if (capacidad != null) {
                                Text(
                                    "Habilidad seleccionada",
                                    style = MaterialTheme.typography.headlineSmall.copy(
                                        fontWeight = FontWeight.Black
                                    )
                                )
                                Card(
                                    shape = RoundedCornerShape(20.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = MaterialTheme.colorScheme.primaryContainer
                                    )
                                ) {
                                    Text(
                                        capacidad.texto,
                                        Modifier.padding(14.dp),
                                        style = MaterialTheme.typography.titleMedium.copy(
                                            fontWeight = FontWeight.Black
                                        )
                                    )
                                }
                                Text(
                                    capacidad.pregunta,
                                    Modifier.testTag("entrevista-pregunta"),
                                    style = MaterialTheme.typography.headlineSmall.copy(
                                        fontWeight = FontWeight.Black
                                    )
                                )
                                // Same explicit-false check as the card colour. The warning box
                                // appears only when the capability's reference flag is false, not
                                // when it is null.
                                if (capacidad.autorizaReferencia == false) {
                                    Card(
                                        shape = RoundedCornerShape(12.dp),
                                        colors = CardDefaults.cardColors(
                                            containerColor = Color(0xFFFDE8C8)
                                        )
                                    ) {
                                        Text(
                                            "Indagación sugerida sin referencia directa. Usa preguntas generales, comparativas o de comportamiento; no invites a pedir información personal.",
                                            Modifier.padding(10.dp),
                                            style = MaterialTheme.typography.labelSmall.copy(
                                                fontWeight = FontWeight.Bold
                                            )
                                        )
                                    }
                                }
                                // Observations, reference dates and the 1-4 rating of this
                                // capability, built on its evaluation in the draft (a blank one
                                // while none exists).
                                entrevistaCapacidadContent(
                                    sesion,
                                    state,
                                    capacidad,
                                    state.borrador.evaluaciones.firstOrNull { it.capacidadId == capacidad.capacidadId }
                                        ?: EvaluacionEntrevista(capacidad.capacidadId),
                                    editable,
                                    onDraft,
                                    onSave
                                )()
                            }
                        } else {
                            // Every step type other than CAPACIDAD uses its own title as the card
                            // header.
                            Text(
                                paso.titulo,
                                style = MaterialTheme.typography.headlineSmall.copy(
                                    fontWeight = FontWeight.Black
                                )
                            )
                        }

                        // The CAPACIDAD case is drawn above. Step types not listed get only the
                        // header.
                        when (paso.tipo) {
                            "INTRODUCCION" -> {
                                // Welcome step: each icebreaker line of the introduction appears
                                // as a bullet.
                                sesion.introduccion.rompehielo.forEach {
                                    Text("• $it", style = MaterialTheme.typography.bodyMedium)
                                }
                            }

                            "RESUMEN" -> {
                                // The summary step shows the organization and position summaries
                                // from the introduction under fixed headings.
                                Text("La organización", style = MaterialTheme.typography.titleSmall)
                                Text(sesion.introduccion.resumenEmpresa, style = MaterialTheme.typography.bodyMedium)
                                Text("El puesto", style = MaterialTheme.typography.titleSmall)
                                Text(sesion.introduccion.resumenPuesto, style = MaterialTheme.typography.bodyMedium)
                            }

                            "DATO" -> sesion.verificaciones.firstOrNull { it.campo == paso.campo }?.let { campo ->
                                // A field missing from the draft is shown from a default
                                // VerificacionEntrevista. It enters the draft only when its
                                // checkbox, rectification or text is changed.
                                val evaluacion = state.borrador.verificaciones
                                    .firstOrNull { it.campo == campo.campo }
                                    ?: VerificacionEntrevista(campo.campo)
                                // Field steps show the label and the declared value. A field with
                                // no matching verification in the session draws nothing below the
                                // header.
                                Text(
                                    campo.etiqueta,
                                    style = MaterialTheme.typography.titleSmall.copy(
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                                // A null declared value shows "No declarado". The test tag
                                // includes the field id so each field's value can be found
                                // separately.
                                Text(
                                    campo.valor ?: "No declarado",
                                    Modifier.testTag("entrevista-valor-${campo.campo}"),
                                    style = MaterialTheme.typography.headlineSmall.copy(
                                        fontWeight = FontWeight.Black
                                    )
                                )
                                // Earlier answers recorded for the same field are shown with it.
                                sesion.verificaciones.filter { it.campoPrincipal == campo.campo }.forEach {
                                    // Earlier answers are linked by campoPrincipal pointing at
                                    // this field's campo, and a null earlier value also shows "No
                                    // declarado".
                                    Text(
                                        "Respuesta anterior: ${it.valor ?: "No declarado"}",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                Row(
                                    Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Toggling passes the new checked value with the field's
                                    // current observations, so checking the box never clears notes
                                    // already written.
                                    Checkbox(
                                        checked = evaluacion.verificado,
                                        enabled = editable,
                                        onCheckedChange = {
                                            onDraft(state.borrador.verificar(campo.campo, it, evaluacion.observaciones))
                                        },
                                        modifier = Modifier.testTag(
                                            "entrevista-verificado-${campo.campo}"
                                        )
                                    )
                                    Text("Confirmado durante la entrevista")
                                }
                                // rectificar only changes an existing entry, so the entry is
                                // written first with its current check and observations.
                                RectificacionEntrevista(campo, evaluacion, editable) { valor ->
                                    onDraft(
                                        state.borrador
                                            .verificar(campo.campo, evaluacion.verificado, evaluacion.observaciones)
                                            .rectificar(campo.campo, valor)
                                    )
                                }
                                // Typing keeps the field's current checked state and replaces only
                                // the observations. ObservacionesEntrevista limits the text length
                                // before it reaches this lambda.
                                ObservacionesEntrevista(
                                    value = evaluacion.observaciones,
                                    change = {
                                        onDraft(state.borrador.verificar(campo.campo, evaluacion.verificado, it))
                                    },
                                    enabled = editable,
                                    tag = "entrevista-observacion-${campo.campo}"
                                )
                            }

                            // The closing summary: counts, general observations, attitude and
                            // the finalize button, which opens the confirmation below.
                            "CIERRE" -> EntrevistaSummaryContent(
                                state,
                                sesion,
                                pasos,
                                editable,
                                completada,
                                onDraft,
                                onViewStep,
                                onSave
                            ) { confirmarFinalizacion = true }
                        }
                    }
                }

                // Open interview: save-based navigation. Each button here is disabled whenever
                // editable is false, so nothing saves during loading, a pending save or a
                // conflict.
                if (!completada) {
                    // No next step means no continue button, as on the last step. Where it does
                    // appear, state.puedeContinuar() must also allow it.
                    val siguiente = state.siguiente()
                    if (siguiente != null) {
                        OrangeActionButton(
                            "Guardar y continuar",
                            onClick = { onSave(siguiente, false) },
                            enabled = editable && state.puedeContinuar(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("entrevista-continuar")
                        )
                    }
                    // A null destination saves the draft and stays on the current step.
                    OutlinedButton(
                        onClick = { onSave(null, false) },
                        enabled = editable,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("entrevista-guardar")
                    ) { Text("Guardar avance") }
                    // The back button appears only when a previous step exists, and it saves
                    // before moving, the same as continue.
                    state.anterior()?.let {
                        TextButton(
                            onClick = { onSave(it, false) },
                            enabled = editable,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("entrevista-anterior")
                        ) { Text("Guardar y volver") }
                    }
                } else {
                    // Completed interview on the closing step: review starts again from the
                    // BIENVENIDA step id through onViewStep, which does not save.
                    if (paso.tipo == "CIERRE") {
                        OrangeActionButton(
                            "Revisar entrevista",
                            onClick = { onViewStep("BIENVENIDA") },
                            enabled = !state.cargando,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("entrevista-revisar")
                        )
                        // Reopening cannot use editable, which is always false once completed. It
                        // applies the same loading, pending and conflict checks directly and only
                        // opens the confirmation dialog.
                        OutlinedButton(
                            onClick = { confirmarReapertura = true },
                            enabled = !state.cargando && state.pendiente == null && state.conflicto == null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("entrevista-reabrir")
                        ) { Text("Continuar modificando / Reabrir", textAlign = TextAlign.Center) }
                    } else {
                        // On a completed interview, the other steps move back and forth through
                        // onViewStep without saving, and only loading disables these buttons.
                        state.siguiente()?.let { destino ->
                            OrangeActionButton(
                                "Continuar revisión",
                                onClick = { onViewStep(destino) },
                                enabled = !state.cargando,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("entrevista-continuar-revision")
                            )
                        }
                        state.anterior()?.let { destino ->
                            TextButton(
                                onClick = { onViewStep(destino) },
                                enabled = !state.cargando,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("entrevista-anterior-revision")
                            ) { Text("Regresar al paso anterior") }
                        }
                    }
                }
            }
        }
    }

    // The finalize dialog is drawn outside the screen column, above all content. The summary
    // content sets this flag.
    if (confirmarFinalizacion) {
        // Confirming clears the flag first, so the dialog closes whatever the save does, then
        // saves toward CIERRE with finalize set to true. Dismissing or tapping outside only clears
        // the flag.
        AlertDialog(
            onDismissRequest = { confirmarFinalizacion = false },
            title = { Text("¿Finalizar la entrevista?") },
            text = {
                Text(
                    "Después de refrescar la sesión y publicar la evaluación, podrás revisar el conjunto pero no modificarlo hasta reabrirlo. Esta acción se registrará en el historial."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmarFinalizacion = false
                        onSave("CIERRE", true)
                    },
                    modifier = Modifier.testTag("entrevista-confirmar-finalizar")
                ) { Text("Sí, guardar y finalizar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmarFinalizacion = false }) { Text("Seguir revisando") }
            }
        )
    }

    // The reopen dialog follows the same pattern. It clears its flag before calling onReopen, and
    // cancel or dismiss only clears it.
    if (confirmarReapertura) {
        AlertDialog(
            onDismissRequest = { confirmarReapertura = false },
            title = { Text("¿Reabrir la entrevista?") },
            text = {
                Text(
                    "El servidor subirá el estado a EN_PROCESO manteniendo el conjunto y tu cuenta quedará registrada junto con la fecha."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmarReapertura = false
                        onReopen()
                    },
                    modifier = Modifier.testTag("entrevista-confirmar-reabrir")
                ) { Text("Reabrir entrevista") }
            },
            dismissButton = {
                TextButton(onClick = { confirmarReapertura = false }) { Text("Cancelar") }
            }
        )
    }
}

/**
 * Stateless observations field used by the field steps. It shows value as given and reports edits
 * through change, so the caller must feed the new text back into value, or typing has no visible
 * effect.
 */
@Composable
internal fun ObservacionesEntrevista(
    value: String,
    change: (String) -> Unit,
    enabled: Boolean,
    tag: String
) {
    // The label text is fixed for every use, and tag is the only part that tells instances apart
    // in tests. minLines 3 keeps the box three lines tall even when empty.
    OutlinedTextField(
        value = value,
        // Las observaciones se recortan a 6000 caracteres
        onValueChange = { change(it.take(6000)) },
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
        enabled = enabled,
        label = { Text("Observaciones del conjunto de la entrevista") },
        minLines = 3
    )
}
