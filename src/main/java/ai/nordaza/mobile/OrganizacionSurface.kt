/*
 * Renders the organization screen from an OrganizacionState and sends every user action out
 * through the callback parameters. The composable itself keeps only local UI state: which editor
 * is open, which node is selected, and which dialog is showing. A scrolling column shows the
 * header, role label, loading and error status, and the context card or its editor. It then lists
 * the structure nodes, with a node editor above the list. Editing controls are gated by role and
 * disabled while loading, saving or while a save is pending. Node deletion and collaborator
 * revocation first stage the item in local state and only call their callbacks from a confirmation
 * dialog.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationRole
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * onSaveNode gets the selected node id, or null when the editor was opened through "Agregar nodo".
 * The other node fields come straight from NodoEditor's save lambda. compartir only seeds whether
 * the share dialog starts open.
 */
@Composable
internal fun OrganizacionSurface(
    state: OrganizacionState,
    compartir: Boolean = false,
    onExit: () -> Unit,
    onRefresh: () -> Unit,
    onRetrySave: () -> Unit,
    onSaveContext: (nombre: String, actividadObjetivo: String, paises: List<String>) -> Unit,
    onSaveNode: (
        nodeId: String?,
        tipo: String,
        nombre: String,
        parentId: String?,
        ubicacionAccion: Int,
        ubicacion: UbicacionVacante?,
    ) -> Unit,
    onDeleteNode: (String) -> Unit,
    onInvite: (email: String, rol: String) -> Unit,
    onInvitation: (String, String) -> Unit,
    onRevoke: (String) -> Unit,
    logo: @Composable () -> Unit = {},
    onChooseOrganization: () -> Unit = {},
) {
    // The flag alone does not show ContextoEditor; the editor also requires the OWNER role, so for
    // other roles the read-only card shows even while this is true.
    var editingContext by remember { mutableStateOf(false) }
    var editingNode by remember { mutableStateOf(false) }
    // Null puts NodoEditor in create mode. A node id makes the editor look that node up in the
    // current structure.
    var selectedNodeId by remember { mutableStateOf<String?>(null) }
    // remember keeps the first value of compartir, so later changes to that parameter do not
    // reopen or close the dialog; only the share button and the dialog's close lambda change it.
    var sharing by remember { mutableStateOf(compartir) }
    // A non-null value shows the matching confirmation dialog at the bottom of this function.
    // Clearing it back to null dismisses the dialog.
    var deletingNode by remember { mutableStateOf<NodoOrganizacion?>(null) }
    var revokingCollaborator by remember { mutableStateOf<ColaboradorOrganizacion?>(null) }
    val contexto = state.contexto
    // Most edit buttons check ocupado and state.pendiente separately. The retry button checks only
    // ocupado, so it stays usable while a save is pending.
    val ocupado = state.cargando || state.guardando

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LogoEnfoque(onExit)
        // weight(1f) gives the scrolling column the height left under the logo, which gives
        // verticalScroll a bounded height. imePadding on the outer column lifts the content above
        // the keyboard.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    modifier = Modifier.testTag("organization1039-back"),
                    onClick = onExit,
                ) { Text("Volver") }
                // The share action only appears once a context is loaded, matching the non-null
                // check that guards the dialog further down.
                if (contexto != null) {
                    TextButton(
                        modifier = Modifier.testTag("organization1039-share"),
                        onClick = { sharing = true },
                    ) { Text("Compartir") }
                }
            }
            Text(
                text = contexto?.nombre ?: "Mi organización",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            // Unlike the other actions, switching organization is not blocked by state.cargando,
            // only by a running or pending save.
            OrangeActionButton(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("organization-switch"),
                enabled = !state.guardando && !state.pendiente,
                text = "Cambiar organización",
                onClick = onChooseOrganization,
            )
            contexto?.let { organizacion ->
                Text(
                    modifier = Modifier.testTag("organization1039-role"),
                    text = when (organizacion.rol) {
                        OrganizationRole.OWNER -> "Propietario"
                        OrganizationRole.GESTOR -> "Gestor"
                        OrganizationRole.OBSERVADOR -> "Observador · acceso de consulta"
                    },
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            if (state.cargando) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text("Consultando tu organización…")
            }
            if (state.guardando) Text("Guardando cambios…")
            state.error?.let { error ->
                Text(
                    modifier = Modifier.testTag("organization1039-error"),
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            state.aviso?.let { aviso ->
                Text(
                    modifier = Modifier.testTag("organization1039-notice"),
                    text = aviso,
                )
            }
            // The retry button only appears while a save is pending and is greyed out while
            // loading or saving.
            if (state.pendiente) {
                Button(
                    modifier = Modifier.testTag("organization1039-retry-save"),
                    enabled = !ocupado,
                    onClick = onRetrySave,
                ) { Text("Reintentar guardado") }
            }
            // When a save is pending, the error is paired with the retry button instead of this
            // refresh button.
            if (state.error != null && !state.pendiente) {
                OutlinedButton(
                    modifier = Modifier.testTag("organization1039-refresh"),
                    enabled = !ocupado,
                    onClick = onRefresh,
                ) { Text("Actualizar") }
            }
            if (contexto != null) {
                logo()
                // ContextoEditor's save goes directly to onSaveContext and nothing here clears
                // editingContext. The editor therefore stays open until cancel is pressed or the
                // role stops being OWNER.
                if (editingContext && contexto.rol == OrganizationRole.OWNER) {
                    ContextoEditor(
                        context = contexto,
                        busy = ocupado || state.pendiente,
                        save = onSaveContext,
                        cancel = { editingContext = false },
                    )
                } else {
                    OutlinedCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("organization1039-context"),
                    ) {
                        Column(
                            modifier = Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text(
                                "Actividad y objetivo general",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            // A blank activity text shows "Por completar" instead of an empty
                            // line.
                            Text(contexto.actividadObjetivo.ifBlank { "Por completar" })
                            Text(
                                "Países donde opera",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            // An empty country list joins to an empty string, which also falls
                            // back to "Por completar". For example, ["Chile", "Perú"] shows "Chile
                            // · Perú".
                            Text(contexto.paises.joinToString(" · ").ifBlank { "Por completar" })
                            if (contexto.rol == OrganizationRole.OWNER) {
                                OutlinedButton(
                                    modifier = Modifier.testTag("organization1039-edit-context"),
                                    enabled = !ocupado && !state.pendiente,
                                    onClick = { editingContext = true },
                                ) {
                                    Text("Editar")
                                }
                            }
                        }
                    }
                }

                Text(
                    "Estructura de la organización",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Text("Ubicaciones, unidades de negocio, áreas y equipos.")
                // accesoOrganizacion with the "estructura" key gates three things with the same
                // check: this create button, the node editor, and each node's edit and delete
                // buttons.
                if (accesoOrganizacion(contexto.rol, "estructura")) {
                    OrangeActionButton(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("organization1039-create-node"),
                        text = "Agregar nodo",
                        enabled = !ocupado && !state.pendiente,
                        onClick = {
                            selectedNodeId = null
                            editingNode = true
                        },
                    )
                }

                // Both the node editor and the node list need a loaded structure. With a context
                // but no structure, only the headings, the create button and the bottom refresh
                // button show.
                state.estructura?.let { estructura ->
                    if (editingNode && accesoOrganizacion(contexto.rol, "estructura")) {
                        // The selected node is looked up by id on each recomposition, so a
                        // reloaded structure feeds fresh data into the editor. If the id is no
                        // longer in the list, selected becomes null while selectedNodeId is still
                        // passed to onSaveNode.
                        val selected = estructura.nodos.firstOrNull { it.id == selectedNodeId }
                        NodoEditor(
                            nodo = selected,
                            nodes = estructura.nodos,
                            countries = contexto.paises,
                            working = ocupado || state.pendiente,
                            save = { tipo, nombre, parentId, ubicacionAccion, ubicacion ->
                                onSaveNode(selectedNodeId, tipo, nombre, parentId, ubicacionAccion, ubicacion)
                            },
                            cancel = { editingNode = false },
                        )
                    }
                    // The empty-list message shows alongside the editor when the editor is open,
                    // since both checks are independent.
                    if (estructura.nodos.isEmpty()) Text("Todavía no hay nodos.")
                    estructura.nodos.forEach { nodo ->
                        OutlinedCard(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("organization1039-node-${nodo.id}"),
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text(
                                    nodo.nombre,
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(tipoNodo(nodo.tipo))
                                // The parent's name is resolved from the same list. If no node has
                                // that id, the line reads "Dentro de: " with nothing after it.
                                nodo.parentId?.let { parentId ->
                                    val parent = estructura.nodos.firstOrNull { it.id == parentId }
                                    Text("Dentro de: ${parent?.nombre.orEmpty()}")
                                }
                                // Location renders as "ciudad · region · pais". When
                                // ubicacionHeredada is true, " (del nodo superior)" is appended,
                                // marking a location taken from the parent node.
                                nodo.ubicacion?.let { ubicacion ->
                                    val heredado = if (nodo.ubicacionHeredada) {
                                        " (del nodo superior)"
                                    } else {
                                        ""
                                    }
                                    Text(
                                        "${ubicacion.ciudad} · ${ubicacion.region} · ${ubicacion.pais}$heredado",
                                    )
                                }
                                if (nodo.enUso) {
                                    Text(
                                        text = "En uso",
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                                }
                                if (accesoOrganizacion(contexto.rol, "estructura")) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // Choosing a node sets the selection and opens the editor.
                                        // If the editor is already open on another node, it
                                        // switches to this one.
                                        OutlinedButton(
                                            modifier = Modifier.testTag("organization1039-node-edit-${nodo.id}"),
                                            enabled = !ocupado && !state.pendiente,
                                            onClick = {
                                                selectedNodeId = nodo.id
                                                editingNode = true
                                            },
                                        ) { Text("Editar") }
                                        // Delete only stages the node. onDeleteNode runs only from
                                        // the confirm button of the dialog below.
                                        TextButton(
                                            modifier = Modifier.testTag("organization1039-node-delete-${nodo.id}"),
                                            enabled = !ocupado && !state.pendiente,
                                            onClick = { deletingNode = nodo },
                                        ) { Text("Eliminar") }
                                    }
                                }
                            }
                        }
                    }
                }

                // This bottom refresh button is always present with a loaded context, independent
                // of any error, and is disabled while busy or while a save is pending.
                TextButton(enabled = !ocupado && !state.pendiente, onClick = onRefresh) { Text("Actualizar") }
            }

            Spacer(modifier = Modifier.height(20.dp))
        }
    }

    // The dialog is placed outside the scrolling column so it overlays the whole screen. Its
    // revoke action only stages the collaborator for the confirmation dialog, and does not call
    // onRevoke directly.
    if (sharing && contexto != null) {
        ColaboradoresDialog(
            state = state,
            close = { sharing = false },
            invite = onInvite,
            invitation = onInvitation,
            revoke = { collaborator -> revokingCollaborator = collaborator },
        )
    }

    // The confirm button clears deletingNode before calling onDeleteNode, so the dialog closes
    // right away. The captured nodo still supplies the id after the state is cleared.
    deletingNode?.let { nodo ->
        AlertDialog(
            onDismissRequest = { deletingNode = null },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("organization1039-node-delete-confirm"),
                    onClick = {
                        deletingNode = null
                        onDeleteNode(nodo.id)
                    },
                ) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { deletingNode = null }) { Text("Cancelar") }
            },
            title = { Text("Eliminar nodo") },
            text = {
                Text(
                    "¿Eliminar ${nodo.nombre}? Los nodos con elementos vinculados o " +
                        "nodos subordinados deben reorganizarse primero.",
                )
            },
        )
    }

    // Revocation follows the same stage-then-confirm order as deletion. The message names the
    // collaborator by nombre, falling back to email when the name is blank.
    revokingCollaborator?.let { collaborator ->
        AlertDialog(
            onDismissRequest = { revokingCollaborator = null },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("organization1039-revoke-confirm"),
                    onClick = {
                        revokingCollaborator = null
                        onRevoke(collaborator.id)
                    },
                ) { Text("Revocar") }
            },
            dismissButton = {
                TextButton(onClick = { revokingCollaborator = null }) { Text("Cancelar") }
            },
            title = { Text("Revocar acceso") },
            text = {
                Text(
                    "${collaborator.nombre.ifBlank { collaborator.email }} " +
                        "dejará de tener acceso a esta organización.",
                )
            },
        )
    }
}
