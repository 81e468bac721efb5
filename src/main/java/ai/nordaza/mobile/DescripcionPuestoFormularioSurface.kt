/*
 * Renders a step-by-step job description form in Jetpack Compose from one state object and one
 * bundle of action callbacks. DescripcionPuestoFormularioSurface picks the section to show from
 * estado.seccion. Each section builds its fields from shared pieces: a generic single-choice list,
 * a searchable currency list, a row of required-level buttons, a range slider with editable boxes
 * and a labelled text field. None of these composables keeps form data of its own. Every value
 * shown is read from the state passed in, and every edit, toggle or navigation step goes out
 * through a callback, so the screen changes only when the caller supplies a new state. Which list
 * is open is the single value estado.selectorAbierto, and each selector compares it against its
 * own constant, so at most one selector in a section renders open at a time.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.RangoEdad
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.RangeSliderState
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Lays out the job description form: shows the section for the current step,
// then the rejection and notice messages and, on the last step, the save button.
@Composable
fun DescripcionPuestoFormularioSurface(
    estado: DescripcionPuestoFormularioState,
    acciones: DescripcionPuestoAcciones
) {
    // The rejection line, the notice line and the save button are placed after whichever section
    // the when below chooses. They therefore always sit under the current step's fields and
    // buttons, and they share this column's 12 dp spacing.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("descripcion-puesto-form"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Descripción del Puesto", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Each branch passes only the slice of state its section needs. For example, the objective
        // step gets the open-selector value already reduced to a Boolean by comparing it with
        // RESPONSABILIDAD, so ObjetivoGeneralSection never sees which other selector might be
        // open.
        when (estado.seccion) {
            DescripcionPuestoSeccion.IDENTIFICACION -> {
                IdentificacionPuestoSection(estado.nombrePuesto, acciones)
            }

            DescripcionPuestoSeccion.OBJETIVO_GENERAL -> {
                ObjetivoGeneralSection(
                    estado.objetivoFormulario,
                    estado.borrador.accountability,
                    estado.selectorAbierto == DescripcionPuestoSelectorUnico.RESPONSABILIDAD,
                    estado.nivelObjetivoFaltanteSenalado,
                    acciones
                )
            }

            DescripcionPuestoSeccion.FUNCIONES_PRINCIPALES -> {
                // remember keyed on estado keeps the same bound reference to herramientasDe while
                // an equal state is passed. The herramientas parameter then does not change
                // identity on each recomposition, and a new reference is made only when an unequal
                // state arrives.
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
        // A non-null rejection is turned into display text by DescripcionPuestoCopy.rechazo. The
        // notice below is shown as the raw string. Each line is left out entirely when its value
        // is null, so neither reserves space on the page.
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
        // The save action can only be reached from the competency profile step, which is the last
        // branch of the when above. On every other step the only way forward is that section's own
        // continue button.
        if (estado.seccion == DescripcionPuestoSeccion.PERFIL_COMPETENCIAL) {
            ActionButton("Guardar descripción", acciones.guardar, Modifier.testTag("save-descripcion-puesto"))
        }
    }
}

// Formulario de la descripción de puesto de trabajo: sección de
// Identificación del puesto y sección de Objetivo general. Los controles
// pendientes de producto se muestran con ControlPendiente y su aviso.

@Composable
fun IdentificacionPuestoSection(
    nombrePuesto: DescripcionPuestoNombre,
    acciones: DescripcionPuestoAcciones
) {
    // This step holds the name field, two placeholder controls and the continue button. It draws
    // no error line of its own: a rejection coming from continuarAlObjetivo reaches the user
    // through the rejection text the parent surface places under the section.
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
        // ControlPendiente draws these as empty fields that discard typing. Whether each one is
        // enabled comes from the control object passed in, not from this call site, so changing
        // that state means changing the DescripcionPuestoControlesPendientes entry.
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
        // This section runs no checks before calling continuarAlObjetivo. Deciding whether the
        // step may advance, and setting any rejection, is left entirely to the action.
        ActionButton(
            "Continuar al objetivo general",
            acciones.continuarAlObjetivo,
            Modifier.testTag("continuar-al-objetivo-general")
        )
    }
}

/**
 * The objective step gets the draft's accountability value, the open flag for the responsibility
 * list and the missing-level flag as plain arguments. It reads nothing else from the form state,
 * so a caller must pass all of them each time.
 */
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
            // The rule list decides both which fields appear and their order. A field listed twice
            // in ORDEN_CAMPOS_OBJETIVO would be drawn twice, with duplicated test tags.
            when (campo) {
                DescripcionPuestoCampoObjetivo.OBJETIVO ->
                    CampoDelFormulario(
                        "Objetivo general del puesto",
                        objetivo.texto,
                        "descripcion-puesto-objetivo-texto",
                        acciones.objetivoTexto
                    )
                // The chosen value comes from the draft, and the open flag is computed by the
                // surface. Toggling always names RESPONSABILIDAD, so the state handler can tell
                // this list apart from the sociodemographic ones.
                DescripcionPuestoCampoObjetivo.RESPONSABILIDAD ->
                    ResponsabilidadSelector(
                        elegida = responsabilidad,
                        abierto = responsabilidadAbierta,
                        onAlternar = { acciones.alternarSelector(DescripcionPuestoSelectorUnico.RESPONSABILIDAD) },
                        onElegir = acciones.responsabilidad
                    )
                // The objective's required level uses the same NivelRequeridoSelector as each main
                // function. The two are told apart only by the test-tag prefix passed first; the
                // chosen level comes from objetivo.nivelRequerido and goes back through
                // objetivoNivel.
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
        // nivelFaltanteSenalado is set outside this composable. This line only shows it, so the
        // message stays until the state clears the flag, even after a level has been picked.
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
        // As with the earlier step, continuing is always offered and any validation happens inside
        // continuarAFunciones. The missing-level message above shows when that check has failed.
        ActionButton(
            "Continuar a las funciones",
            acciones.continuarAFunciones,
            Modifier.testTag("continuar-a-funciones")
        )
    }
}

