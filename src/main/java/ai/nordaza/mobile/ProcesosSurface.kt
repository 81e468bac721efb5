/*
 * Renders the hiring-process area from a single ProcesosState snapshot and sends every user action
 * out through the supplied callbacks. Open sub-screens are checked in a fixed priority order, and
 * the first one that is present takes over the whole area by returning early. Otherwise a
 * scrolling column shows a heading, a back button, progress, a notice and an error, and then the
 * body chosen by state.pantalla. The pause and extension confirmation dialogs are drawn after that
 * column, on top of it. ListaProcesos draws the process cards, and Tarjeta gives every card the
 * same frame.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationRole
import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp

/**
 * The hiring processes screen. It shows the innermost open sub-screen (contract offer, structured
 * interview, results, agenda, follow-up panel) and otherwise the screen the coordinator names: the
 * process list, the vacancies to launch from, the launch review, the candidate ranking or a
 * profile. It holds only the ranking filters; every action goes out through its callback.
 */
@Composable
fun ProcesosSurface(
    state: ProcesosState,
    onFormarParte: () -> Unit,
    onSeleccionarVacante: (String) -> Unit,
    onCheckpoint: (String) -> Unit,
    onLanzarPostulacion: () -> Unit,
    onRevisarProgreso: (String) -> Unit,
    onVerCandidatos: (String) -> Unit,
    onMercadoIndecisos: (String) -> Unit,
    onConfirmarPausa: () -> Unit,
    onCancelarPausa: () -> Unit,
    onReanudar: (String) -> Unit,
    onReintentar: () -> Unit,
    onCargar: () -> Unit,
    onCrearPerfil: () -> Unit,
    onPersonalizarPerfil: () -> Unit,
    onConseguirEmpleo: () -> Unit,
    onExplorarProceso: (String, String) -> Unit,
    onSolicitarAmpliacion: (String) -> Unit,
    onConfirmarAmpliacion: () -> Unit,
    onCancelarAmpliacion: () -> Unit,
    onEntrevista: (String, String, Boolean) -> Unit,
    onProgramarEntrevista: (String) -> Unit,
    onEditarAgenda: (BorradorAgenda) -> Unit,
    onNuevaAgenda: () -> Unit,
    onGuardarAgenda: () -> Unit,
    onReintentarAgenda: () -> Unit,
    onVerAgenda: (String) -> Unit,
    puedeCompartirInvitacion: (String, String) -> Boolean,
    onIniciarEntrevista: (String) -> Unit,
    onEditarGuion: (BorradorEntrevista) -> Unit,
    onGuardarEntrevista: (String?, Boolean) -> Unit,
    onReintentarEntrevista: () -> Unit,
    onResolverTurno: (Boolean) -> Unit,
    onVerPaso: (String) -> Unit,
    onReabrirEntrevista: () -> Unit,
    onVerResultados: (String) -> Unit,
    onReintentarResultados: () -> Unit,
    onReproducirResultado: (String) -> Unit,
    onToggleResultadoExpandido: (String) -> Unit,
    onResultadoNoParaVacante: (String) -> Unit,
    onReagendarEntrevista: (String) -> Unit,
    onEditarReagenda: (BorradorAgenda) -> Unit,
    onGuardarReagenda: () -> Unit,
    onConfirmarReagendaEnviada: (String) -> Unit,
    onReintentarSeguimiento: () -> Unit,
    onActualizarSeguimiento: () -> Unit,
    onVerInforme: (String) -> Unit,
    onAbrirOferta: (String) -> Unit,
    onEditarOferta: (BorradorOferta) -> Unit,
    onGuardarOferta: () -> Unit,
    onRevisarOferta: () -> Unit,
    onGenerarOferta: (List<String>, Boolean) -> Unit,
    onReintentarOferta: () -> Unit,
    onResolverOferta: (Boolean) -> Unit,
    onDescargarOferta: (String, (ByteArray?) -> Unit) -> Unit,
    onPrepararVideo: (String, VideoAccion) -> Unit,
) {
    // The sub-screens' own back buttons go through the activity's back dispatch, which the
    // processes screen already handles (one step back at a time).
    val activity = LocalContext.current as? Activity
    // When the context is not an Activity, this yields Unit, so every back button that receives
    // volver does nothing. Being a plain () -> Unit, it can be passed straight to each onBack
    // parameter and to onClick.
    val volver = { activity?.onBackPressed() ?: Unit }
    // The contract offer is checked first, so it wins over every other sub-screen. For example, if
    // an offer and a structured interview are both open in state, only the offer is drawn.
    state.ofertaContrato?.let {
        OfertaContratoSurface(
            state = it,
            onDraft = onEditarOferta,
            onSave = onGuardarOferta,
            onReview = onRevisarOferta,
            onGenerate = onGenerarOferta,
            onRetry = onReintentarOferta,
            onResolve = onResolverOferta,
            onDownload = onDescargarOferta,
            onBack = volver,
        )
        // Returning here also skips the list column and the pause and extension dialogs at the
        // end. A dialog pending in state stays hidden until every sub-screen is closed.
        return
    }
    // The structured interview comes second. It only shows when no offer is open.
    state.entrevistaEstructurada?.let {
        EntrevistaEstructuradaSurface(
            state = it,
            onDraft = onEditarGuion,
            onSave = onGuardarEntrevista,
            onRetry = onReintentarEntrevista,
            onResolve = onResolverTurno,
            onBack = volver,
            onViewStep = onVerPaso,
            onReopen = onReabrirEntrevista,
        )
        return
    }
    // Interview results come third. Their onOferta is the same onAbrirOferta that the candidate
    // ranking uses.
    state.resultadosEntrevistas?.let {
        ResultadosEntrevistaSurface(
            state = it,
            onBack = volver,
            onRetry = onReintentarResultados,
            onInterview = onReproducirResultado,
            onExpand = onToggleResultadoExpandido,
            onOferta = onAbrirOferta,
        )
        return
    }
    // The agenda comes fourth. Like the follow-up panel, it receives onIniciarEntrevista, so an
    // interview can start from either place.
    state.agendaEntrevistas?.let {
        AgendaEntrevistasSurface(
            state = it,
            onDraft = onEditarAgenda,
            onSave = onGuardarAgenda,
            onRetry = onReintentarAgenda,
            onEdit = onNuevaAgenda,
            onBack = volver,
            onExplore = onVerAgenda,
            puedeCompartir = puedeCompartirInvitacion,
            onStartInterview = onIniciarEntrevista,
            onResults = onVerResultados,
        )
        return
    }
    // The follow-up panel takes over only when it holds a report or a reschedule. A
    // seguimientoEntrevistas with both of those null falls through, so it can still feed the
    // ranking as its follow data and enable the "Actualizar etapas" button.
    state.seguimientoEntrevistas?.takeIf { it.reporte != null || it.reagendar != null }?.let {
        SeguimientoPanelSurface(
            state = it,
            onBack = volver,
            onDraft = onEditarReagenda,
            onSave = onGuardarReagenda,
            onRetry = onReintentarSeguimiento,
            onInterview = onIniciarEntrevista,
        )
        return
    }
    // Every role except OBSERVADOR counts as a manager. Observers get no launch, pause, resume or
    // extend buttons, and they get a read-only checkpoint field.
    val canManage = LocalOrganizationRole.current != OrganizationRole.OBSERVADOR
    // libre gates the clickable rows and most action buttons. "Actualizar" and "Reintentar" check
    // only cargando, so they stay usable while an operation is pending.
    val libre = !state.cargando && !state.tieneOperacionPendiente
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primaryContainer)
            .verticalScroll(rememberScrollState()).padding(20.dp).testTag("procesos-superficie"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This when is an expression passed to Text, so it must cover every PantallaProcesos
        // value. A new screen needs a title here.
        Text(
            when (state.pantalla) {
                PantallaProcesos.LISTA -> "Procesos de contratación"
                PantallaProcesos.VACANTES -> "Elige una vacante"
                PantallaProcesos.REVISION -> "Revisa y lanza el proceso"
                PantallaProcesos.CANDIDATOS -> "Candidatos"
                PantallaProcesos.PERFIL -> "Perfil del candidato"
            },
            style = MaterialTheme.typography.headlineMedium,
        )
        // The list is the root screen and has no back button. Every other screen steps back
        // through the same activity dispatch that the sub-screens use.
        if (state.pantalla != PantallaProcesos.LISTA) {
            TextButton(onClick = volver, modifier = Modifier.testTag("procesos-volver")) { Text("Volver") }
        }
        if (state.cargando) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.aviso?.let { Text(it, Modifier.testTag("procesos-aviso")) }
        // Retry is disabled while loading, so a second tap during a reload has no effect. The
        // error text itself stays visible.
        state.error?.let { error ->
            Text(error, Modifier.testTag("procesos-error"), color = MaterialTheme.colorScheme.error)
            OutlinedButton(
                onClick = onReintentar,
                enabled = !state.cargando,
                modifier = Modifier.testTag("procesos-reintentar"),
            ) { Text("Reintentar") }
        }
        when (state.pantalla) {
            PantallaProcesos.LISTA -> ListaProcesos(
                state, canManage, libre, onFormarParte, onRevisarProgreso, onVerCandidatos,
                onMercadoIndecisos, onReanudar, onSolicitarAmpliacion, onProgramarEntrevista,
                onVerResultados, onCargar, onCrearPerfil, onPersonalizarPerfil, onConseguirEmpleo,
            )
            PantallaProcesos.VACANTES -> {
                // The empty message waits until loading finishes. An empty list that is still
                // loading shows only the progress bar, not a false "no vacancies" message.
                if (!state.cargando && state.vacantes.isEmpty()) {
                    Text("No tienes vacantes guardadas para lanzar un proceso.")
                    OutlinedButton(
                        onClick = onPersonalizarPerfil,
                        modifier = Modifier.testTag("procesos-crear-vacante"),
                    ) { Text("Crear vacante") }
                }
                // Each vacancy row is clickable only while libre. Its test tag carries the vacancy
                // id, so each row can be found individually.
                state.vacantes.forEach { vacante ->
                    Tarjeta(
                        Modifier.clickable(enabled = libre) { onSeleccionarVacante(vacante.vacanteId) }
                            .testTag("procesos-vacante-${vacante.vacanteId}"),
                    ) {
                        Text(vacante.nombrePuesto, style = MaterialTheme.typography.titleMedium)
                        // With the default ", " separator, three seats in two nodes reads like "3
                        // plazas · Centro, Norte".
                        Text("${vacante.plazas} plazas · ${vacante.nodos.joinToString { it.nombre }}")
                    }
                }
            }
            // If nothing is selected, the review body is empty and only the heading and the back
            // button show.
            PantallaProcesos.REVISION -> state.seleccionada?.let { vacante ->
                Tarjeta {
                    Text(vacante.resumen.nombrePuesto, style = MaterialTheme.typography.titleMedium)
                    Text("${vacante.resumen.plazas} plazas · ${vacante.resumen.nodos.joinToString { it.nombre }}")
                    vacante.duracion?.let { Text("Duración: $it") }
                    vacante.fechaIncorporacion?.let { Text("Inicio de labores: $it") }
                    // Blank particular conditions are skipped, so no empty line is drawn.
                    if (vacante.condicionesParticulares.isNotBlank()) Text(vacante.condicionesParticulares)
                }
                // The field keeps the raw text, and each keystroke goes straight to onCheckpoint
                // without being parsed here. The Number keyboard is only an input hint, so the
                // value can still contain other characters.
                OutlinedTextField(
                    value = state.diasHastaCheckpoint,
                    onValueChange = onCheckpoint,
                    label = { Text("Días hasta revisar las aplicaciones") },
                    enabled = libre && canManage,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth().testTag("procesos-checkpoint"),
                )
                // Observers see the checkpoint value but cannot edit it, and they have no way to
                // launch.
                if (canManage) {
                    OrangeActionButton(
                        "Lanzar proceso",
                        onLanzarPostulacion,
                        Modifier.fillMaxWidth().testTag("procesos-lanzar"),
                        libre,
                    )
                }
            }
            // Without a loaded candidate list, this screen shows only the heading, the back button
            // and the status lines.
            PantallaProcesos.CANDIDATOS -> state.candidatos?.let { candidatos ->
                val id = candidatos.procesoId
                // These three filters are saved per process id, so they survive recomposition and
                // configuration changes. Opening another process starts with no criteria and both
                // extra filters set to SIN_FILTRO.
                var filtros by rememberSaveable(id) { mutableStateOf(emptySet<CriterioCandidato>()) }
                var referencias by rememberSaveable(id) { mutableStateOf(FiltroCandidatoAdicional.SIN_FILTRO) }
                var disponibilidad by rememberSaveable(id) { mutableStateOf(FiltroCandidatoAdicional.SIN_FILTRO) }
                // The job title is looked up in the loaded process list. If that process is not in
                // state.procesos, no title is shown.
                state.procesos.firstOrNull { it.procesoId == id }?.let {
                    Text(it.nombrePuesto, style = MaterialTheme.typography.titleMedium)
                }
                // The filter options come from the current candidates. onToggle flips one
                // criterion: from {A}, tapping A gives {} and tapping B gives {A, B}. The
                // references and availability filters each advance to siguiente() on every tap.
                FiltrosCriteriosCandidato(
                    available = criteriosFiltrables(candidatos.candidatos),
                    selected = filtros,
                    referencesAvailable = referenciasFiltrables(candidatos.candidatos),
                    references = referencias,
                    onReferences = { referencias = referencias.siguiente() },
                    availabilityAvailable = disponibilidadFiltrable(candidatos.candidatos),
                    availability = disponibilidad,
                    onAvailability = { disponibilidad = disponibilidad.siguiente() },
                    onToggle = { filtros = if (it in filtros) filtros - it else filtros + it },
                )
                // Refreshing the stages is only offered once follow-up data exists for the
                // ranking.
                if (state.seguimientoEntrevistas != null) {
                    TextButton(
                        onClick = onActualizarSeguimiento,
                        modifier = Modifier.testTag("procesos-actualizar-seguimiento"),
                    ) { Text("Actualizar etapas") }
                }
                // The ranking applies the local filters itself and receives follow-up data even
                // when the panel at 160 did not take over.
                RankingEtapasSurface(
                    candidates = candidatos,
                    follow = state.seguimientoEntrevistas,
                    enabled = libre,
                    onExplore = onExplorarProceso,
                    filters = filtros,
                    selectionPending = state.entrevistaPendiente,
                    onSelection = onEntrevista,
                    referenceFilter = referencias,
                    availabilityFilter = disponibilidad,
                    onStart = onIniciarEntrevista,
                    onReport = onVerInforme,
                    onAbsent = onResultadoNoParaVacante,
                    onReschedule = onReagendarEntrevista,
                    onSent = onConfirmarReagendaEnviada,
                    onRetry = onReintentarSeguimiento,
                    onOferta = onAbrirOferta,
                    onVideo = onPrepararVideo,
                )
            }
            PantallaProcesos.PERFIL -> state.perfilCandidato?.let { detalle ->
                val procesoId = state.candidatos?.procesoId
                Tarjeta {
                    if (procesoId != null) {
                        SeleccionEntrevistaCheckbox(
                            detalle.candidato,
                            state.entrevistaPendiente,
                            libre,
                            { onEntrevista(procesoId, detalle.candidato.aplicacionId, it) },
                        )
                        Text("Seleccionado para entrevista")
                    }
                    PerfilCandidatoSurface(detalle, true)
                }
            }
        }
    }
    // Both dialogs sit outside the column, and each one depends only on its own state field. If
    // both fields are set, both dialogs are drawn.
    state.confirmarPausa?.let { proceso ->
        AlertDialog(
            onDismissRequest = onCancelarPausa,
            title = { Text("Pausar aplicaciones") },
            text = { Text("${proceso.nombrePuesto} dejará de recibir aplicaciones. Los candidatos recibidos se conservan.") },
            confirmButton = {
                TextButton(onClick = onConfirmarPausa, modifier = Modifier.testTag("procesos-confirmar-pausa")) {
                    Text("Pausar")
                }
            },
            dismissButton = { TextButton(onClick = onCancelarPausa) { Text("Cancelar") } },
        )
    }
    state.confirmarAmpliacion?.let { proceso ->
        AlertDialog(
            onDismissRequest = onCancelarAmpliacion,
            title = { Text("Ampliar el proceso") },
            text = { Text("${proceso.nombrePuesto} recibirá aplicaciones durante 7 días más.") },
            confirmButton = {
                TextButton(onClick = onConfirmarAmpliacion, modifier = Modifier.testTag("procesos-confirmar-ampliacion")) {
                    Text("Ampliar")
                }
            },
            dismissButton = { TextButton(onClick = onCancelarAmpliacion) { Text("Cancelar") } },
        )
    }
}

