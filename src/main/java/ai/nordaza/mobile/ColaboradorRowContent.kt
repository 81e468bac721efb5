/*
 * Builds a Compose content lambda for one collaborator row, showing a bold name, the email, a role
 * and state line, and, for owners of active entries, a revoke button that hands the row to the
 * supplied callback.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

// Card content for one collaborator: name, email, role and state, plus a revoke action for the owner.
internal fun ColaboradorRowContent(
    row: ColaboradorOrganizacion,
    owner: Boolean,
    revoke: (ColaboradorOrganizacion) -> Unit,
    busy: Boolean,
): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = row.nombre.ifBlank { row.email },
            fontWeight = FontWeight.Bold,
        )
        if (row.email.isNotBlank()) {
            Text(text = row.email)
        }
        // Any role other than exactly "GESTOR", including empty or unknown values, is shown as
        // "Observador".
        val rolLabel = if (row.rol == "GESTOR") "Gestor" else "Observador"
        // Example: rol "GESTOR" and estado "ACTIVO" render "Gestor · activo"; Locale.ROOT keeps
        // the lowercasing the same on every device locale.
        Text(text = "$rolLabel · ${row.estado.lowercase(Locale.ROOT)}")
        if (owner && row.estado == "ACTIVO") {
            // The click lambda is remembered per revoke and row pair, and the test tag embeds the
            // row id so each row's button can be found on its own.
            TextButton(
                onClick = remember(revoke, row) {
                    { revoke(row) }
                },
                enabled = !busy,
                modifier = Modifier.testTag("organization1039-revoke-${row.id}"),
            ) {
                Text("Revocar acceso")
            }
        }
    }
}