/**
 * Draws a placeholder field whose value is always empty: onValueChange does nothing, so any typing
 * is dropped at once. The label gets the suffix " · Opcional", for example "Nodo" becomes "Nodo ·
 * Opcional". The enabled flag and the test tag both come from the control object.
 */
@Composable
fun ControlPendiente(
    rotulo: String,
    control: DescripcionPuestoControlPendiente,
    aviso: String
) = OutlinedTextField(
    value = "",
    onValueChange = {},
    label = { Text("$rotulo · Opcional") },
    enabled = control.habilitado,
    supportingText = { Text(aviso) },
    modifier = Modifier.fillMaxWidth().testTag(control.testTag)
)

/**
 * Links the Int kept in the draft to the option objects of EscalaResponsabilidad. The chosen
 * option is the first whose valor equals elegida, so null, or a value no option carries, shows the
 * placeholder. The closed header reads "valor. etiqueta", for example "2. " followed by that
 * option's label, while each list row shows only the number. Picking a row hands back just its
 * valor.
 */
@Composable
fun ResponsabilidadSelector(
    elegida: Int?,
    abierto: Boolean,
    onAlternar: () -> Unit,
    onElegir: (Int) -> Unit
) = SelectorUnicoLista(
    titulo = "Nivel de responsabilidad · Opcional",
    opciones = EscalaResponsabilidad.OPCIONES,
    elegida = EscalaResponsabilidad.OPCIONES.firstOrNull { it.valor == elegida },
    etiquetaElegida = { "${it.valor}. ${it.etiqueta}" },
    etiqueta = { it.valor.toString() },
    testTag = "descripcion-puesto-responsabilidad",
    abierto = abierto,
    onAlternar = onAlternar,
    onElegir = { onElegir(it.valor) }
)

