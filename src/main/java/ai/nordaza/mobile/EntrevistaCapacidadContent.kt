/*
 * Builds the interview section for one capability: a notes field, the declared level and place,
 * the linked reference's note, an expandable consent history, rating chips and a skip action. Each
 * edit goes to onDraft as a new draft derived from state.borrador. The component keeps no draft of
 * its own, and its only local state is the history toggle.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Returns a composable lambda rather than being composable itself, so callers must invoke the
 * result during composition. The history toggle ignores enabled.
 */
internal fun entrevistaCapacidadContent(
    session: SesionEntrevista,
    state: EstadoEntrevistaEstructurada,
    cap: CapacidadEntrevista,
    answer: EvaluacionEntrevista,
    enabled: Boolean,
    onDraft: (BorradorEntrevista) -> Unit,
    onSave: (String?, Boolean) -> Unit
) = @Composable {
    // Editing notes keeps the current rating. The remember keys include state and answer, so the
    // callback is rebuilt from the latest draft rather than a stale one.
    ObservacionesEntrevista(answer.observaciones, remember(onDraft, state, cap, answer) { { text: String -> onDraft(state.borrador.evaluar(cap.capacidadId, answer.calificacion, text)) } }, enabled, "entrevista-observaciones-${cap.capacidadId}")
    // Only an explicit false shows the warning; null shows nothing.
    if (cap.autorizaReferencia == false) Text("El candidato no autorizó contactar esta referencia.", Modifier.testTag("entrevista-referencia-aviso"), color = Color(0xFFAE2335), style = MaterialTheme.typography.bodyMedium)
    Text("${cap.texto} · Declarado: ${cap.etiquetaNivel}", Modifier.testTag("entrevista-nivel-${cap.capacidadId}"), style = MaterialTheme.typography.bodySmall)
    cap.lugarDeclarado?.let { Text("Lugar declarado: $it", style = MaterialTheme.typography.bodySmall) }
    // If the draft has no note for this reference, a fresh one is seeded from the session's start
    // month, end month and end reason.
    session.referencias.firstOrNull { it.referenciaId == cap.referenciaId }?.let { referenceCapability ->
        ReferenciaEnEntrevista(referenceCapability, state.borrador.referencias.firstOrNull { it.referenciaId == referenceCapability.referenciaId } ?: NotaReferenciaEntrevista(referenceCapability.referenciaId, referenceCapability.inicioMes, referenceCapability.finMes, referenceCapability.motivoFinalizacion), enabled, remember(onDraft, state) { { it: NotaReferenciaEntrevista -> onDraft(state.borrador.referencia(it)) } })
    }
    // This capability plus every other capability tied to the same reference
    val referenceCapabilities = session.capacidades.filter { it.capacidadId == cap.capacidadId || (cap.referenciaId != null && it.referenciaId == cap.referenciaId) }.map { it.capacidadId }
    // Verifications with no capability id are skipped. If A and B share a reference, A's history
    // also lists B's.
    val consentHistory = session.verificaciones.filter { it.capacidadId != null && it.capacidadId in referenceCapabilities }
    if (consentHistory.isNotEmpty()) {
        // Keyed by capability id, so another capability starts collapsed.
        var showHistory by remember(cap.capacidadId) { mutableStateOf(false) }
        TextButton({ showHistory = !showHistory }, Modifier.testTag("entrevista-historial-referencia")) { Text("Historial de consentimiento") }
        if (showHistory) consentHistory.forEach { previous ->
            val evaluation = state.borrador.verificaciones.firstOrNull { it.campo == previous.campo }
            // A null value reads as authorization not given. Only verificado == true counts as
            // verified.
            Text("${previous.valor ?: "Autorización no proporcionada"} · ${if (evaluation?.verificado == true) "Verificado anteriormente" else "Sin verificar anteriormente"}", style = MaterialTheme.typography.bodySmall)
            previous.textoConfirmado?.let { Text("Rectificación anterior: $it", style = MaterialTheme.typography.bodySmall) }
            evaluation?.observaciones?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
    Text("Elige una calificación o deja la respuesta sin evaluar para continuar.", style = MaterialTheme.typography.bodySmall)
    Text("¿Cómo evalúas esta respuesta?", style = MaterialTheme.typography.titleMedium)
    // Tapping a chip sets its rating and keeps the notes. Tapping the selected chip sets the same
    // value again instead of clearing it.
    session.escala.forEach { option -> FilterChip(answer.calificacion == option.valor, remember(onDraft, state, cap, option, answer) { { onDraft(state.borrador.evaluar(cap.capacidadId, option.valor, answer.observaciones)) } }, { ChipLabel(option) }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("entrevista-calificacion-${cap.capacidadId}-${option.valor}"), enabled = enabled) }
    // Does nothing when siguiente() is null. Otherwise, in one draft update, it clears the rating,
    // keeps the notes and moves pasoActual to the next step. It then calls onSave(null, false).
    TextButton(remember(state, onDraft, cap, answer, onSave) { { state.siguiente()?.let { onDraft(state.borrador.evaluar(cap.capacidadId, null, answer.observaciones).copy(pasoActual = it)); onSave(null, false) } } }, Modifier.testTag("entrevista-sin-evaluar-${cap.capacidadId}"), enabled = enabled) { Text("Sin evaluar") }
}

/**
 * Label of a rating chip: the value and what it means on the session's scale, e.g. "3 · Sólido".
 */
@Composable
internal fun ChipLabel(option: OpcionEvaluacionEntrevista) {
    Text("${option.valor} · ${option.etiqueta}")
}
