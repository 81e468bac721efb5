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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

// Searchable currency selector of the job description form:
// a surface with a filter field or label, and a list of currency options when it is open.
@Composable
fun SelectorMonedaBuscable(
    opciones: List<MonedaSociodemografica>,
    elegida: MonedaSociodemografica?,
    consulta: String,
    abierto: Boolean,
    onAlternar: () -> Unit,
    onFiltrar: (String) -> Unit,
    onElegir: (MonedaSociodemografica) -> Unit
) {
    // The label is a sibling of the Surface, not inside it, so the caller's layout decides where
    // it sits.
    Text(
        text = "Moneda",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
    // Closed it is a pill (50 is a percentage of the height). Open, the surface grows with the
    // option list, so a fixed 20dp radius stops the corners from eating into the rows.
    val forma = if (abierto) {
        RoundedCornerShape(20.dp)
    } else {
        RoundedCornerShape(50)
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("descripcion-puesto-moneda"),
        shape = forma,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)
    ) {
        Column {
            if (abierto) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Typing only reports the query through onFiltrar. The list below shows
                    // opciones as given, so the caller must pass the filtered list.
                    BasicTextField(
                        value = consulta,
                        onValueChange = onFiltrar,
                        modifier = Modifier
                            .fillMaxWidth(0.9f)
                            .testTag("descripcion-puesto-moneda-filtro"),
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                        singleLine = true
                    )
                    // Only the arrow closes the selector while open. The row itself is not
                    // clickable, so taps reach the text field.
                    Text(
                        text = "⌃",
                        modifier = Modifier.clickable(onClick = onAlternar),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            } else {
                // The clickable comes before the padding, so the padding area is part of the tap
                // target.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clickable(onClick = onAlternar)
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = elegida?.etiqueta ?: "Selecciona una opción",
                        color = if (elegida == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text("⌄", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
                }
            }

            if (abierto) {
                opciones.forEach {
                    // Selection is by equality with elegida, so it depends on how
                    // MonedaSociodemografica defines equals.
                    val seleccionada = it == elegida
                    val fondo = if (seleccionada) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surface
                    }
                    // The click lambda is remembered per option and per onElegir, so rows keep a
                    // stable handler across recompositions. The test tag uses codigo, so two
                    // options with the same code share a tag.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .background(fondo)
                            .clickable(onClick = remember(onElegir, it) { { onElegir(it) } })
                            .padding(horizontal = 8.dp)
                            .testTag("descripcion-puesto-moneda-${it.codigo}"),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null onCheckedChange leaves only the row's click to handle selection,
                        // so there is a single handler.
                        Checkbox(
                            checked = seleccionada,
                            onCheckedChange = null,
                            colors = CheckboxDefaults.colors(
                                checkedColor = colorResource(R.color.metro_biscay_500),
                                uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                checkmarkColor = colorResource(R.color.metro_shade_01)
                            )
                        )
                        Text(text = it.etiqueta, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }
    }
}
