/*
 * Shows one candidate as a column: a header row with an optional checkbox, a clickable name block
 * and a report or profile button, then the indicators, then details only when expanded. The row
 * keeps no state. Expansion and the selection come from the caller, and changes go back through
 * onAlternarFila and onCambiarPreseleccion.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * One candidate of a ranking or agenda list: the interview selection box, name and index, the
 * criteria indicators and, when expanded, the application details. With a follow-up that carries a
 * result, the interview score replaces the suitability index and the button opens the report.
 */
@Composable
fun CandidatoRankingFila(
    candidatoProceso: CandidatoProceso,
    expandido: Boolean,
    modificacionListo: Boolean,
    onAlternarFila: () -> Unit,
    onAbrirInforme: () -> Unit,
    solicitudPendiente: SolicitudEntrevista?,
    onCambiarPreseleccion: (Boolean) -> Unit,
    puedeCambiarPreseleccion: Boolean,
    seguimiento: SeguimientoCandidato?,
) {
    val id = candidatoProceso.aplicacionId
    // A non-null result switches both the score line and the button label, so the two always
    // change together.
    val resultado = seguimiento?.resultado
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Without the checkbox, the name block starts at the row's left edge.
            if (puedeCambiarPreseleccion) {
                SeleccionEntrevistaCheckbox(candidatoProceso, solicitudPendiente, modificacionListo, onCambiarPreseleccion)
            }
            // Only the name block toggles expansion. Its weight of 1f pushes the button to the
            // row's end.
            Column(
                Modifier.weight(1f).clickable(onClick = onAlternarFila).testTag("ranking-fila-$id"),
            ) {
                Text(candidatoProceso.nombre, style = MaterialTheme.typography.titleMedium)
                // Both scores are formatted by indiceCandidatoVisible; only the prefix text
                // differs.
                Text(
                    if (resultado != null) "Entrevista: ${indiceCandidatoVisible(resultado.porcentaje)}"
                    else "Índice de idoneidad: ${indiceCandidatoVisible(candidatoProceso.indiceIdoneidad)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only the label changes; a click always calls onAbrirInforme, and the caller decides
            // where it leads.
            TextButton(onClick = onAbrirInforme, modifier = Modifier.testTag("ranking-informe-$id")) {
                Text(if (resultado != null) "Ver informe" else "Ver perfil")
            }
        }
        IndicadoresCandidato(candidatoProceso)
        if (expandido) {
            // A null city and, on the next line, a blank email are left out rather than shown
            // empty.
            candidatoProceso.ciudad?.let { Text("Ciudad: $it", style = MaterialTheme.typography.bodySmall) }
            if (candidatoProceso.email.isNotBlank()) {
                Text(candidatoProceso.email, style = MaterialTheme.typography.bodySmall)
            }
            candidatoProceso.aspiracionSalarial?.let {
                // trim only clears the ends. For example, amount 1200 with moneda "USD" and
                // periodicidad null becomes "Aspiración salarial: 1200 USD" with no trailing
                // space.
                Text(
                    "Aspiración salarial: $it ${candidatoProceso.moneda.orEmpty()} ${candidatoProceso.periodicidad.orEmpty()}".trim(),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // One line per comparison. " · requerido …" is appended only when requerido is
            // non-null.
            candidatoProceso.comparacion.forEach { comparacion ->
                Text(
                    "${comparacion.texto}: declarado ${comparacion.declarado}" +
                        (comparacion.requerido?.let { " · requerido $it" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