// Sociodemographic section of the job description form: education, age range,
// sex, salary expectation, periodicity and the navigation buttons.
@Composable
fun CaracteristicasSociodemograficasSection(
    estado: DescripcionPuestoFormularioState,
    acciones: DescripcionPuestoAcciones
) {
    // locales[0] is the first of the device's configured locales. It is used only to format the
    // salary amounts in CajasDeSalario, not the ages.
    val localeDispositivo = LocalConfiguration.current.locales[0]
    val condiciones = estado.borrador.condiciones
    // With no saved conditions, or no age range in them, the section displays 18 to 70. These are
    // the same bounds as the slider range passed below, so a fresh form shows both thumbs at the
    // ends. The default is only displayed here; it is not written into the draft.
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

        // Option test tags use it.name as the suffix instead of the shown label.
        // remember(acciones) keeps the toggle lambda the same object while the same acciones is
        // passed, so the selector is not handed a new callback on every recomposition. The same
        // pattern repeats for sexo, moneda and periodicidad.
        SelectorUnicoLista(
            titulo = "Nivel académico",
            opciones = DescripcionPuestoSociodemografiaReglas.NIVELES_ACADEMICOS,
            elegida = estado.borrador.nivelAcademico,
            etiqueta = { it.etiqueta },
            identificador = { it.name },
            testTag = "descripcion-puesto-nivel-academico",
            abierto = estado.selectorAbierto ==
                DescripcionPuestoSelectorUnico.NIVEL_ACADEMICO,
            onAlternar = remember(acciones) {
                { acciones.alternarSelector(DescripcionPuestoSelectorUnico.NIVEL_ACADEMICO) }
            },
            onElegir = acciones.nivelAcademico
        )

        // The free-text training field exists only while the rule says the chosen academic level
        // calls for it. Choosing another level removes the field from the screen, though its text
        // stays in the draft. A null formacionesAceptables shows as an empty field.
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
        // The arguments follow RangoConCajas in order: current ends, maximum-box text, slider
        // bounds, labels, four test tags, active edit, four callbacks and steps. With 18f..70f,
        // steps = 51 means 52 intervals over a span of 52, so each stop is one whole year: 53
        // positions, 18 through 70. The maximum box shows edadMaximaVisible's text instead of
        // plain digits.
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

        // entries lists the enum's constants in declaration order, so the rows appear in that
        // order. The labels come from the top-level function value at the end of the file, which
        // avoids building a new lambda here.
        SelectorUnicoLista(
            titulo = "Sexo · informativo",
            opciones = SexoSociodemografico.entries,
            elegida = estado.sociodemografia.sexo,
            etiqueta = EtiquetaSexoSociodemografico,
            testTag = "descripcion-puesto-sexo",
            abierto = estado.selectorAbierto == DescripcionPuestoSelectorUnico.SEXO,
            onAlternar = remember(acciones) {
                { acciones.alternarSelector(DescripcionPuestoSelectorUnico.SEXO) }
            },
            onElegir = acciones.sexo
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
        // The filtered currency list is computed from the state before the selector is drawn. The
        // selector only renders that list and reports new query text through onFiltrar, so the
        // filtering itself lives in monedasFiltradas.
        val monedasFiltradas = estado.monedasFiltradas()
        SelectorMonedaBuscable(
            opciones = monedasFiltradas,
            elegida = estado.sociodemografia.moneda,
            consulta = estado.consultaMoneda,
            abierto = estado.selectorAbierto == DescripcionPuestoSelectorUnico.MONEDA,
            onAlternar = remember(acciones) {
                { acciones.alternarSelector(DescripcionPuestoSelectorUnico.MONEDA) }
            },
            onFiltrar = acciones.monedaFiltro,
            onElegir = acciones.moneda
        )
        if (estado.sociodemografia.moneda == null) {
            Text(
                text = "Pendiente: no existe país tipado ni mapeo país-moneda para elegir un valor por defecto.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        SelectorUnicoLista(
            titulo = "Periodicidad",
            opciones = PeriodicidadSociodemografica.entries,
            elegida = estado.sociodemografia.periodicidad,
            etiqueta = EtiquetaPeriodicidadSociodemografica,
            testTag = "descripcion-puesto-periodicidad",
            abierto = estado.selectorAbierto ==
                DescripcionPuestoSelectorUnico.PERIODICIDAD,
            onAlternar = remember(acciones) {
                { acciones.alternarSelector(DescripcionPuestoSelectorUnico.PERIODICIDAD) }
            },
            onElegir = acciones.periodicidad
        )

        // The two salary boxes read the sociodemographic state directly. The amounts are formatted
        // with the device locale read at the top of this section and with the chosen currency.
        CajasDeSalario(estado.sociodemografia, acciones, localeDispositivo)

        // Both navigation buttons are always drawn on this step. Unlike the functions step, no
        // flag hides the continue button, so any check on the salary or age values has to happen
        // in continuarAPerfilCompetencial.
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

/**
 * Competency profile: one bipolar scale per scale of the maqueta, each fed from the form state,
 * then the way back to the socio-demographic section.
 */
@Composable
fun PerfilCompetencialSection(
    perfil: DescripcionPuestoPerfilCompetencialState,
    acciones: DescripcionPuestoAcciones,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("descripcion-puesto-perfil-competencial-seccion"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = DescripcionPuestoCopy.ROTULO_PERFIL_COMPETENCIAL,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
        // Scales are drawn in the order of PerfilCompetencialMaqueta.ESCALAS. Each one reads its
        // value and its presentation by escala.numero and reports changes with that same number.
        // numero is the only link between a slider and the value stored in the profile state.
        PerfilCompetencialMaqueta.ESCALAS.forEach { escala ->
            EscalaPerfilCompetencial(escala, perfil.valor(escala.numero), perfil.presentacion(escala.numero)) {
                acciones.perfilCompetencial(escala.numero, it)
            }
        }
        Button(
            onClick = acciones.volverASociodemografia,
            modifier = Modifier.testTag("volver-a-caracteristicas-sociodemograficas"),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondary,
                contentColor = MaterialTheme.colorScheme.onSecondary,
            ),
        ) {
            Text(DescripcionPuestoCopy.VOLVER_A_SOCIODEMOGRAFIA)
        }
    }
}

/**
 * Draws one bipolar scale. The two pole texts split the row width equally through weight(1f), with
 * a 16 dp gap between them, and pole B is right-aligned. Each pole's background follows the
 * shading tone in presentacion. The slider, the description text and a divider come next.
 */
@Composable
private fun EscalaPerfilCompetencial(
    escala: EscalaPerfilCompetencialMaqueta,
    valor: Int,
    presentacion: PresentacionPerfilCompetencial,
    onValor: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(escala.testTag),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = escala.poloA,
                modifier = Modifier
                    .weight(1f)
                    .background(colorPintadoDeSombreado(presentacion.sombreado.poloA))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .testTag(escala.testTag + "-polo-a"),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = escala.poloB,
                modifier = Modifier
                    .weight(1f)
                    .background(colorPintadoDeSombreado(presentacion.sombreado.poloB))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .testTag(escala.testTag + "-polo-b"),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // valueRange -2..2 with steps = 3 makes four intervals of width 1, so the stops are -2,
        // -1, 0, 1 and 2. roundToInt turns the reported float, for example 0.9999, into the Int 1
        // that the action expects. The slider's position follows valor, so it shows a change only
        // after the caller passes the new value back.
        Slider(
            value = valor.toFloat(),
            onValueChange = { nuevoValor -> onValor(nuevoValor.roundToInt()) },
            modifier = Modifier.fillMaxWidth().testTag(escala.testTag + "-deslizador"),
            steps = 3,
            thumb = {
                SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() })
            },
            track = { estado -> SliderDefaults.Track(sliderState = estado) },
            valueRange = -2f..2f,
        )
        Text(
            text = presentacion.descripcion,
            modifier = Modifier.testTag(escala.testTag + "-descripcion"),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/** Recurso de color del sombreado de un polo; `null` cuando el polo va en blanco. */
@androidx.annotation.ColorRes
fun colorDeSombreado(tono: TonoSombreadoPolo): Int? = when (tono) {
    // BLANCO yields no resource so the caller can fall back to a theme color. The when is used as
    // an expression with no else branch, so a tone added to TonoSombreadoPolo will not compile
    // until it gets a branch here.
    TonoSombreadoPolo.BLANCO -> null
    TonoSombreadoPolo.METRO_BISCAY_100 -> ai.nordaza.mobile.R.color.metro_biscay_100
    TonoSombreadoPolo.METRO_BISCAY_300 -> ai.nordaza.mobile.R.color.metro_biscay_300
}

/**
 * With no resource, the pole background becomes colorScheme.surface, the same color as the form
 * behind it, instead of being left transparent. Any other tone is looked up with colorResource.
 */
@Composable
private fun colorPintadoDeSombreado(tono: TonoSombreadoPolo): Color =
    colorDeSombreado(tono)?.let { colorResource(it) } ?: MaterialTheme.colorScheme.surface

/**
 * Both salary boxes share one edicionSalario. Each box compares the edit's extremo with its own,
 * so only the box being edited shows the typed text. The other keeps the amount formatted by
 * textoVisible for its end, currency and locale, or an empty string when that returns null.
 * obligatorio = true selects the wide, decimal-keyboard layout with a red asterisk.
 */
@Composable
private fun CajasDeSalario(
    estado: DescripcionPuestoSociodemografiaState,
    acciones: DescripcionPuestoAcciones,
    locale: Locale
) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag("descripcion-puesto-rango-salario"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        CajaDeRango(
            DescripcionPuestoSalarioFormulario.textoVisible(estado.salario, RangoFormularioExtremo.MINIMO, estado.moneda, locale).orEmpty(),
            "Salario mínimo",
            RangoFormularioExtremo.MINIMO,
            estado.edicionSalario,
            "descripcion-puesto-salario-minimo",
            acciones.iniciarEdicionSalario,
            acciones.escribirEdicionSalario,
            acciones.confirmarEdicionSalario,
            obligatorio = true
        )
        CajaDeRango(
            DescripcionPuestoSalarioFormulario.textoVisible(estado.salario, RangoFormularioExtremo.MAXIMO, estado.moneda, locale).orEmpty(),
            "Salario máximo",
            RangoFormularioExtremo.MAXIMO,
            estado.edicionSalario,
            "descripcion-puesto-salario-maximo",
            acciones.iniciarEdicionSalario,
            acciones.escribirEdicionSalario,
            acciones.confirmarEdicionSalario,
            obligatorio = true
        )
    }
}

// Deslizador de rango con una caja editable para cada extremo.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RangoConCajas(
    minimo: Int,
    maximo: Int,
    valorMaximoVisible: String,
    valueRange: ClosedFloatingPointRange<Float>,
    rotuloMinimo: String,
    rotuloMaximo: String,
    testTagRango: String,
    testTagDeslizador: String,
    testTagMinimo: String,
    testTagMaximo: String,
    edicion: RangoFormularioEdicion?,
    onRango: (Int, Int) -> Unit,
    onIniciarEdicion: (RangoFormularioExtremo) -> Unit,
    onEscribirEdicion: (RangoFormularioExtremo, String) -> Unit,
    onConfirmarEdicion: () -> Unit,
    steps: Int = 0
) {
    // The slider sits above a row holding the two boxes. Both read the same minimo and maximo, so
    // dragging and typing change the same pair of values through different callbacks: onRango for
    // the slider, and the edit callbacks for the boxes.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTagRango),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The slider is controlled: its range is rebuilt from minimo and maximo on each
        // composition. Each drag reports both ends rounded to whole numbers, for example 24.6 and
        // 41.2 become 25 and 41. onRango therefore always receives Ints, even between stops when
        // steps is 0.
        RangeSlider(
            value = minimo.toFloat()..maximo.toFloat(),
            onValueChange = { seleccion ->
                onRango(seleccion.start.roundToInt(), seleccion.endInclusive.roundToInt())
            },
            valueRange = valueRange,
            steps = steps,
            startThumb = { PulgarDeRango() },
            endThumb = { PulgarDeRango() },
            track = { estado -> SliderDefaults.Track(rangeSliderState = estado) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag(testTagDeslizador)
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Only the minimum box shows its number as plain digits; the maximum uses the text the
            // caller passed in. Both boxes get the same edicion, and each checks the extremo on
            // its own.
            CajaDeRango(
                valorVisible = minimo.toString(),
                rotulo = rotuloMinimo,
                extremo = RangoFormularioExtremo.MINIMO,
                edicion = edicion,
                testTag = testTagMinimo,
                onIniciarEdicion = onIniciarEdicion,
                onEscribirEdicion = onEscribirEdicion,
                onConfirmarEdicion = onConfirmarEdicion
            )
            CajaDeRango(
                valorVisible = valorMaximoVisible,
                rotulo = rotuloMaximo,
                extremo = RangoFormularioExtremo.MAXIMO,
                edicion = edicion,
                testTag = testTagMaximo,
                onIniciarEdicion = onIniciarEdicion,
                onEscribirEdicion = onEscribirEdicion,
                onConfirmarEdicion = onConfirmarEdicion
            )
        }
    }
}

