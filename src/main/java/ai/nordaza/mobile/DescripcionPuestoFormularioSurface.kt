package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Lays out the job description form: shows the section for the current step,
// then the rejection and notice messages and, on the last step, the save button.
@Composable
fun DescripcionPuestoFormularioSurface(
    estado: DescripcionPuestoFormularioState,
    acciones: DescripcionPuestoAcciones
) {
    // UI tests find these nodes by their testTag strings, so renaming a tag breaks those lookups.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("descripcion-puesto-form"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Descripción del Puesto", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        when (estado.seccion) {
            DescripcionPuestoSeccion.IDENTIFICACION -> {
                IdentificacionPuestoSection(estado.nombrePuesto, acciones)
            }

            DescripcionPuestoSeccion.OBJETIVO_GENERAL -> {
                // The accountability selector counts as open only when the open selector is
                // RESPONSABILIDAD; any other open selector leaves it closed.
                ObjetivoGeneralSection(
                    estado.objetivoFormulario,
                    estado.borrador.accountability,
                    estado.selectorAbierto == DescripcionPuestoSelectorUnico.RESPONSABILIDAD,
                    estado.nivelObjetivoFaltanteSenalado,
                    acciones
                )
            }

            DescripcionPuestoSeccion.FUNCIONES_PRINCIPALES -> {
                // remember is keyed on estado, so the section gets the same herramientasDe
                // reference until estado changes, and a new one bound to the new state afterwards.
                FuncionesPrincipalesSection(
                    estado.presentacionFunciones(),
                    estado.muestraContinuar(),
                    estado.nivelFuncionFaltanteSenalado,
                    remember(estado) { estado::herramientasDe },
                    acciones
                )
            }

            DescripcionPuestoSeccion.CARACTERISTICAS_SOCIODEMOGRAFICAS -> {
                CaracteristicasSociodemograficasSection(estado, acciones)
            }

            DescripcionPuestoSeccion.PERFIL_COMPETENCIAL -> {
                PerfilCompetencialSection(estado.perfilCompetencial, acciones)
            }
        }
        // The rejection and the notice can both appear, with the rejection above. Null hides
        // either one. The rejection goes through DescripcionPuestoCopy, while the notice text is
        // shown exactly as given.
        estado.rechazo?.let {
            Text(
                DescripcionPuestoCopy.rechazo(it),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("descripcion-puesto-rejection")
            )
        }
        estado.aviso?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("descripcion-puesto-notice")
            )
        }
        if (estado.seccion == DescripcionPuestoSeccion.PERFIL_COMPETENCIAL) {
            ActionButton("Guardar descripción", acciones.guardar, Modifier.testTag("save-descripcion-puesto"))
        }
    }
}
