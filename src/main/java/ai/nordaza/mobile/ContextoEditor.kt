/*
 * Shows a form for editing an organization context's name, target activity and country list, and
 * passes the edited values to the caller's save callback. The three drafts are held in remembered
 * state keyed by context.version. They stay local until Guardar is pressed. While busy is true,
 * every input and action is disabled, and the country selector is replaced by a read-only joined
 * list. The caller owns persistence and cancellation; this composable only reports values through
 * save and cancel.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Editor card for an organization context: name, activity and countries
// fields, the country selector and the save and cancel actions.
@Composable
internal fun ContextoEditor(
    context: DatosContextoOrganizacion,
    busy: Boolean,
    save: (String, String, List<String>) -> Unit,
    cancel: () -> Unit
) {
    // El estado se recrea cuando cambia la versión del contexto.
    var nombre by remember(context.version) {
        // Seeded from the context only on first composition or when the version changes, so a new
        // nombre arriving with the same version does not overwrite what the user typed.
        mutableStateOf(context.nombre)
    }
    var actividad by remember(context.version) {
        mutableStateOf(context.actividadObjetivo)
    }
    var paises by remember(context.version) {
        mutableStateOf(context.paises)
    }

    OutlinedCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("organization1039-editor")
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // take(255) truncates rather than rejects, so pasting 300 characters keeps the first
            // 255 and the edit still applies.
            OutlinedTextField(
                value = nombre,
                onValueChange = { nombre = it.take(255) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Nombre de la organización") }
            )
            // Truncated the same way at 4000, and the counter reads the already-truncated draft,
            // so an over-long paste shows "4000 / 4000".
            OutlinedTextField(
                value = actividad,
                onValueChange = { actividad = it.take(4000) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("organization1039-activity"),
                minLines = 4,
                enabled = !busy,
                label = { Text("Actividad objetivo") },
                supportingText = {
                    Text("${actividad.length} / 4000")
                }
            )
            Text("¿En qué países opera?", style = MaterialTheme.typography.titleMedium)
            if (busy) {
                // Mientras se guarda, el listado visual deja de recibir toques.
                Text(paises.joinToString(" · "))
            } else {
                // The callback replaces the whole draft list with whatever list the selector
                // passes.
                SelectorPaises(paises, { paises = it })
            }
            // Save stays disabled while busy and whenever validarContexto returns anything but
            // null for the current drafts, so save only receives drafts that passed that check.
            OrangeActionButton(
                text = "Guardar información",
                onClick = { save(nombre, actividad, paises) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("organization1039-save-context"),
                enabled = !busy &&
                    validarContexto(
                        nombre,
                        actividad,
                        paises
                    ) == null
            )
            // Cancel only invokes the callback and leaves the drafts in remembered state, so they
            // reappear unless the caller changes the version or drops this composable.
            TextButton(onClick = cancel, enabled = !busy, modifier = Modifier.testTag("organization1039-cancel-context")) { Text("Cancelar") }
        }
    }
}