/**
 * Draws the list body: the launch and refresh buttons, an empty-state block, and one card per
 * process. state.expandido holds a single id, so at most one card shows its details and actions.
 */
@Composable
private fun ListaProcesos(
    state: ProcesosState,
    canManage: Boolean,
    libre: Boolean,
    onFormarParte: () -> Unit,
    onRevisarProgreso: (String) -> Unit,
    onVerCandidatos: (String) -> Unit,
    onMercadoIndecisos: (String) -> Unit,
    onReanudar: (String) -> Unit,
    onSolicitarAmpliacion: (String) -> Unit,
    onProgramarEntrevista: (String) -> Unit,
    onVerResultados: (String) -> Unit,
    onCargar: () -> Unit,
    onCrearPerfil: () -> Unit,
    onPersonalizarPerfil: () -> Unit,
    onConseguirEmpleo: () -> Unit,
) {
    if (canManage) {
        OrangeActionButton("Lanzar un proceso", onFormarParte, Modifier.fillMaxWidth().testTag("procesos-formar-parte"), libre)
    }
    // Refreshing is blocked only while loading, unlike the card actions, which also wait for
    // pending operations.
    TextButton(onClick = onCargar, enabled = !state.cargando, modifier = Modifier.testTag("procesos-cargar")) {
        Text("Actualizar")
    }
    // The three shortcuts appear only after loading has finished with no processes.
    if (!state.cargando && state.procesos.isEmpty()) {
        Text("Todavía no tienes procesos de contratación.")
        OutlinedButton(onClick = onCrearPerfil, modifier = Modifier.testTag("procesos-crear-perfil")) { Text("Crear puesto") }
        OutlinedButton(onClick = onPersonalizarPerfil, modifier = Modifier.testTag("procesos-crear-vacante")) { Text("Crear vacante") }
        OutlinedButton(onClick = onConseguirEmpleo, modifier = Modifier.testTag("procesos-conseguir-empleo")) { Text("Mis puestos") }
    }
    state.procesos.forEach { proceso ->
        val id = proceso.procesoId
        // A null expandido, or an id not in the list, leaves every card collapsed.
        val expandido = state.expandido == id
        // Every state other than CERRADO and VENCIDO counts as open for pausing and resuming.
        val abierto = proceso.estado !in setOf(EstadoProceso.CERRADO, EstadoProceso.VENCIDO)
        Tarjeta(Modifier.testTag("proceso-$id")) {
            // The header is not gated by libre, so a tap always reaches onRevisarProgreso, even
            // while loading.
            Column(Modifier.fillMaxWidth().clickable { onRevisarProgreso(id) }.testTag("proceso-expandir-$id")) {
                Text(proceso.nombrePuesto, style = MaterialTheme.typography.titleMedium)
                Text("${proceso.estado.etiqueta} · ${proceso.totalCandidatos} candidatos · ${proceso.plazas} plazas")
            }
            if (expandido) {
                // Before the checkpoint this reads, for example, "Revisión en 3 días (…)". Once
                // checkpointAlcanzado is true, it shows only the reached date.
                Text(
                    if (proceso.checkpointAlcanzado) "Punto de revisión alcanzado el ${proceso.fechaCheckpoint}"
                    else "Revisión en ${proceso.diasRestantesCheckpoint} días (${proceso.fechaCheckpoint})",
                )
                Text(if (proceso.aceptandoAplicaciones) "Recibiendo aplicaciones" else "Sin recibir aplicaciones")
                // The preselected count appears only when the map has an entry for this process.
                state.preseleccionadosPorProceso[id]?.let { Text("$it preseleccionados para entrevista") }
                Text(proceso.enlaceAplicacion, Modifier.testTag("proceso-enlace-$id"), style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = { onVerCandidatos(id) }, enabled = libre, modifier = Modifier.testTag("proceso-candidatos-$id")) {
                    Text("Ver candidatos")
                }
                OutlinedButton(onClick = { onProgramarEntrevista(id) }, enabled = libre, modifier = Modifier.testTag("proceso-agenda-$id")) {
                    Text("Agenda de entrevistas")
                }
                OutlinedButton(onClick = { onVerResultados(id) }, enabled = libre, modifier = Modifier.testTag("proceso-resultados-$id")) {
                    Text("Resultados de entrevistas")
                }
                // Pause and resume depend on opposite values of aceptandoAplicaciones, so an open
                // process shows exactly one of them. A closed or expired process shows neither.
                if (canManage && abierto && proceso.aceptandoAplicaciones) {
                    OutlinedButton(onClick = { onMercadoIndecisos(id) }, enabled = libre, modifier = Modifier.testTag("proceso-pausar-$id")) {
                        Text("Pausar aplicaciones")
                    }
                }
                if (canManage && abierto && !proceso.aceptandoAplicaciones) {
                    OutlinedButton(onClick = { onReanudar(id) }, enabled = libre, modifier = Modifier.testTag("proceso-reanudar-$id")) {
                        Text("Reanudar aplicaciones")
                    }
                }
                // Extension does not check abierto. It shows whenever the process allows extending
                // and has not been extended yet.
                if (canManage && proceso.puedeAmpliar && !proceso.ampliado) {
                    OutlinedButton(onClick = { onSolicitarAmpliacion(id) }, enabled = libre, modifier = Modifier.testTag("proceso-ampliar-$id")) {
                        Text("Ampliar 7 días")
                    }
                }
            }
        }
    }
}

/**
 * A full-width rounded card on the surface color, with a padded column inside. The caller's
 * modifier is applied first, so its tag or click covers the whole card.
 */
@Composable
private fun Tarjeta(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}
