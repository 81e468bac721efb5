/*
 * Renders a Compose dialog that lists an organization's owner and collaborators and lets the owner
 * invite people and manage pending invitations. Everything shown comes from the OrganizacionState
 * snapshot passed in. Every user action leaves through a callback: invite gets email and role,
 * invitation gets an invitation id and an action word, revoke gets a collaborator, and close
 * dismisses the dialog. The only local state is the email and role being typed, and every action
 * control is disabled while the state reports work in progress.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationInvitationStatus
import ai.nordaza.domain.OrganizationRole
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun ColaboradoresDialog(
    state: OrganizacionState,
    close: () -> Unit,
    invite: (String, String) -> Unit,
    invitation: (String, String) -> Unit,
    revoke: (ColaboradorOrganizacion) -> Unit
) {
    // Held with remember, so the typed email survives recomposition. It lives only while the
    // dialog stays in composition, so closing and reopening starts empty.
    var email by remember { mutableStateOf("") }
    // Starts as OBSERVADOR and is only ever switched to OBSERVADOR or GESTOR by the two chips
    // below. The raw string is what goes to invite.
    var role by remember { mutableStateOf("OBSERVADOR") }
    val context = LocalContext.current
    // Any one of the three flags being true disables the email field, the chips, the send button
    // and the invitation actions. Cerrar and the share button stay active.
    val busy = state.cargando || state.guardando || state.pendiente
    // True only when contexto exists and its rol is OWNER. While contexto is null the user is
    // treated as a non-owner, so the invite form and the invitation list stay hidden.
    val owner = state.contexto?.rol == OrganizationRole.OWNER
    AlertDialog(
        onDismissRequest = close,
        modifier = Modifier.testTag("organization1039-collaborators"),
        title = { Text("Colaboradores") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 540.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The intro text depends only on owner. It tells the owner they keep control, and
                // tells anyone else that they can only consult names and roles.
                Text(
                    if (owner) {
                        "Invita a una persona a colaborar. Tú conservas la propiedad y el control de los accesos."
                    } else {
                        "Equipo de la organización. Tu acceso permite consultar los nombres y roles."
                    }
                )
                // Error and aviso are independent, so both lines can appear at once. The error is
                // drawn in the theme's error color.
                state.error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                state.aviso?.let { Text(it) }
                if (owner) {
                    // Input is capped at 254 characters. Pasting 300 characters keeps the first
                    // 254, and nothing else is validated here.
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it.take(254) },
                        label = { Text("Correo de la persona") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("organization1039-invite-email"),
                        enabled = !busy,
                        singleLine = true
                    )
                    FilterChip(
                        selected = role == "OBSERVADOR",
                        onClick = { role = "OBSERVADOR" },
                        label = { Text("Observador") },
                        enabled = !busy
                    )
                    FilterChip(
                        selected = role == "GESTOR",
                        onClick = { role = "GESTOR" },
                        label = { Text("Gestor") },
                        enabled = !busy
                    )
                    Text(
                        text = "El gestor puede trabajar con puestos, nodos, vacantes y procesos; no puede modificar el contexto, el logo ni otros accesos.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Sending needs a non-blank email and no busy flag. The email is passed
                    // exactly as typed, so surrounding spaces reach invite unchanged.
                    OrangeActionButton(
                        text = "Enviar invitación",
                        onClick = { invite(email, role) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("organization1039-invite"),
                        enabled = !busy && email.isNotBlank()
                    )
                }
                // The share button appears whenever urlInvitacion is set, without checking owner.
                // If contexto is null, the organization name in the message is empty.
                state.urlInvitacion?.let {
                    TextButton(
                        modifier = Modifier.testTag("organization1039-share-link"),
                        onClick = {
                            val mensaje = "Te invito a colaborar en mi organización ${state.contexto?.nombre.orEmpty()}. Revisa y acepta tu acceso: $it"
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).apply {
                                        // A plain-text ACTION_SEND wrapped in a chooser lets the
                                        // user pick any app that accepts shared text.
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, mensaje)
                                    },
                                    "Compartir invitación"
                                )
                            )
                        }
                    ) { Text("Compartir enlace de invitación") }
                }
                // The whole team section, divider included, is skipped while colaboradores is
                // still null.
                state.colaboradores?.let { listaOrganizacion ->
                    HorizontalDivider()
                    Text("Propietario", style = MaterialTheme.typography.titleMedium)
                    // The owner's name is shown, or the email when the name is blank. If both are
                    // blank, the line is empty.
                    Text(
                        listaOrganizacion.propietarioNombre.ifBlank { listaOrganizacion.propietarioEmail }
                    )
                    if (listaOrganizacion.propietarioEmail.isNotBlank()) {
                        Text(listaOrganizacion.propietarioEmail)
                    }
                    Text("Colaboradores", style = MaterialTheme.typography.titleMedium)
                    // The empty-state message and the forEach below are mutually exclusive in
                    // effect, so an empty list shows only this message.
                    if (listaOrganizacion.colaboradores.isEmpty()) {
                        Text("Aún no hay colaboradores.")
                    }
                    // Each card's content comes from ColaboradorRowContent, which receives owner,
                    // revoke and busy. Revoking a collaborator is therefore wired there, not in
                    // this function.
                    listaOrganizacion.colaboradores.forEach { colaborador ->
                        OutlinedCard(Modifier.fillMaxWidth(), content = ColaboradorRowContent(colaborador, owner, revoke, busy))
                    }
                    if (owner) {
                        Text("Invitaciones", style = MaterialTheme.typography.titleMedium)
                    }
                    // Invitation cards are built only for owners. The heading above is shown for
                    // owners even when the invitation list is empty.
                    if (owner) listaOrganizacion.invitaciones.forEach { givenRow ->
                        OutlinedCard(Modifier.fillMaxWidth()) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    "Invitación: ${givenRow.email}",
                                    style = MaterialTheme.typography.titleSmall
                                )
                                Text(
                                    "Rol: ${
                                        givenRow.rol.nombre()
                                    } • ${
                                        givenRow.estado.nombreEstadoInvitacion()
                                    }"
                                )
                                // Only the first 16 characters of expira are displayed. A shorter
                                // string is shown whole.
                                Text("Vence: ${givenRow.expira.take(16)}")
                                when (givenRow.estado) {
                                    // estado is compared as a string against the enum names. Only
                                    // pending and expired invitations get Renovar and Cancelar,
                                    // and any other status shows no buttons.
                                    OrganizationInvitationStatus.PENDING.name, OrganizationInvitationStatus.EXPIRED.name -> Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        // The invitation id is sent with the action "reenviar" or "revocar".
                                        TextButton(
                                            onClick = { invitation(givenRow.id, "reenviar") },
                                            enabled = !busy,
                                            modifier = Modifier.testTag("organization1039-invitation-resend-${givenRow.id}")
                                        ) { Text("Renovar") }
                                        TextButton(
                                            onClick = { invitation(givenRow.id, "revocar") },
                                            enabled = !busy,
                                            modifier = Modifier.testTag("organization1039-invitation-revoke-${givenRow.id}")
                                        ) { Text("Cancelar") }
                                    }
                                    else -> {}
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = close, modifier = Modifier.testTag("organization1039-collaborators-close")) { Text("Cerrar") } }
    )
}

// Any role other than GESTOR shows as Observador, as in ColaboradorRowContent.
private fun String.nombre(): String = if (this == "GESTOR") "Gestor" else "Observador"

/**
 * Only the pending and expired statuses get Spanish labels. Any other status string, including an
 * unrecognized one, is displayed unchanged.
 */
private fun String.nombreEstadoInvitacion(): String = when (this) {
    OrganizationInvitationStatus.PENDING.name -> "Pendiente"
    OrganizationInvitationStatus.EXPIRED.name -> "Vencida"
    else -> this
}
