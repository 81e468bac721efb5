package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Draws the fields and action buttons of one main function of a job description form.
@Composable
fun FuncionPrincipalCampos(
    presentacion: FuncionPrincipalPresentacion,
    herramientas: String,
    acciones: DescripcionPuestoAcciones
) {
    // Every test tag and action callback is keyed by `orden`, so two functions on screen with the
    // same `orden` would collide.
    val funcion = presentacion.funcion
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("funcion-principal-${funcion.orden}"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "Función ${funcion.orden}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        // The clarifying hint appears only for the function with `orden` 1.
        if (funcion.orden == 1) {
            Text(
                text = "Función principal, más repetitiva o más relevante del puesto",
                modifier = Modifier.testTag("funcion-principal-aclaracion-${funcion.orden}"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        CampoDelFormulario(
            rotulo = "Descripción de la función",
            valor = funcion.descripcion,
            etiqueta = "funcion-principal-descripcion-${funcion.orden}"
        ) { acciones.funcionTexto(funcion.orden, it) }
        // The tools text comes from the separate `herramientas` argument rather than from
        // `funcion`. Its tag says "contextos" and its edits go to `funcionContextos`.
        CampoDelFormulario(
            rotulo = "Herramientas, software o método con los que se realiza esta función",
            valor = herramientas,
            etiqueta = "funcion-principal-contextos-${funcion.orden}"
        ) { acciones.funcionContextos(funcion.orden, it) }
        NivelRequeridoSelector(
            etiqueta = "funcion-principal-nivel-${funcion.orden}",
            elegido = funcion.nivelRequerido
        ) { acciones.funcionNivel(funcion.orden, it) }
        // Both buttons share one row, with remove at the start and add at the end. When only add
        // is offered, the End row below keeps it at the same right-hand spot.
        if (presentacion.ofreceQuitar && presentacion.ofreceAgregar) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                QuitarFuncionButton(funcion.orden, acciones)
                AgregarFuncionButton(acciones)
            }
        } else if (presentacion.ofreceQuitar) {
            QuitarFuncionButton(funcion.orden, acciones)
        } else if (presentacion.ofreceAgregar) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                AgregarFuncionButton(acciones)
            }
        }
        // The divider closes every function block, including the last.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
