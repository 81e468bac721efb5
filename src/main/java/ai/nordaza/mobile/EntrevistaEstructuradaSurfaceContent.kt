/*
 * Renders the closing summary of a structured interview inside a Compose column: progress counts,
 * a shortcut to the first unverified application field, general observations, an attitude picker
 * and a finish button. The composable keeps no state of its own. Every edit is sent through
 * onDraft as a copied draft, so the caller must store that draft and recompose for the change to
 * show.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.EntrevistaSummaryContent(
    state: EstadoEntrevistaEstructurada,
    session: SesionEntrevista,
    steps: List<PasoEntrevista>,
    enabled: Boolean,
    finished: Boolean,
    onDraft: (BorradorEntrevista) -> Unit,
    onViewStep: (String) -> Unit,
    onSave: (String, Boolean) -> Unit,
    onFinish: () -> Unit,
) {
    // The pair from pendientes is destructured in order as missing fields, then pending answers,
    // and both are subtracted from totals below.
    val (missingFields, pendingAnswers) = state.borrador.pendientes(session)
    // Only verifications with neither a principal field nor a capability id count here. With 5
    // such entries and 2 missing fields, the text reads "3 datos verificados".
    val acceptedFields = session.verificaciones.count { it.campoPrincipal == null && it.capacidadId == null }
    Text(
        text = "${acceptedFields - missingFields} datos verificados · ${session.capacidades.size - pendingAnswers} respuestas evaluadas",
        modifier = Modifier.testTag("entrevista-resumen"),
    )
    if (missingFields > 0 || pendingAnswers > 0) {
        Text(
            text = "$missingFields datos sin verificar · $pendingAnswers respuestas sin evaluar. Pueden permanecer así.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // First application-provided field that has no verified entry in the draft yet
    val firstAppliedPending = steps.firstOrNull { step ->
        step.tipo == "DATO" && step.campo !in setOf("NOMBRE", "TELEFONO", "DIRECCION", "FECHA_NACIMIENTO", "ESTUDIOS") &&
            state.borrador.verificaciones.none { it.campo == step.campo && it.verificado }
    }
    // The five listed field names are excluded, and a field counts as done only with a draft entry
    // whose verificado is true.
    if (firstAppliedPending != null) {
        Text(
            text = "Aún hay respuestas de la aplicación sin verificar.",
            style = MaterialTheme.typography.bodySmall,
        )
        // After finishing, the button only navigates and stays usable whenever nothing is loading,
        // even if enabled is false. Before finishing, it calls onSave with false.
        OutlinedButton(
            onClick = { if (finished) onViewStep(firstAppliedPending.id) else onSave(firstAppliedPending.id, false) },
            modifier = Modifier.fillMaxWidth().testTag("entrevista-revisar-pendientes"),
            enabled = if (finished) !state.cargando else enabled,
        ) { Text("Revisar datos pendientes") }
    }
    ObservacionesEntrevista(state.borrador.observacionesGenerales, { value -> onDraft(state.borrador.copy(observacionesGenerales = value)) }, enabled, "entrevista-observaciones-generales")
    Text("¿Qué actitud e interés mostró el candidato?", style = MaterialTheme.typography.titleMedium)
    if (state.borrador.actitud == null) Text("Pendiente de evaluar. Puedes completarlo al reabrir la entrevista.", modifier = Modifier.testTag("entrevista-actitud-pendiente"), style = MaterialTheme.typography.bodySmall)
    // Options are laid out two per row. With an odd count, the last chip has weight 1 and fills
    // its row alone.
    ActitudEntrevista.entries.chunked(2).forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            row.forEach { option ->
                FilterChip(
                    selected = state.borrador.actitud == option.name,
                    onClick = { onDraft(state.borrador.copy(actitud = option.name)) },
                    label = { Text(option.name) },
                    modifier = Modifier.weight(1f).heightIn(min = 82.dp).testTag("entrevista-actitud-${option.name}"),
                    enabled = enabled,
                )
            }
        }
    }
    // The finish action disappears once the interview is finished.
    if (!finished) OrangeActionButton("Finalizar entrevista", onFinish, Modifier.fillMaxWidth().testTag("entrevista-finalizar"), enabled)
}
