package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

// Main-functions section of the job description form: title, limits line, the list of functions,
// the add button, the missing-level warning and the navigation buttons.
@Composable
fun FuncionesPrincipalesSection(
    presentacion: FuncionesPrincipalesPresentacion,
    ofreceContinuar: Boolean,
    nivelFaltanteSenalado: Boolean,
    herramientas: (FuncionPrincipalFormulario) -> String,
    acciones: DescripcionPuestoAcciones
) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag("descripcion-puesto-funciones-seccion"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "Funciones principales",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = DescripcionPuestoCopy.limites(),
            modifier = Modifier.testTag("descripcion-puesto-funciones-limites"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Each function gets its own field group. herramientas is called once per function on
        // every recomposition with that function's inner funcion value, and the resulting text
        // goes to that group.
        presentacion.funciones.forEach { funcion ->
            FuncionPrincipalCampos(funcion, herramientas(funcion.funcion), acciones)
        }
        // This section shows its add button only when the presentation flag allows it; otherwise
        // it offers no add control of its own.
        if (presentacion.ofreceAgregarSinFunciones) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                AgregarFuncionButton(acciones)
            }
        }
        // The warning appears only when the caller flags a missing level; this section does not
        // check the functions' levels itself.
        if (nivelFaltanteSenalado) {
            Text(
                text = "Selecciona el nivel obligatorio de cada función para continuar.",
                modifier = Modifier.testTag("descripcion-puesto-funciones-nivel-faltante"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Going back is always offered, whatever ofreceContinuar or the warning say.
        Button(
            onClick = acciones.volverAlObjetivo,
            modifier = Modifier.testTag("volver-al-objetivo-general"),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondary,
                contentColor = MaterialTheme.colorScheme.onSecondary
            )
        ) { Text("Volver al objetivo general") }
        // Continuing is offered only when the caller allows it, so from here the section can only
        // be left forward through this button.
        if (ofreceContinuar) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                Button(
                    onClick = acciones.continuarASociodemografia,
                    modifier = Modifier.testTag("continuar-a-caracteristicas-sociodemograficas"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(R.color.metro_biscay_500),
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) { Text("Continuar a características sociodemográficas") }
            }
        }
    }
}
