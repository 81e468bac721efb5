package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun AgregarFuncionButton(acciones: DescripcionPuestoAcciones) {
    ActionButton(
        texto = "Agregar función",
        onClick = acciones.agregarFuncion,
        modifier = Modifier.testTag("add-funcion-principal"),
    )
}

@Composable
private fun QuitarFuncionButton(orden: Int, acciones: DescripcionPuestoAcciones) {
    // The outer tag carries the row's `orden` so tests can tell rows apart, while the inner
    // button's tag is the same in every row.
    Box(
        modifier = Modifier.testTag("remove-funcion-principal-$orden"),
        contentAlignment = Alignment.TopStart,
    ) {
        Button(
            onClick = { acciones.quitarFuncion(orden) },
            modifier = Modifier.testTag("quitar-funcion"),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondary,
                contentColor = MaterialTheme.colorScheme.onSecondary,
            ),
        ) {
            Text("Quitar función")
        }
    }
}

/**
 * Selector del nivel requerido según la escala de `DescripcionPuestoReglas.ESCALA`. El botón del
 * nivel ya elegido se prefija con ✓; sin selección se muestra "Sin selección" y, con un nivel
 * elegido, su significado debajo de la fila.
 *
 * `etiqueta` distingue los tags de prueba entre distintas instancias del selector.
 */
@Composable
internal fun NivelRequeridoSelector(
    etiqueta: String,
    elegido: Int?,
    onElegir: (Int) -> Unit,
) {
    Text(
        text = "Nivel requerido de experiencia o conocimiento *",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The error color marks a missing required choice.
    if (elegido == null) {
        Text(
            text = "Sin selección",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("$etiqueta-sin-seleccion"),
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(etiqueta),
    ) {
        DescripcionPuestoReglas.ESCALA.forEach { nivel ->
            val base = EscalaExperiencia.etiqueta(nivel).orEmpty()
            // Only the chosen level gets the ✓ prefix; the test tag below uses the unprefixed
            // label, so a button's tag stays the same whether or not it is selected.
            val texto = if (elegido != null && nivel == elegido) "✓ $base" else base
            ActionButton(
                texto = texto,
                onClick = { onElegir(nivel) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("$etiqueta-$base"),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
            )
        }
    }
    if (elegido != null) {
        // When a level has no meaning text, nothing is shown below the row.
        EscalaExperiencia.significado(elegido)?.let { descripcion ->
            Text(
                text = descripcion,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("$etiqueta-significado"),
            )
        }
    }
}
