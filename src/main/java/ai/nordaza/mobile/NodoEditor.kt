/*
 * Renders a form that edits one organizational node, or creates one when nodo is null, and passes
 * the result to the save callback. The name, type, parent, location mode and location form are
 * local state keyed on the node id, so switching to another node rebuilds them from that node.
 * From this state the form derives the effective location and whether a branch-type node has one;
 * that result drives both the warning text and whether saving is allowed. While working is true,
 * the fields, chips and buttons are disabled.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationalNodeType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun NodoEditor(
    nodo: NodoOrganizacion?,
    nodes: List<NodoOrganizacion>,
    countries: List<String>,
    working: Boolean,
    save: (String, String, String?, Int, UbicacionVacante?) -> Unit,
    cancel: () -> Unit
) {
    // Keying remember on nodo?.id recreates the state when a different node is passed in, while a
    // new node (null id) keeps its draft across recompositions.
    var nombre by remember(nodo?.id) { mutableStateOf(nodo?.nombre.orEmpty()) }
    // tipo holds an OrganizationalNodeType entry name as a string; new nodes start as
    // AREA_DEPARTAMENTO.
    var tipo by remember(nodo?.id) { mutableStateOf(nodo?.tipo ?: "AREA_DEPARTAMENTO") }
    var parentId by remember(nodo?.id) { mutableStateOf(nodo?.parentId) }
    var showParents by remember { mutableStateOf(false) }
    // 0 = keep the node's location or inherit, 1 = own location from the form, 2 = inherit from the parent
    var geoAction by remember(nodo?.id) { mutableIntStateOf(0) }
    // The country is prefilled from the node's location, or from the only entry when countries has
    // exactly one element; otherwise it starts as an empty string.
    var geoForm by remember(nodo?.id) {
        mutableStateOf(
            FormularioVacante(
                paisUbicacion = nodo?.ubicacion?.pais ?: countries.singleOrNull().orEmpty()
            )
        )
    }
    // parent is null when parentId is null or matches none of the supplied nodes.
    val parent = nodes.firstOrNull { it.id == parentId }
    // For example, in mode 0 a node with no location of its own whose parent has one gets the
    // parent's location; in mode 1 the form's location is used, even if it is null.
    val effectiveGeo = when (geoAction) {
        1 -> geoForm.ubicacion
        2 -> parent?.ubicacion
        else -> nodo?.ubicacion ?: parent?.ubicacion
    }
    val branchNeedsGeo = tipo == "SUCURSAL_UBICACION"
    // Only SUCURSAL_UBICACION requires a location, so every other type is valid without one.
    val validGeo = !branchNeedsGeo || effectiveGeo != null

    OutlinedCard(modifier = Modifier.fillMaxWidth().testTag("organization1039-node-editor")) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (nodo == null) "Agregar nodo" else "Editar nodo", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                value = nombre,
                onValueChange = { nombre = it.take(255) },
                modifier = Modifier.fillMaxWidth().testTag("organization1039-node-name"),
                enabled = !working,
                label = { Text("Nombre del nodo") }
            )
            OrganizationalNodeType.entries.forEach { value ->
                FilterChip(
                    selected = tipo == value.name,
                    onClick = { tipo = value.name },
                    enabled = !working,
                    label = { Text(value.label) },
                    modifier = Modifier.testTag("organization1039-node-type-${value.name}")
                )
            }
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(
                    onClick = { showParents = true },
                    enabled = !working,
                    modifier = Modifier.testTag("organization1039-node-parent"),
                    content = { Text("Padre: ${nodes.firstOrNull { it.id == parentId }?.nombre ?: "raíz"}") }
                )
                DropdownMenu(expanded = showParents, onDismissRequest = { showParents = false }) {
                    DropdownMenuItem(
                        text = { Text("Raíz de su empresa") },
                        onClick = {
                            parentId = null
                            showParents = false
                        },
                        enabled = nodo?.tipo != "NODO_EMPRESA"
                    )
                    // Only nodes whose type allows children are offered, and the edited node is
                    // excluded so it cannot be picked as its own parent.
                    nodes.filter { nodeType(it.tipo).canHaveChildren && it.id != nodo?.id }.forEach { value ->
                        DropdownMenuItem(
                            text = { Text(value.nombre) },
                            onClick = {
                                parentId = value.id
                                showParents = false
                            },
                            modifier = Modifier.testTag("organization1039-node-parent-${value.id}")
                        )
                    }
                }
            }
            Text("Ubicación", style = MaterialTheme.typography.titleMedium)
            FilterChip(
                selected = geoAction == 0,
                onClick = { geoAction = 0 },
                enabled = !working,
                modifier = Modifier.testTag("organization1039-node-geo-0"),
                label = { Text("Conservar o heredar") }
            )
            FilterChip(
                selected = geoAction == 1,
                onClick = { geoAction = 1 },
                enabled = !working,
                modifier = Modifier.testTag("organization1039-node-geo-1"),
                label = { Text("Usar ubicación propia") }
            )
            FilterChip(
                selected = geoAction == 2,
                onClick = { geoAction = 2 },
                enabled = !working,
                modifier = Modifier.testTag("organization1039-node-geo-2"),
                label = { Text("Heredar explícitamente") }
            )
            // Mode 1 shows the editable form and mode 0 shows the node's current location, marked
            // "(heredada)" when inherited. Mode 2 shows nothing here.
            if (geoAction == 1) {
                UbicacionVacanteEditor(countries, geoForm, !working, onChange = { geoForm = it })
            } else if (geoAction == 0) {
                nodo?.ubicacion?.let {
                    Text("${it.ciudad} · ${it.pais}${if (nodo.ubicacionHeredada) " (heredada)" else ""}")
                }
            }
            if (!validGeo) {
                Text(
                    "Esta ubicación necesita una ciudad propia o heredada de su nodo superior.",
                    color = MaterialTheme.colorScheme.error
                )
            }
            // The form's location is passed whatever the mode, so the mode number is what
            // distinguishes keep, own and inherit. Saving is allowed only when the name is not
            // blank, the location check passes, and, in mode 1, the form has produced a location.
            // For example, an area in mode 1 with an incomplete form stays disabled even though
            // validGeo is true.
            OrangeActionButton(
                text = "Guardar nodo",
                onClick = {
                    save(
                        tipo,
                        nombre,
                        parentId,
                        geoAction,
                        geoForm.ubicacion
                    )
                },
                modifier = Modifier.fillMaxWidth().testTag("organization1039-save-node"),
                enabled = !working && nombre.isNotBlank() && validGeo && (geoAction != 1 || geoForm.ubicacion != null)
            )
            // Cancel only invokes the callback; the local state is not reset here.
            TextButton(
                onClick = cancel,
                enabled = !working,
                modifier = Modifier.testTag("organization1039-node-cancel"),
                content = { Text("Cancelar") }
            )
        }
    }
}