/**
 * Draws the 44 by 24 dp thumb used for both ends of the range. RoundedCornerShape(50) means 50
 * percent corners, so with a 24 dp height the ends are fully round. The 3 dp border follows that
 * same shape.
 */
@Composable
private fun PulgarDeRango() {
    // Pulgar con relleno metro_biscay_500 y borde metro_shade_01.
    val forma = RoundedCornerShape(50)
    Box(
        modifier = Modifier
            .width(44.dp)
            .height(24.dp)
            .background(color = colorResource(R.color.metro_biscay_500), shape = forma)
            .border(
                width = 3.dp,
                color = colorResource(R.color.metro_shade_01),
                shape = forma
            )
    )
}

// Pista para Slider bipolar (activa desde el centro hasta el valor actual)
@Composable
private fun PistaBipolar(state: SliderState) {
    val activo = colorResource(R.color.metro_biscay_500)
    val inactivo = colorResource(R.color.metro_shade_01)
    Canvas(Modifier.fillMaxWidth().height(12.dp)) {
        val cornerRadius = CornerRadius(size.height / 2f)
        val strokeWidth = 1.5.dp.toPx()

        // Dibujamos el fondo "vacío" (línea de borde)
        drawRoundRect(color = inactivo, cornerRadius = cornerRadius)
        drawRoundRect(
            color = activo,
            cornerRadius = cornerRadius,
            style = Stroke(width = strokeWidth)
        )

        // Calculamos matemáticamente la posición y ancho del bloque de color
        val totalRange = state.valueRange.endInclusive - state.valueRange.start
        if (totalRange > 0f && state.value != 0f) {
            // Normalizamos la posición actual del slider de 0.0 a 1.0
            val fraction = ((state.value - state.valueRange.start) / totalRange).coerceIn(0f, 1f)
            val positionPx = fraction * size.width
            val centerPx = size.width / 2f

            // Determinamos qué punto es izquierda y cuál es derecha
            val left = min(centerPx, positionPx)
            val right = max(centerPx, positionPx)

            drawRoundRect(
                color = activo,
                topLeft = Offset(left, 0f),
                size = Size(width = right - left, height = size.height),
                cornerRadius = cornerRadius
            )
        }
    }
}

