package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Formulario de la descripción de puesto de trabajo: sección de
// Identificación del puesto y sección de Objetivo general. Los controles
// pendientes de producto se muestran con ControlPendiente y su aviso.

@Composable
fun IdentificacionPuestoSection(
    nombrePuesto: DescripcionPuestoNombre,
    acciones: DescripcionPuestoAcciones
) {
    // The test tags in both sections are the lookup keys for UI tests, so renaming one breaks
    // every test that finds the node by that tag.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("descripcion-puesto-identificacion-seccion"),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "Identificación del puesto",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium
        )
        // Nombre habilitado; la solo lectura la decide el estado del nombre.
        OutlinedTextField(
            value = nombrePuesto.valor,
            onValueChange = acciones.nombrePuesto,
            label = { Text("Nombre del puesto") },
            readOnly = nombrePuesto.soloLectura,
            textStyle = MaterialTheme.typography.bodyLarge,
            supportingText = { Text("El nombre se deriva del nivel jerárquico") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("descripcion-puesto-nombre")
        )
        // Both pending controls share this section's layout and spacing, so they keep their place
        // in the form until real controls replace them.
        ControlPendiente(
            "Puesto superior",
            DescripcionPuestoControlesPendientes.PUESTO_SUPERIOR,
            "La jerarquía entre Puestos todavía no existe."
        )
        ControlPendiente(
            "Nodo",
            DescripcionPuestoControlesPendientes.NODO,
            "La relación con Nodos todavía no existe."
        )
        // No field is checked before continuing; any validation happens in continuarAlObjetivo.
        ActionButton(
            "Continuar al objetivo general",
            acciones.continuarAlObjetivo,
            Modifier.testTag("continuar-al-objetivo-general")
        )
    }
}

@Composable
fun ObjetivoGeneralSection(
    objetivo: ObjetivoGeneralFormulario,
    responsabilidad: Int?,
    responsabilidadAbierta: Boolean,
    nivelFaltanteSenalado: Boolean,
    acciones: DescripcionPuestoAcciones
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("descripcion-puesto-objetivo-seccion"),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "Objetivo general",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = "¿Para qué existe este puesto de trabajo?",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Los campos se recorren en el orden fijado por DescripcionPuestoReglas.
        for (campo in DescripcionPuestoReglas.ORDEN_CAMPOS_OBJETIVO) {
            // Each enum case renders exactly one control, and the order comes only from
            // ORDEN_CAMPOS_OBJETIVO. A field left out of that list is never shown, even though it
            // has a case here.
            when (campo) {
                DescripcionPuestoCampoObjetivo.OBJETIVO ->
                    CampoDelFormulario(
                        "Objetivo general del puesto",
                        objetivo.texto,
                        "descripcion-puesto-objetivo-texto",
                        acciones.objetivoTexto
                    )
                // Open/closed state is not kept here. The toggle goes through the shared
                // alternarSelector action keyed by RESPONSABILIDAD, and the caller passes the
                // result back as responsabilidadAbierta.
                DescripcionPuestoCampoObjetivo.RESPONSABILIDAD ->
                    ResponsabilidadSelector(
                        elegida = responsabilidad,
                        abierto = responsabilidadAbierta,
                        onAlternar = { acciones.alternarSelector(DescripcionPuestoSelectorUnico.RESPONSABILIDAD) },
                        onElegir = acciones.responsabilidad
                    )
                DescripcionPuestoCampoObjetivo.EXPERIENCIA ->
                    NivelRequeridoSelector(
                        "descripcion-puesto-objetivo-nivel",
                        objetivo.nivelRequerido,
                        acciones.objetivoNivel
                    )
                DescripcionPuestoCampoObjetivo.SUBALTERNOS ->
                    ControlPendiente(
                        "Subalternos",
                        DescripcionPuestoControlesPendientes.SUBALTERNOS,
                        "La jerarquía entre Puestos todavía no existe."
                    )
            }
        }
        // The warning depends only on the caller's flag and not on objetivo.nivelRequerido, so it
        // stays visible until the caller clears the flag.
        if (nivelFaltanteSenalado) {
            Text(
                text = "Selecciona el nivel obligatorio antes de continuar.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("descripcion-puesto-objetivo-nivel-faltante")
            )
        }
        // Navegación de vuelta, con colores secundarios.
        Button(
            onClick = acciones.volverAIdentificacion,
            modifier = Modifier.testTag("volver-a-identificacion"),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondary,
                contentColor = MaterialTheme.colorScheme.onSecondary
            )
        ) {
            Text("Volver a identificación del puesto")
        }
        // Moving on is left entirely to continuarAFunciones; nothing in this section blocks the
        // click when the level is empty.
        ActionButton(
            "Continuar a las funciones",
            acciones.continuarAFunciones,
            Modifier.testTag("continuar-a-funciones")
        )
    }
}
