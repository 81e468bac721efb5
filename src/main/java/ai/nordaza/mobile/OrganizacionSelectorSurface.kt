/*
 * Renders a modal dialog for picking or creating an organization. It draws everything from one
 * OrganizacionSelectorState snapshot and reports every user action through the callbacks, without
 * changing state itself. The formulario flag switches the body between a creation form and the
 * list of the user's organizations. The flags ocupada, pendiente, encontrada, puedeReintentarAlta
 * and inventarioCargado decide which buttons appear and whether they are enabled. Notice, error
 * and retry rows are drawn below whichever view is active, and test tags let UI tests find each
 * control.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.Organization
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The text field is controlled by state.nombre, so the caller must write the value passed to
 * onNombre back into the state, or typing has no visible effect.
 */
@Composable
fun OrganizacionSelectorSurface(
    state: OrganizacionSelectorState,
    onNombre: (String) -> Unit,
    onCrearNueva: () -> Unit,
    onCrear: () -> Unit,
    onReintentar: () -> Unit,
    onSeleccionar: (Organization) -> Unit,
    onCancelarCreacion: () -> Unit,
    onCerrar: () -> Unit,
) {
    // Tapping outside, the back gesture and the Cerrar button all call onCerrar, so closing is not
    // blocked while ocupada is true.
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            TextButton(
                onClick = onCerrar,
                modifier = Modifier.testTag("organization-selector-close"),
            ) {
                Text("Cerrar")
            }
        },
        title = {
            Text(if (state.formulario) "Crear organización" else "Mis organizaciones")
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 500.dp)
                    .verticalScroll(rememberScrollState())
                    .testTag("organization-selector-dialog"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
            // The spinner appears above either view. The creando flag only chooses its caption, so
            // creando matters only while ocupada is set.
            if (state.ocupada) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                Text(if (state.creando) "Creando organización…" else "Consultando organizaciones…")
            }
            if (state.formulario) {
                // The field locks while busy or while a creation is pending, so the name cannot
                // change between an unconfirmed creation and its retry.
                OutlinedTextField(
                    value = state.nombre,
                    onValueChange = onNombre,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("organization-create-name"),
                    enabled = !state.ocupada && state.pendiente == null,
                    label = { Text("Nombre de la organización") },
                    singleLine = true,
                )
                Text(
                    "Después completaremos su actividad y los países donde opera.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // When encontrada is set, the user can select that organization directly instead
                // of creating one. This button stays enabled with a pending creation, unlike the
                // text field.
                state.encontrada?.let { organization ->
                    Button(
                        onClick = { onSeleccionar(organization) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("organization-select-found"),
                        enabled = !state.ocupada,
                    ) {
                        Text("Usar ${organization.name}")
                    }
                }
                // The create button is hidden while a creation is pending unless
                // puedeReintentarAlta allows resending. It is enabled only once the inventory is
                // loaded and the name is not blank, so a name of "  " keeps it disabled.
                if (state.pendiente == null || state.puedeReintentarAlta) {
                    Button(
                        onClick = onCrear,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("organization-create-confirm"),
                        enabled = !state.ocupada && state.inventarioCargado && state.nombre.isNotBlank(),
                    ) {
                        Text(
                            when {
                                // Labels are checked in order, so when encontrada and
                                // puedeReintentarAlta are both set the button reads "Crear otra
                                // con ese nombre", not the retry label.
                                state.encontrada != null -> "Crear otra con ese nombre"
                                state.puedeReintentarAlta -> "Reintentar creación"
                                else -> "Crear organización"
                            },
                        )
                    }
                }
                // Returning to the list depends on the caller clearing formulario in response to
                // onCancelarCreacion.
                TextButton(
                    onClick = onCancelarCreacion,
                    modifier = Modifier.testTag("organization-create-back"),
                    enabled = !state.ocupada,
                ) {
                    Text("Volver a mis organizaciones")
                }
            } else {
                // The empty message waits for inventarioCargado, so an empty list during the first
                // load shows no message.
                if (state.inventarioCargado && state.organizaciones.isEmpty()) {
                    Text("Aún no tienes organizaciones.")
                }
                // Each row's test tag embeds the organization id value, so tags are distinct only
                // when ids are.
                state.organizaciones.forEach { option ->
                    OutlinedButton(
                        onClick = { onSeleccionar(option.organizacion) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("organization-select-${option.organizacion.id.value}"),
                        enabled = !state.ocupada,
                    ) {
                        Text(
                            buildString {
                                append(option.organizacion.name)
                                append(" — ")
                                append(
                                    when (option.rol) {
                                        WorkspaceRole.Propietario -> "Propietario"
                                        WorkspaceRole.Miembro -> "Miembro"
                                        // A null rol is shown as access still to be confirmed, not
                                        // as an error.
                                        null -> "Acceso por confirmar"
                                    },
                                )
                                // The default organization is marked by comparing its id value
                                // with state.actualId.
                                if (option.organizacion.id.value == state.actualId) {
                                    append(" (predeterminada)")
                                }
                            },
                        )
                    }
                }
                // With a pending creation the "create another" button is replaced by an
                // explanation that points the user to the retry check below.
                if (state.pendiente == null) {
                    Button(
                        onClick = onCrearNueva,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("organization-create-another"),
                        enabled = !state.ocupada && state.inventarioCargado,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.secondary,
                            contentColor = MaterialTheme.colorScheme.onSecondary,
                        ),
                    ) {
                        Text("Crear otra organización")
                    }
                } else {
                    Text("Tienes una creación pendiente de comprobar. Reintenta para consultar si ya quedó guardada.")
                }
            }
            // The notice and the error are shown after either view, and the error uses the theme's
            // error color.
            state.aviso?.let {
                Text(
                    text = it,
                    modifier = Modifier.testTag("organization-selector-notice"),
                )
            }
            state.error?.let {
                Text(
                    text = it,
                    modifier = Modifier.testTag("organization-selector-error"),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The retry check appears on any error. It also appears when a creation is pending, no
            // organization was found and resending is not allowed, which is exactly the case where
            // the create button is hidden. Both cases call onReintentar.
            if (state.error != null || (state.pendiente != null && state.encontrada == null && !state.puedeReintentarAlta)) {
                OutlinedButton(
                    onClick = onReintentar,
                    modifier = Modifier.testTag("organization-selector-retry"),
                    enabled = !state.ocupada,
                ) {
                    Text("Reintentar comprobación")
                }
            }
            }
        },
    )
}