// Pista para Slider de Rango Normal (activa solo del 'start' al 'end')
@Composable
private fun PistaDeRango(state: RangeSliderState) {
    val activo = colorResource(R.color.metro_biscay_500)
    val inactivo = colorResource(R.color.metro_shade_01)
    Canvas(Modifier.fillMaxWidth().height(12.dp)) {
        val cornerRadius = CornerRadius(size.height / 2f)
        val strokeWidth = 1.5.dp.toPx()

        // Dibujamos el fondo "vacío" (línea de borde)
        drawRoundRect(color = inactivo, cornerRadius = cornerRadius)
        drawRoundRect(
            color = activo,
            cornerRadius = cornerRadius,
            style = Stroke(width = strokeWidth)
        )

        // Calculamos posiciones para los pulgares izquierdo y derecho
        val totalRange = state.valueRange.endInclusive - state.valueRange.start
        if (totalRange > 0f) {
            // Usamos el 'coerceIn' para evitar que se salga de la pista si la librería da valores extremos
            val startFraction = ((state.activeRangeStart - state.valueRange.start) / totalRange).coerceIn(0f, 1f)
            val endFraction = ((state.activeRangeEnd - state.valueRange.start) / totalRange).coerceIn(0f, 1f)

            val startPx = startFraction * size.width
            val endPx = endFraction * size.width

            // Solo dibujamos si endPx es estrictamente mayor a startPx
            if (endPx > startPx) {
                drawRoundRect(
                    color = activo,
                    topLeft = Offset(startPx, 0f), // El punto izquierdo exacto
                    size = Size(width = endPx - startPx, height = size.height), // Su anchura matemática
                    cornerRadius = cornerRadius
                )
            }
        }
    }
}

