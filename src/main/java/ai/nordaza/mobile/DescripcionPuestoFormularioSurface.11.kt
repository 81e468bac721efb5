package ai.nordaza.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

/**
 * Stateless single-choice dropdown: the caller owns both abierto and elegida, and choosing an
 * option does not close the list unless onElegir or onAlternar changes abierto.
 */
@Composable
fun <T> SelectorUnicoLista(
    titulo: String,
    opciones: List<T>,
    elegida: T?,
    etiqueta: (T) -> String,
    identificador: (T) -> String = etiqueta,
    testTag: String,
    abierto: Boolean,
    onAlternar: () -> Unit,
    onElegir: (T) -> Unit,
) {
    Text(
        text = titulo,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        // Pill shape while closed, rounded rectangle while the list is open.
        shape = if (abierto) RoundedCornerShape(20.dp) else RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary),
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(onClick = onAlternar)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no selection a placeholder is shown in the muted variant colour instead of
                // a label.
                Text(
                    text = elegida?.let(etiqueta) ?: "Selecciona una opción",
                    color = if (elegida == null) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = if (abierto) "⌃" else "⌄",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Options are composed only while open; an empty opciones list shows just the header
            // row.
            if (abierto) {
                // Each option's test tag is built from identificador, which defaults to etiqueta,
                // so duplicate labels give duplicate tags unless a distinct identificador is
                // passed.
                opciones.forEach { opcion ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .background(
                                if (opcion == elegida) {
                                    MaterialTheme.colorScheme.primaryContainer
                                } else {
                                    MaterialTheme.colorScheme.surface
                                },
                            )
                            .clickable { onElegir(opcion) }
                            .padding(horizontal = 8.dp)
                            .testTag("$testTag-${identificador(opcion)}"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // onCheckedChange is null so the checkbox only shows state; taps land on
                        // the row's clickable, making the whole row the target.
                        Checkbox(
                            checked = opcion == elegida,
                            onCheckedChange = null,
                            colors = CheckboxDefaults.colors(
                                checkedColor = colorResource(R.color.metro_biscay_500),
                                checkmarkColor = colorResource(R.color.metro_shade_01),
                                uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            ),
                        )
                        Text(
                            text = etiqueta(opcion),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        }
    }
}
