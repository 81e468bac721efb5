/*
 * Builds the account name and e-mail from an ID token's payload, and shows them in a Compose
 * dialog along with the profile photo selector and the Google and Facebook linking state. The
 * dialog keeps no state of its own. It reads PerfilCuentaVisible, CuentasVinculadasEstado and
 * FotoPerfilEstado and sends every action back through its callbacks, so the caller must update
 * those states for the screen to change.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import java.util.Base64

import org.json.JSONObject

// Reads name and e-mail from the ID token's payload; any failure yields an empty profile.
fun perfilCuentaVisible(idToken: String?): PerfilCuentaVisible = runCatching {
    // The second dot-separated segment is taken as the payload. A null token or one with no dot
    // throws here, and runCatching turns that into the empty profile.
    val payload = requireNotNull(idToken).split('.')[1]
    // Java's URL decoder accepts unpadded input, so token segments without trailing '=' decode.
    // Invalid characters throw and also end in the empty profile.
    val decoded = String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)
    // A payload that is not a JSON object throws as well and is caught the same way.
    val claims = JSONObject(decoded)
    // The name falls back to preferred_username only when name is missing or blank.
    PerfilCuentaVisible(
        nombre = claims.visibleClaim("name") ?: claims.visibleClaim("preferred_username"),
        correo = claims.visibleClaim("email"),
    )
}.getOrElse { PerfilCuentaVisible() }

/**
 * A missing key gives an empty string, so missing, empty or whitespace-only claims become null.
 * Kept values are trimmed and then cut to 300 characters, so a 500-character name shows its first
 * 300.
 */
private fun JSONObject.visibleClaim(nombre: String): String? =
    optString(nombre).trim().takeIf { it.isNotBlank() }?.take(300)


/**
 * Both dismissing the dialog and pressing Cerrar call onClose. The photo callbacks default to
 * no-ops, so callers can leave them out.
 */
@Composable
fun PerfilCuentaDialog(
    perfil: PerfilCuentaVisible,
    cuentas: CuentasVinculadasEstado,
    onClose: () -> Unit,
    onVincular: (String) -> Unit,
    onActualizar: () -> Unit,
    foto: FotoPerfilEstado = FotoPerfilEstado(),
    onSeleccionarFoto: (String) -> Unit = {},
    onSubirFoto: () -> Unit = {},
    onQuitarFoto: () -> Unit = {},
    onEliminarFoto: (String) -> Unit = {},
    onActualizarFoto: () -> Unit = {},
) {
    AlertDialog(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("perfil-cuenta"),
        title = { Text("Perfil") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            ) {
                FotoPerfilSelector(foto, onSeleccionarFoto, onSubirFoto, onQuitarFoto, onEliminarFoto, onActualizarFoto)
                // Name and e-mail each appear only when non-null.
                perfil.nombre?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                perfil.correo?.let { Text(it, modifier = Modifier.testTag("perfil-cuenta-correo")) }
                Text("Cuentas vinculadas", style = MaterialTheme.typography.titleSmall)
                Text("Vincula Google o Facebook para entrar a este mismo perfil de Nordaza.")
                if (cuentas.cargando) {
                    Text("Consultando tus cuentas…", modifier = Modifier.testTag("cuentas-cargando"))
                }
                // Each provider state acts as three cases: true shows the linked row, false offers
                // the link button, and null shows a disabled "no disponible" button.
                listOf(
                    Triple("google", "Google", cuentas.google),
                    Triple("facebook", "Facebook", cuentas.facebook),
                ).forEach { (nombre, etiqueta, vinculado) ->
                    if (vinculado == true) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            ProveedorLogo(nombre)
                            Text(
                                "✓ $etiqueta vinculado",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier.testTag("cuenta-$nombre-vinculada"),
                            )
                        }
                    } else {
                        // While a link is in progress, both buttons are disabled, not just the one
                        // being linked.
                        OutlinedButton(
                            onClick = { onVincular(nombre) },
                            enabled = vinculado == false && cuentas.puedeVincular && !cuentas.cargando && cuentas.vinculando == null,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("vincular-$nombre"),
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                ProveedorLogo(nombre)
                                Text(
                                    when {
                                        // Only the provider matching vinculando shows progress.
                                        // For example, vinculando = "google" gives "Vinculando
                                        // Google…" next to a disabled "Vincular Facebook".
                                        vinculado == false && cuentas.vinculando == nombre -> "Vinculando $etiqueta…"
                                        vinculado == false -> "Vincular $etiqueta"
                                        else -> "$etiqueta no disponible"
                                    },
                                )
                            }
                        }
                    }
                }
                // The sign-in-again hint depends on google alone: loading must be finished, the
                // google state known, and linking not permitted.
                if (!cuentas.cargando && cuentas.google != null && !cuentas.puedeVincular) {
                    Text("Para vincular tus cuentas, cierra sesión e ingresa nuevamente a Nordaza.")
                }
                // Message and error are independent, so both can appear at once.
                cuentas.mensaje?.let { Text(it, modifier = Modifier.testTag("cuentas-mensaje")) }
                cuentas.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("cuentas-error"))
                }
            }
        },
        confirmButton = {
            TextButton(onActualizar, enabled = !cuentas.cargando && cuentas.vinculando == null, modifier = Modifier.testTag("perfil-cuentas-actualizar")) {
                // The button above is disabled while loading or while linking, using the same
                // conditions that block the link buttons.
                Text("Actualizar")
            }
        },
        dismissButton = { TextButton(onClose) { Text("Cerrar") } },
    )
}
