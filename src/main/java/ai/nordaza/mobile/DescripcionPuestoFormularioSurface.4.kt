package ai.nordaza.mobile

import ai.nordaza.domain.RangoEdad
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Sociodemographic section of the job description form: education, age range,
// sex, salary expectation, periodicity and the navigation buttons.
@Composable
fun CaracteristicasSociodemograficasSection(
    estado: DescripcionPuestoFormularioState,
    acciones: DescripcionPuestoAcciones
) {
    // This is the first locale in the configuration list, handed to the salary boxes.
    val localeDispositivo = LocalConfiguration.current.locales[0]
    val condiciones = estado.borrador.condiciones
    // Falls back to 18–70 when either condiciones or its rangoEdad is null. This matches the
    // slider bounds passed below, so with no stored range the thumbs sit at both ends.
    val rangoEdad = condiciones?.rangoEdad ?: RangoEdad(
        minima = 18,
        maxima = 70
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("descripcion-puesto-sociodemografia-seccion"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Características sociodemográficas",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium
        )

        // Level, training area and age range are read from borrador, while sex, currency,
        // periodicity and salary are read from sociodemografia.
        SelectorUnicoLista(
            etiqueta = "Nivel académico",
            opciones = DescripcionPuestoSociodemografiaReglas.NIVELES_ACADEMICOS,
            opcionSeleccionada = estado.borrador.nivelAcademico,
            etiquetaOpcion = { it.etiqueta },
            etiquetaPrueba = { it.name },
            etiquetaPruebaSelector = "descripcion-puesto-nivel-academico",
            abierto = estado.selectorAbierto ==
                DescripcionPuestoSelectorUnico.NIVEL_ACADEMICO,
            onToggle = remember(acciones) {
                { acciones.alternarSelector(DescripcionPuestoSelectorUnico.NIVEL_ACADEMICO) }
            },
            onSelect = acciones.nivelAcademico
        )

        // The field appears only for levels the rules accept. Hiding it does not clear
        // formacionesAceptables here, so earlier text stays in the draft.
        if (DescripcionPuestoSociodemografiaReglas.muestraFormacion(
                estado.borrador.nivelAcademico
            )
        ) {
            OutlinedTextField(
                value = estado.borrador.formacionesAceptables.orEmpty(),
                onValueChange = acciones.areaFormacion,
                label = { Text("Área de formación") },
                supportingText = {
                    Text("Seleccione o escriba áreas aceptables; puede quedar vacío.")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("descripcion-puesto-area-formacion")
            )
        }

        Text(
            text = "Rango de edad ideal",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        // Arguments are positional, so the order must match the RangoConCajas signature. The
        // 18f..70f bounds should stay in step with the fallback range above. The third value comes
        // from the current maximum through edadMaximaVisible.
        RangoConCajas(
            rangoEdad.minima,
            rangoEdad.maxima,
            DescripcionPuestoSociodemografiaReglas.edadMaximaVisible(
                rangoEdad.maxima
            ),
            18f..70f,
            "Edad mínima",
            "Edad máxima",
            "descripcion-puesto-rango-edad",
            "descripcion-puesto-edad-deslizador",
            "descripcion-puesto-edad-minima",
            "descripcion-puesto-edad-maxima",
            estado.sociodemografia.edicionEdad,
            acciones.rangoEdad,
            acciones.iniciarEdicionEdad,
            acciones.escribirEdicionEdad,
            acciones.confirmarEdicionEdad,
            51
        )

        SelectorUnicoLista(
            etiqueta = "Sexo · informativo",
            opciones = SexoSociodemografico.entries,
            opcionSeleccionada = estado.sociodemografia.sexo,
            etiquetaOpcion = { valor ->
                when (valor) {
                    SexoSociodemografico.F -> "Femenino"
                    SexoSociodemografico.M -> "Masculino"
                    SexoSociodemografico.TODOS -> "Todos"
                }
            },
            etiquetaPruebaSelector = "descripcion-puesto-sexo",
            abierto = estado.selectorAbierto == DescripcionPuestoSelectorUnico.SEXO,
            onToggle = remember(acciones) {
                { acciones.alternarSelector(DescripcionPuestoSelectorUnico.SEXO) }
            },
            onSelect = acciones.sexo
        )

        Text(
            text = "Aspiración salarial",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall
        )
        Text(
            text = "Es el rango salarial de referencia del Puesto. La maqueta no lo guarda.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // This is evaluated on every recomposition of the section and reflects the current
        // consultaMoneda.
        val monedasFiltradas = estado.monedasFiltradas()
        SelectorMonedaBuscable(
            monedas = monedasFiltradas,
            monedaSeleccionada = estado.sociodemografia.moneda,
            consulta = estado.consultaMoneda,
            abierto = estado.selectorAbierto == DescripcionPuestoSelectorUnico.MONEDA,
            onToggle = remember(acciones) {
                { acciones.alternarSelector(DescripcionPuestoSelectorUnico.MONEDA) }
            },
            onFiltrar = acciones.monedaFiltro,
            onSelect = acciones.moneda
        )
        // No default currency is chosen, so this note stays visible until the user picks one.
        if (estado.sociodemografia.moneda == null) {
            Text(
                text = "Pendiente: no existe país tipado ni mapeo país-moneda para elegir un valor por defecto.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        SelectorUnicoLista(
            etiqueta = "Periodicidad",
            opciones = PeriodicidadSociodemografica.entries,
            opcionSeleccionada = estado.sociodemografia.periodicidad,
            etiquetaOpcion = { valor ->
                when (valor) {
                    PeriodicidadSociodemografica.MENSUAL -> "Mensual"
                    PeriodicidadSociodemografica.QUINCENAL -> "Quincenal"
                    PeriodicidadSociodemografica.SEMANAL -> "Semanal"
                    PeriodicidadSociodemografica.DIARIA -> "Diaria"
                    PeriodicidadSociodemografica.POR_HORA -> "Por hora"
                }
            },
            etiquetaPruebaSelector = "descripcion-puesto-periodicidad",
            abierto = estado.selectorAbierto ==
                DescripcionPuestoSelectorUnico.PERIODICIDAD,
            onToggle = remember(acciones) {
                { acciones.alternarSelector(DescripcionPuestoSelectorUnico.PERIODICIDAD) }
            },
            onSelect = acciones.periodicidad
        )

        CajasDeSalario(estado.sociodemografia, acciones, localeDispositivo)

        // The test tags in this section identify nodes for UI tests, and renaming them breaks
        // those lookups.
        Button(
            onClick = acciones.volverAFunciones,
            modifier = Modifier.testTag("volver-a-funciones-principales"),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondary,
                contentColor = MaterialTheme.colorScheme.onSecondary
            )
        ) {
            Text("Regresar a funciones principales")
        }
        ActionButton(
            text = "Continuar al perfil de competencias",
            onClick = acciones.continuarAPerfilCompetencial,
            modifier = Modifier.testTag("continuar-a-perfil-competencial")
        )
    }
}