// Range box: a labelled field that becomes editable for one range end.
@Composable
private fun CajaDeRango(
    valorVisible: String,
    rotulo: String,
    extremo: RangoFormularioExtremo,
    edicion: RangoFormularioEdicion?,
    testTag: String,
    onIniciarEdicion: (RangoFormularioExtremo) -> Unit,
    onEscribirEdicion: (RangoFormularioExtremo, String) -> Unit,
    onConfirmarEdicion: () -> Unit,
    obligatorio: Boolean = false,
) {
    // The focus manager lets Done drop focus after confirming. Losing focus also fires the focus
    // listener below, which is the same path used when the user taps elsewhere.
    val focusManager = LocalFocusManager.current
    // editando is true only for the box whose extremo matches the active edit. When edicion is
    // null, every box shows valorVisible and none is in edit mode.
    val editando = edicion?.extremo == extremo

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // obligatorio switches between two layouts. Salary boxes are 156 dp wide with 18 sp text,
        // a decimal keyboard and an asterisk. Age boxes are 120 dp wide with 26 sp text and a
        // number keyboard. Both are at least 56 dp tall on a metro_biscay_100 background.
        Surface(
            modifier = Modifier
                .width(if (obligatorio) 156.dp else 120.dp)
                .heightIn(min = 56.dp)
                .testTag(testTag),
            shape = RoundedCornerShape(12.dp),
            color = colorResource(R.color.metro_biscay_100),
        ) {
            Box(
                modifier = Modifier.padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // While editing, the field shows the draft text held in the state instead of the
                // formatted value, so partial input such as "12." is kept across recompositions.
                // Every keystroke goes to onEscribirEdicion together with this box's extremo.
                // Whether to accept or convert the text is decided there.
                BasicTextField(
                    value = if (editando) edicion.texto else valorVisible,
                    onValueChange = { onEscribirEdicion(extremo, it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { foco ->
                            if (foco.isFocused && !editando) onIniciarEdicion(extremo)
                            // Focus drives the edit: gaining focus outside an edit starts one for
                            // this end, and losing focus while editing confirms it. Leaving the
                            // box any way, not only through Done, therefore commits the typed text
                            // through onConfirmarEdicion.
                            if (!foco.isFocused && editando) onConfirmarEdicion()
                        },
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = if (obligatorio) 18.sp else 26.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (obligatorio) KeyboardType.Decimal else KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            onConfirmarEdicion()
                            focusManager.clearFocus()
                        }
                    ),
                    singleLine = true,
                )
            }
        }
        // The asterisk after the label is drawn only for obligatorio boxes, in the theme's error
        // color. The age boxes show the label alone.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = rotulo,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            if (obligatorio) {
                Text(
                    text = " *",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

// Searchable currency selector of the job description form:
// a surface with a filter field or label, and a list of currency options when it is open.
@Composable
fun SelectorMonedaBuscable(
    opciones: List<MonedaSociodemografica>,
    elegida: MonedaSociodemografica?,
    consulta: String,
    abierto: Boolean,
    onAlternar: () -> Unit,
    onFiltrar: (String) -> Unit,
    onElegir: (MonedaSociodemografica) -> Unit
) {
    // The "Moneda" label is emitted before the Surface rather than inside it, so it lands in the
    // caller's column and gets that column's spacing.
    Text(
        text = "Moneda",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
    // Closed, the border is a pill with 50 percent corners. Open, it becomes a 20 dp rounded
    // rectangle, so the list of rows fits under the header inside the same outline.
    val forma = if (abierto) {
        RoundedCornerShape(20.dp)
    } else {
        RoundedCornerShape(50)
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("descripcion-puesto-moneda"),
        shape = forma,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)
    ) {
        Column {
            // When open, the header becomes the filter field, and only the ⌃ text toggles the list
            // closed. The row itself is not clickable here, so taps in the field edit the query
            // instead of closing the list.
            if (abierto) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BasicTextField(
                        value = consulta,
                        onValueChange = onFiltrar,
                        modifier = Modifier
                            .fillMaxWidth(0.9f)
                            .testTag("descripcion-puesto-moneda-filtro"),
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                        singleLine = true
                    )
                    Text(
                        text = "⌃",
                        modifier = Modifier.clickable(onClick = onAlternar),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clickable(onClick = onAlternar)
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The closed header shows the chosen currency's etiqueta, or "Selecciona una
                    // opción" in a dimmer color when nothing has been chosen.
                    Text(
                        text = elegida?.etiqueta ?: "Selecciona una opción",
                        color = if (elegida == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text("⌄", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
                }
            }

            // Rows come from opciones, which the caller has already filtered. A chosen currency
            // hidden by the query therefore has no highlighted row. remember(onElegir, it) keeps
            // each row's click lambda the same while the callback and the currency are unchanged.
            // Each row is tagged with its codigo, for example descripcion-puesto-moneda- followed
            // by that code.
            if (abierto) {
                opciones.forEach {
                    val seleccionada = it == elegida
                    val fondo = if (seleccionada) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surface
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .background(fondo)
                            .clickable(onClick = remember(onElegir, it) { { onElegir(it) } })
                            .padding(horizontal = 8.dp)
                            .testTag("descripcion-puesto-moneda-${it.codigo}"),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onCheckedChange = null makes the checkbox only show the state. Taps on
                        // it reach the row's clickable, so choosing a currency has one path,
                        // onElegir.
                        Checkbox(
                            checked = seleccionada,
                            onCheckedChange = null,
                            colors = CheckboxDefaults.colors(
                                checkedColor = colorResource(R.color.metro_biscay_500),
                                uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                checkmarkColor = colorResource(R.color.metro_shade_01)
                            )
                        )
                        Text(text = it.etiqueta, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }
    }
}

/**
 * A generic single-choice dropdown whose open state belongs to the caller. The header toggles
 * through onAlternar and each row reports its option through onElegir; this composable never
 * changes abierto itself. etiqueta labels the rows, etiquetaElegida the header and identificador
 * the row tags, and the last two default to etiqueta. Selection is matched with ==, so option
 * types need meaningful equality.
 */
@Composable
fun <T> SelectorUnicoLista(
    titulo: String,
    opciones: List<T>,
    elegida: T?,
    etiqueta: (T) -> String,
    etiquetaElegida: (T) -> String = etiqueta,
    identificador: (T) -> String = etiqueta,
    testTag: String,
    abierto: Boolean,
    onAlternar: () -> Unit,
    onElegir: (T) -> Unit,
) {
    Text(
        text = titulo,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        // Pill shape while closed, rounded rectangle while the list is open.
        shape = if (abierto) RoundedCornerShape(20.dp) else RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary),
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(onClick = onAlternar)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The header uses etiquetaElegida, which may differ from the row labels.
                // ResponsabilidadSelector uses this to show "valor. etiqueta" in the header and
                // only the number in each row.
                Text(
                    text = elegida?.let(etiquetaElegida) ?: "Selecciona una opción",
                    color = if (elegida == null) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = if (abierto) "⌃" else "⌄",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            if (abierto) {
                // Each row is tagged testTag-identificador(opcion). With the default identificador
                // that is the label, for example descripcion-puesto-sexo- followed by the label.
                // Two options with the same identifier would get the same tag, and every option
                // equal to elegida is highlighted.
                opciones.forEach { opcion ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .background(
                                if (opcion == elegida) {
                                    MaterialTheme.colorScheme.primaryContainer
                                } else {
                                    MaterialTheme.colorScheme.surface
                                },
                            )
                            .clickable { onElegir(opcion) }
                            .padding(horizontal = 8.dp)
                            .testTag("$testTag-${identificador(opcion)}"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // As in the currency list, the checkbox only mirrors opcion == elegida.
                        // The whole row, through its clickable, is what sends the choice.
                        Checkbox(
                            checked = opcion == elegida,
                            onCheckedChange = null,
                            colors = CheckboxDefaults.colors(
                                checkedColor = colorResource(R.color.metro_biscay_500),
                                checkmarkColor = colorResource(R.color.metro_shade_01),
                                uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            ),
                        )
                        Text(
                            text = etiqueta(opcion),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        }
    }
}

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
    // Functions are drawn in the order of presentacion.funciones. The tools text for each one is
    // looked up through herramientas, which the surface binds to estado.herramientasDe, rather
    // than read from the function object.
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
        presentacion.funciones.forEach { funcion ->
            FuncionPrincipalCampos(funcion, herramientas(funcion.funcion), acciones)
        }
        // A separate add button at section level appears only when ofreceAgregarSinFunciones is
        // set. Otherwise adding is offered, if at all, from inside a function's own block.
        if (presentacion.ofreceAgregarSinFunciones) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                AgregarFuncionButton(acciones)
            }
        }
        if (nivelFaltanteSenalado) {
            Text(
                text = "Selecciona el nivel obligatorio de cada función para continuar.",
                modifier = Modifier.testTag("descripcion-puesto-funciones-nivel-faltante"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Button(
            onClick = acciones.volverAlObjetivo,
            modifier = Modifier.testTag("volver-al-objetivo-general"),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondary,
                contentColor = MaterialTheme.colorScheme.onSecondary
            )
        ) { Text("Volver al objetivo general") }
        // When ofreceContinuar is false, the button to the sociodemographic step is not drawn at
        // all rather than disabled. It uses metro_biscay_500 as its container color instead of the
        // theme's primary.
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

// Draws the fields and action buttons of one main function of a job description form.
@Composable
fun FuncionPrincipalCampos(
    presentacion: FuncionPrincipalPresentacion,
    herramientas: String,
    acciones: DescripcionPuestoAcciones
) {
    // Every action here is keyed by funcion.orden, so orden is what identifies this function to
    // the handlers and in the test tags, for example funcion-principal-2 for the second one.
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
        // Only the function with orden 1 gets the line explaining that it should be the main, most
        // repeated or most relevant function of the job.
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
        CampoDelFormulario(
            rotulo = "Herramientas, software o método con los que se realiza esta función",
            valor = herramientas,
            etiqueta = "funcion-principal-contextos-${funcion.orden}"
        ) { acciones.funcionContextos(funcion.orden, it) }
        NivelRequeridoSelector(
            etiqueta = "funcion-principal-nivel-${funcion.orden}",
            elegido = funcion.nivelRequerido
        ) { acciones.funcionNivel(funcion.orden, it) }
        // The layout depends on which flags the presentation sets. With both, quitar and agregar
        // share one row at opposite ends. With quitar alone, it sits at the start of the column.
        // With agregar alone, it is pushed to the end. With neither, only the divider follows the
        // fields.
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
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/**
 * Every add button, whether inside a function or at section level, carries the same tag
 * add-funcion-principal. Each calls agregarFuncion with no argument, so where the new function
 * goes is decided by the handler.
 */
@Composable
private fun AgregarFuncionButton(acciones: DescripcionPuestoAcciones) {
    ActionButton(
        text = "Agregar función",
        onClick = acciones.agregarFuncion,
        modifier = Modifier.testTag("add-funcion-principal"),
    )
}

/**
 * The outer Box carries the per-function tag remove-funcion-principal- plus orden, while the
 * Button inside always has quitar-funcion. Tests therefore tell the buttons apart by the Box. The
 * click sends orden to quitarFuncion.
 */
@Composable
private fun QuitarFuncionButton(orden: Int, acciones: DescripcionPuestoAcciones) {
    Box(
        modifier = Modifier.testTag("remove-funcion-principal-$orden"),
        contentAlignment = Alignment.TopStart,
    ) {
        Button(
            onClick = { acciones.quitarFuncion(orden) },
            modifier = Modifier.testTag("quitar-funcion"),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondary,
                contentColor = MaterialTheme.colorScheme.onSecondary,
            ),
        ) {
            Text("Quitar función")
        }
    }
}

/**
 * Selector del nivel requerido según la escala de `DescripcionPuestoReglas.ESCALA`. El botón del
 * nivel ya elegido se prefija con ✓; sin selección se muestra "Sin selección" y, con un nivel
 * elegido, su significado debajo de la fila.
 *
 * `etiqueta` distingue los tags de prueba entre distintas instancias del selector.
 */
@Composable
internal fun NivelRequeridoSelector(
    etiqueta: String,
    elegido: Int?,
    onElegir: (Int) -> Unit,
) {
    Text(
        text = "Nivel requerido de experiencia o conocimiento *",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The "Sin selección" warning is drawn above the buttons only while no level is chosen. It
    // blocks nothing here; any check on a missing level is left to the actions.
    if (elegido == null) {
        Text(
            text = "Sin selección",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("$etiqueta-sin-seleccion"),
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(etiqueta),
    ) {
        // Buttons follow DescripcionPuestoReglas.ESCALA and share the row equally through
        // weight(1f). A level with no label gets an empty string. The test tag uses the base label
        // without the ✓, so a button keeps the same tag when it becomes selected.
        DescripcionPuestoReglas.ESCALA.forEach { nivel ->
            val base = EscalaExperiencia.etiqueta(nivel).orEmpty()
            // The ✓ is added only when elegido is not null and equals this level. At most one
            // button is marked, as long as ESCALA has no repeated levels.
            val texto = if (elegido != null && nivel == elegido) "✓ $base" else base
            ActionButton(
                text = texto,
                onClick = { onElegir(nivel) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("$etiqueta-$base"),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
            )
        }
    }
    if (elegido != null) {
        // The meaning text appears only when EscalaExperiencia.significado returns a value for the
        // chosen level. Otherwise nothing is drawn under the row.
        EscalaExperiencia.significado(elegido)?.let { descripcion ->
            Text(
                text = descripcion,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("$etiqueta-significado"),
            )
        }
    }
}

// Labelled outlined text field of the job description form, filling the width and
// carrying `etiqueta` as its test tag.
@Composable
fun CampoDelFormulario(
    rotulo: String,
    valor: String,
    etiqueta: String,
    cambio: (String) -> Unit,
) {
    // A controlled field: valor is shown as given and each edit goes to cambio. The text therefore
    // changes on screen only once the caller passes a new valor.
    OutlinedTextField(
        value = valor,
        onValueChange = cambio,
        label = {
            Text(
                rotulo,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        modifier = Modifier.fillMaxWidth().testTag(etiqueta),
        textStyle = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * These are defined once at top level as function references, so SelectorUnicoLista receives the
 * same instance on every recomposition instead of a new lambda.
 */
internal val EtiquetaSexoSociodemografico: (SexoSociodemografico) -> String = SexoSociodemografico::etiqueta

internal val EtiquetaPeriodicidadSociodemografica: (PeriodicidadSociodemografica) -> String = PeriodicidadSociodemografica::etiqueta
