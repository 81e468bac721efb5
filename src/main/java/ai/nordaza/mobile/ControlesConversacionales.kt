/*
 * Two Compose controls for a conversational flow: a step progress bar drawn on a Canvas, and a
 * searchable multi-select of countries. ProgresoConversacional maps the current step onto at most
 * nine dots and animates the filled part of the track toward it. SelectorPaises keeps only the
 * search text itself; the caller owns the selection, and every change goes back through onChange
 * as a new list. Filtering and toggling are delegated to BusquedaPaises.
 */
package ai.nordaza.mobile

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun ProgresoConversacional(paso: Int, total: Int, modifier: Modifier = Modifier) {
    // At most 9 stages are drawn; longer flows are scaled onto them.
    val visibles = total.coerceIn(1, 9)
    val pasoVisible = when {
        // Long flows are scaled proportionally and truncated. For example, total 18 and paso 9
        // give 9/18*9 = 4.5, which becomes 4.
        total > visibles -> ((paso.coerceIn(0, total).toFloat() / total.toFloat()) * visibles).toInt()
        else -> paso.coerceIn(0, visibles)
    }
    // Visible steps 0 and 1 both map to 0 and the last step maps to 1. For example, pasoVisible 4
    // of 9 gives 3/8 = 0.375.
    val destino = if (visibles <= 1) 0f else (pasoVisible - 1).coerceAtLeast(0).toFloat() / (visibles - 1)
    // Step changes glide to the new value, so both the filled line and the reported progress
    // semantics pass through intermediate fractions.
    val avance by animateFloatAsState(destino, label = "progreso-recorrido")
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(20.dp)
            .semantics { progressBarRangeInfo = ProgressBarRangeInfo(avance, 0f..1f) }
            .testTag("progreso-conversacional"),
    ) {
        val radio = 7.dp.toPx()
        // Ends are inset by the dot radius so the first and last circles are not clipped at the
        // canvas edges.
        val inicio = Offset(radio, size.height / 2)
        val final = Offset(size.width - radio, size.height / 2)
        val actual = Offset(inicio.x + (final.x - inicio.x) * avance, inicio.y)
        val pendiente = Color(0xFFD7DFE5)
        val completado = Color(0xFF63C5F0)
        drawLine(pendiente, inicio, final, strokeWidth = 6.dp.toPx(), cap = StrokeCap.Round)
        if (avance > 0f) drawLine(completado, inicio, actual, strokeWidth = 6.dp.toPx(), cap = StrokeCap.Round)
        for (indice in 0 until visibles) {
            val fraccion = if (visibles == 1) 0f else indice.toFloat() / (visibles - 1)
            // Step 0 lights no dot even though the first dot sits at fraction 0. The 0.001
            // tolerance lets the dot at the current position count as reached despite float
            // rounding.
            val alcanzado = pasoVisible > 0 && fraccion <= avance + 0.001f
            drawCircle(if (alcanzado) completado else pendiente, radio, Offset(inicio.x + (final.x - inicio.x) * fraccion, inicio.y))
        }
    }
}
@Composable
fun SelectorPaises(
    selected: List<String>,
    onChange: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    var consulta by remember { mutableStateOf("") }
    val catalogo = remember {
        // Computed once, this list holds Spanish country names, deduplicated. The plain String
        // sort puts names starting with an accented letter after Z.
        Locale.getISOCountries()
            .map { code -> Locale("", code).getDisplayCountry(Locale("es")) }
            .distinct()
            .sorted()
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = consulta,
            onValueChange = { consulta = it },
            modifier = Modifier.fillMaxWidth().testTag("paises-busqueda"),
            label = { Text("Buscar país") },
            singleLine = true,
        )
        if (selected.isNotEmpty()) {
            Text("Países seleccionados", style = MaterialTheme.typography.labelLarge)
            selected.forEach { pais ->
                TextButton(
                    onClick = { onChange(selected - pais) },
                    Modifier.testTag("pais-seleccionado-$pais"),
                ) { Text("$pais · Quitar") }
            }
        }
        // The options are re-filtered on each recomposition from the current query and the fixed
        // catalogue.
        val opciones = BusquedaPaises.opciones(consulta, catalogo)
        if (opciones.isEmpty()) Text("No encontré un país con ese texto.")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 260.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            opciones.forEach { pais ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    val activo = selected.contains(pais)
                    // New countries can only be added while fewer than 64 are selected.
                    Checkbox(
                        checked = activo,
                        onCheckedChange = { onChange(BusquedaPaises.alternar(selected, pais)) },
                        enabled = activo || selected.size < 64,
                        modifier = Modifier.testTag("pais-opcion-$pais"),
                    )
                    // The name is a second tap target with the same toggle and the same cap rule
                    // as the checkbox.
                    TextButton(
                        onClick = { onChange(BusquedaPaises.alternar(selected, pais)) },
                        enabled = activo || selected.size < 64,
                    ) { Text(pais) }
                }
            }
        }
    }
}
