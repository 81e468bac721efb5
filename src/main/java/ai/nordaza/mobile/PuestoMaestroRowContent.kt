/*
 * Renders one entry of a position list into the caller's Column: a header row with the name, a
 * status subtitle and a rotated caret, then, only when desplegada is true, an optional organize
 * button, one label/value block per field and an action row. The tri-state descripcionLista and
 * canManage together decide which actions appear and what the edit button says. The composable
 * holds no state of its own; each callback is handed straight to a button, so expansion and data
 * come from the caller.
 */
package ai.nordaza.mobile

import ai.nordaza.application.PuestoMaestroField
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Contenido visual de una entrada del repositorio de puestos: cabecera con
 * nombre y estado y, si está desplegada, los pares etiqueta/valor y las
 * acciones de organizar, editar y contratar.
 */
@Composable
internal fun ColumnScope.PuestoMaestroRowContent(
    descripcionLista: Boolean?,
    nombre: String,
    estadoJerarquia: EstadoJerarquia?,
    desplegada: Boolean,
    pares: List<PuestoMaestroField>,
    canManage: Boolean,
    onOrganizar: (() -> Unit)?,
    onEdit: () -> Unit,
    onCreateVacancy: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Columna principal: nombre + estado secundario.
        Column(
            // weight(1f): el texto crece pero el caret conserva su tamaño natural.
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // No maxLines is set, so long names wrap instead of being cut.
            Text(
                text = nombre,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // Subtítulo de estado: la etiqueta de jerarquía, o la derivada de descripcionLista.
            val statusTexto = estadoJerarquia?.etiqueta ?: etiquetaEstadoPuesto(descripcionLista)
            // A non-null estadoJerarquia label wins even when descripcionLista is set; otherwise
            // the nullable flag goes to etiquetaEstadoPuesto unchanged, null included.
            Text(
                text = statusTexto,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Caret del disclosure.
        Icon(
            painter = painterResource(R.drawable.ic_metro_back),
            contentDescription = null,
            modifier = Modifier.size(24.dp).rotate(-90f),
            tint = Color.Unspecified,
        )
    }

    // Returning early works because this is a ColumnScope extension whose children go straight
    // into the caller's Column, so a collapsed entry shows only the header row.
    if (!desplegada) return
    // Both permission and a non-null callback are required; the null check smart-casts onOrganizar
    // so it can be passed as onClick.
    if (canManage && onOrganizar != null) {
        TextButton(
            onClick = onOrganizar,
            modifier = Modifier.testTag("master-position-organizar"),
        ) {
            Text(
                "Organizar puestos",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }

    // Filas de pares etiqueta:valor.
    pares.forEach { field ->
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null etiqueta drops the label line and leaves only the value; an empty pares list
            // adds no blocks at all.
            val label = field.etiqueta
            if (label != null) Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                field.valor,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }

    // Acciones: anchos parejos y altura común.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // For example, canManage true with descripcionLista null or false gives "Completar", while
        // descripcionLista true, or any value with canManage false, gives "Abrir".
        val editLabel = if (descripcionLista == true || !canManage) "Abrir" else "Completar"
        // Each button takes weight(1f), so with Contratar present the width splits in half and
        // without it the edit button fills the row. The row's IntrinsicSize.Min height plus
        // fillMaxHeight make both buttons as tall as the taller one.
        ActionButton(
            editLabel,
            onEdit,
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .testTag("edit-master-position"),
        )
        // Contratar solo para quien gestiona y cuando la descripción está lista.
        if (canManage && descripcionLista == true) {
            // Uses the theme's secondary colors rather than the default button colors, so it
            // differs visually from the edit action beside it.
            Button(
                onClick = onCreateVacancy,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .testTag("master-position-create-vacancy"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary,
                    contentColor = MaterialTheme.colorScheme.onSecondary,
                ),
            ) {
                Text("Contratar", style = MaterialTheme.typography.bodyLarge)
            }
        }
    }

}
