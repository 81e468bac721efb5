/*
 * Provides the parts of the step-by-step job-description capture: a capped text input, step
 * navigation, a choice row, the schedule review with a per-day dialog, the per-step field editor
 * and the full review record. Every change goes through onEdit, which takes the name of the field
 * to mark as edited by hand (or null) and a pure transform of the CapturaPuesto draft. None of
 * these functions hold the draft themselves. Navigation edits flujo.paso and then calls onSave. A
 * step is a string, sometimes "KEY:functionId", which CampoCaptura splits to pick its field.
 */
package ai.nordaza.mobile

import ai.nordaza.application.ReglasCapturaPuesto
import ai.nordaza.domain.AlcanceViaje
import ai.nordaza.domain.BloqueJornadaDraft
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.DiaSemana
import ai.nordaza.domain.DuracionViajes
import ai.nordaza.domain.EtapaConversacionCaptura
import ai.nordaza.domain.FrecuenciaHorasExtra
import ai.nordaza.domain.FrecuenciaViajes
import ai.nordaza.domain.MonedaPais
import ai.nordaza.domain.NivelAcademico
import ai.nordaza.domain.NivelRequisito
import ai.nordaza.domain.PeriodicidadSalario
import ai.nordaza.domain.RequisitoLicencia
import ai.nordaza.domain.RequisitoVehiculo
import ai.nordaza.domain.RequisitoViaje
import ai.nordaza.domain.RequisitoVisa
import ai.nordaza.domain.TipoCompensacion
import ai.nordaza.domain.TipoVehiculo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Text input of a capture step. Typing past maxCaracteres is refused, but a longer value (for
 * example a dictated one) can still be shortened.
 */
@Composable
internal fun CapturaTexto(
    label: String,
    value: String,
    testTag: String,
    lines: Int = 3,
    maxCaracteres: Int,
    onChange: (String) -> Unit,
) {
    // A change is accepted if it fits the cap or is shorter than the current value. With a cap of
    // 10 and a 14-character value, deleting to 13 is accepted while still over the cap; typing an
    // 11th character into a 10-character value is refused. The counter then reads "14/10".
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= maxCaracteres || it.length < value.length) onChange(it) },
        label = { Text(label) },
        minLines = lines,
        supportingText = { Text("${value.length}/$maxCaracteres") },
        modifier = Modifier.fillMaxWidth().testTag(testTag),
    )
}

/** Moves the capture to `paso` and saves. */
internal fun ir(
    onEdit: (String?, (CapturaPuesto) -> CapturaPuesto) -> Unit,
    onSave: () -> Unit,
    paso: String,
) {
    // The edit runs before the save, so the saved draft already holds the new step. The null field
    // name keeps the step change from marking any field as edited by hand.
    onEdit(null) { it.copy(flujo = it.flujo.copy(paso = paso)) }
    onSave()
}

/**
 * What follows the responsibility (and the hierarchy questions it may open): the proposed
 * functions are chosen first; with neither functions nor candidates the assistant drafts them;
 * once functions exist, the next pending field. `capturado` is the draft with the responsibility
 * already confirmed.
 */
internal fun seguirResponsabilidad(
    puesto: CapturaPuesto,
    onEdit: (String?, (CapturaPuesto) -> CapturaPuesto) -> Unit,
    onSave: () -> Unit,
    onConversation: (EtapaConversacionCaptura, String) -> Unit,
    capturado: CapturaPuesto = puesto,
) {
    // The order of the branches sets priority: existing functions win over candidates, and
    // candidates win over asking the assistant to generate.
    when {
        // siguienteDato reads capturado rather than puesto, so the just-confirmed responsibility
        // counts when the next field is chosen.
        capturado.funciones.isNotEmpty() -> ir(onEdit, onSave, CapturaConversacion.siguienteDato(capturado))
        CapturaConversacion.candidatas(capturado).isNotEmpty() -> {
            // The candidate check above uses capturado, but prepararSeleccion runs on whatever
            // draft onEdit holds.
            onEdit(null, CapturaConversacion::prepararSeleccion)
            onSave()
        }
        else -> onConversation(EtapaConversacionCaptura.GENERAR_FUNCIONES, "")
    }
}

/**
 * A radio-style row where the whole row and the RadioButton share onClick. COMPOSICION_SALARIO
 * also uses it for multi-choice toggling.
 */
@Composable
internal fun OpcionCaptura(
    texto: String,
    detalle: String,
    seleccionada: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().selectable(seleccionada, onClick = onClick).testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(seleccionada, onClick)
        Column {
            Text(texto)
            // A blank detail leaves out the second line.
            if (detalle.isNotBlank()) Text(detalle, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * HORARIO_REVISION: the interpreted schedule, one row per day. Tapping a day edits its start and
 * end; onVolver goes back to the schedule narrative.
 */
@Composable
internal fun HorarioConversacional(
    puesto: CapturaPuesto,
    onEdit: (String?, (CapturaPuesto) -> CapturaPuesto) -> Unit,
    onVolver: () -> Unit,
) {
    // The day whose dialog is open; null means no dialog. This lives only in remember and is never
    // written to the draft.
    var dia by remember { mutableStateOf<DiaSemana?>(null) }
    // The notice appears only when the draft flags that a default schedule was filled in.
    if (puesto.flujo.horarioPorDefecto) {
        Text("No encontramos días u horas en tu respuesta; te proponemos un horario habitual.")
    }
    FranjaDiaNoche()
    // Each day gets the blocks that include it, sorted by entry minute; tapping the day opens its
    // dialog.
    DiaSemana.entries.forEach { day ->
        JornadaDiaVisual(day, puesto.jornada.filter { day in it.dias }.sortedBy { it.entradaMinuto }) { dia = day }
    }
    TextButton(onClick = onVolver, modifier = Modifier.testTag("captura-horario-volver")) {
        Text("Describir el horario de nuevo")
    }
    dia?.let { elegido ->
        val actual = puesto.jornada.filter { elegido in it.dias }.minByOrNull { it.entradaMinuto }
        // Keyed on the chosen day, so picking another day resets both texts to that day's values.
        var entrada by remember(elegido) { mutableStateOf(actual?.let { minutoTexto(it.entradaMinuto) }.orEmpty()) }
        var salida by remember(elegido) { mutableStateOf(actual?.let { minutoTexto(it.salidaMinuto) }.orEmpty()) }
        // Both texts are re-parsed on every recomposition; an invalid text gives null and disables
        // Guardar.
        val inicio = textoMinuto(entrada)
        val fin = textoMinuto(salida)
        // Guardar needs both times to parse and entry before exit, so an overnight shift such as
        // 22:00–06:00 cannot be entered; the !! in its onClick only runs once both have parsed.
        // Both buttons edit through onEdit with a null field and never call onSave.
        AlertDialog(
            onDismissRequest = { dia = null },
            title = { Text(CapturaHorario.dia(elegido)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(entrada, { entrada = it }, label = { Text("Entrada (HH:MM)") }, singleLine = true,
                        modifier = Modifier.testTag("captura-horario-entrada"))
                    OutlinedTextField(salida, { salida = it }, label = { Text("Salida (HH:MM)") }, singleLine = true,
                        modifier = Modifier.testTag("captura-horario-salida"))
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onEdit(null) { reemplazarTramosDia(it, elegido, listOf(BloqueJornadaDraft(setOf(elegido), inicio!!, fin!!))) }
                        dia = null
                    },
                    enabled = inicio != null && fin != null && inicio < fin,
                    modifier = Modifier.testTag("captura-horario-guardar"),
                ) { Text("Guardar") }
            },
            dismissButton = {
                TextButton(
                    onClick = { onEdit(null) { reemplazarTramosDia(it, elegido, emptyList()) }; dia = null },
                    modifier = Modifier.testTag("captura-horario-sin-jornada"),
                ) { Text("Sin jornada") }
            },
        )
    }
}

/**
 * Inverse of textoMinuto. For example, 510 gives "8:30" and 1440 gives "24:00".
 */
private fun minutoTexto(minuto: Int) = "%d:%02d".format(minuto / 60, minuto % 60)

/** "8:30" gives 510; "24:00" gives 1440; anything else gives null. */
private fun textoMinuto(texto: String): Int? {
    val partes = texto.trim().split(':')
    val hora = partes.getOrNull(0)?.toIntOrNull() ?: return null
    // A bare hour counts as zero minutes, so "9" gives 540. Three or more parts, such as
    // "8:30:00", give null.
    val minuto = if (partes.size == 2) partes[1].toIntOrNull() ?: return null else if (partes.size == 1) 0 else return null
    val total = hora * 60 + minuto
    // Minutes are checked on their own, so "8:75" is null, and the total is capped, so "25:00"
    // (1500) is null.
    return total.takeIf { minuto in 0..59 && total in 0..1440 }
}

private fun NivelRequisito.etiqueta() = when (this) {
    NivelRequisito.NO_REQUERIDO -> "No requerido"
    NivelRequisito.DESEABLE -> "Deseable"
    // INDISPENSABLE is shown as "Requerido", not as its own name.
    NivelRequisito.INDISPENSABLE -> "Requerido"
}

/**
 * The input of every step that CapturaPuestoSurfaceContent does not draw itself. Text fields mark
 * their field as edited by hand; choices do not.
 */
@Composable
internal fun CampoCaptura(
    paso: String,
    puesto: CapturaPuesto,
    onEdit: (String?, (CapturaPuesto) -> CapturaPuesto) -> Unit,
) {
    // For "FUNCION:f1", clave is "FUNCION" and funcionId is "f1". Without a colon, funcionId is
    // empty.
    val clave = paso.substringBefore(':')
    val funcionId = paso.substringAfter(':', "")
    val funcion = puesto.funciones.firstOrNull { it.id == funcionId }
    // Local helper: a 3-line field capped at 8000 and tagged with the key. campo is passed to
    // onEdit, so null (as for LICENCIA_TIPO and VEHICULO_OTRO) marks nothing, while function
    // fields pass the full paso with its id.
    @Composable
    fun texto(label: String, value: String, campo: String?, change: (CapturaPuesto, String) -> CapturaPuesto) =
        CapturaTexto(label, value, "captura-campo-$clave", 3, 8_000) { valor -> onEdit(campo) { change(it, valor) } }
    // Choices always edit with a null field, so picking one never marks a field as edited by hand;
    // the tag embeds the value's toString.
    @Composable
    fun <T> opciones(valores: List<Pair<T, String>>, elegida: T?, change: (CapturaPuesto, T) -> CapturaPuesto) =
        valores.forEach { (valor, etiqueta) ->
            OpcionCaptura(etiqueta, "", valor == elegida, "captura-opcion-$clave-$valor") { onEdit(null) { change(it, valor) } }
        }
    // One list of experience levels serves both EXPERIENCIA_OBJETIVO and NIVEL_FUNCION.
    val niveles = ReglasCapturaPuesto.OPCIONES_EXPERIENCIA.map { it.valor to it.etiqueta }
    val requisitos = NivelRequisito.entries.map { it to it.etiqueta() }
    // An unknown key draws nothing, and so do the function keys when no function matches
    // funcionId.
    when (clave) {
        "NOMBRE" -> texto("Nombre del puesto", puesto.nombre, "NOMBRE") { d, v -> d.copy(nombre = v) }
        "NOMBRE_ORGANIZACION" -> texto("Nombre de tu organización", puesto.contexto.nombreOrganizacion, clave) { d, v ->
            d.copy(contexto = d.contexto.copy(nombreOrganizacion = v))
        }
        "ACTIVIDAD_PRINCIPAL" -> texto("Actividad de tu organización", puesto.contexto.actividadPrincipal, clave) { d, v ->
            d.copy(contexto = d.contexto.copy(actividadPrincipal = v))
        }
        "DESCRIPCION_BREVE" -> texto("Descripción breve de tu negocio", puesto.contexto.descripcionBreve, clave) { d, v ->
            d.copy(contexto = d.contexto.copy(descripcionBreve = v))
        }
        "PAIS" -> SelectorPaises(MonedaPais.paisesEfectivos(puesto.contexto), { paises ->
            onEdit("PAIS") { it.copy(contexto = it.contexto.copy(pais = paises.firstOrNull(), paises = paises)) }
        })
        "OBJETIVO" -> texto("Objetivo general", puesto.objetivo, "OBJETIVO") { d, v -> d.copy(objetivo = v) }
        "EXPERIENCIA_OBJETIVO" -> opciones(niveles, puesto.experienciaObjetivo) { d, v -> d.copy(experienciaObjetivo = v) }
        "RESPONSABILIDAD" -> opciones(EscalaResponsabilidad.OPCIONES.map { it.valor to it.etiqueta }, puesto.responsabilidad) { d, v ->
            CapturaConversacion.elegirResponsabilidad(d, v)
        }
        "FUNCION" -> if (funcion != null) texto("Función", funcion.texto, paso) { d, v ->
            d.copy(funciones = d.funciones.map { if (it.id == funcionId) it.copy(texto = v) else it })
        }
        "DETALLE_FUNCION" -> if (funcion != null) {
            // Details already given for other functions are offered as one-tap choices. Unlike
            // opciones, picking one passes paso and so marks the detail as edited by hand.
            CapturaConversacion.detallesAnteriores(puesto, funcionId).forEachIndexed { indice, anterior ->
                OpcionCaptura(anterior, "", funcion.detalle == anterior, "captura-detalle-anterior-$indice") {
                    onEdit(paso) { d -> d.copy(funciones = d.funciones.map { if (it.id == funcionId) it.copy(detalle = anterior) else it }) }
                }
            }
            // Free text sits below the earlier details and edits the same detalle value.
            texto("Herramientas o método", funcion.detalle, paso) { d, v ->
                d.copy(funciones = d.funciones.map { if (it.id == funcionId) it.copy(detalle = v) else it })
            }
        }
        "NIVEL_FUNCION" -> opciones(niveles, funcion?.nivel) { d, v ->
            d.copy(funciones = d.funciones.map { if (it.id == funcionId) it.copy(nivel = v) else it })
        }
        "FORMACION_MINIMO" -> opciones(NivelAcademico.entries.map { it to it.etiqueta }, puesto.formacion.minimo) { d, v ->
            CapturaConversacion.elegirNivelAcademico(d, clave, v)
        }
        "FORMACION_MAXIMO" -> opciones(NivelAcademico.entries.map { it to it.etiqueta }, puesto.formacion.maximo) { d, v ->
            CapturaConversacion.elegirNivelAcademico(d, clave, v)
        }
        "FORMACIONES_ACEPTABLES" -> texto("Carreras o áreas admitidas", puesto.formacion.formacionesAceptables, clave) { d, v ->
            d.copy(formacion = d.formacion.copy(formacionesAceptables = v))
        }
        "MONEDA" -> opciones(MonedaPais.opciones(puesto.contexto).map { it to it }, puesto.salario.moneda) { d, v ->
            d.copy(salario = d.salario.copy(moneda = v))
        }
        "PERIODICIDAD" -> opciones(PeriodicidadSalario.entries.map { it to it.etiquetaOferta() }, puesto.salario.periodicidad) { d, v ->
            d.copy(salario = d.salario.copy(periodicidad = v))
        }
        "SALARIO_MINIMO", "SALARIO_MAXIMO" -> {
            // One branch serves both salary bounds; minimo decides which bound is read and
            // written.
            val minimo = clave == "SALARIO_MINIMO"
            val locale = Locale("es")
            // The TextFieldValue keeps the cursor across recompositions. It is keyed only on
            // clave, so it resets when moving between minimum and maximum, but not when the
            // draft's amount changes some other way.
            var importe by remember(clave) {
                mutableStateOf(TextFieldValue(CapturaImporte.mostrar(if (minimo) puesto.salario.minimo else puesto.salario.maximo, locale)))
            }
            // CapturaImporte.editar shapes the visible text, and the amount saved is parsed from
            // that shaped text. The edit passes a null field, so salary amounts are never marked
            // as edited by hand.
            OutlinedTextField(
                value = importe,
                onValueChange = { siguiente ->
                    importe = CapturaImporte.editar(importe, siguiente, locale)
                    val valor = CapturaImporte.valor(importe.text)
                    onEdit(null) { it.copy(salario = if (minimo) it.salario.copy(minimo = valor) else it.salario.copy(maximo = valor)) }
                },
                label = { Text(if (minimo) "Salario mínimo" else "Salario máximo") },
                prefix = { Text(simboloOferta(puesto.salario.moneda, locale)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("captura-campo-$clave"),
            )
        }
        "COMPOSICION_SALARIO" -> listOf(
            TipoCompensacion.BASE to "Salario base",
            TipoCompensacion.COMISIONES to "Comisiones",
            TipoCompensacion.BONIFICACIONES to "Bonificaciones",
        ).forEach { (tipo, etiqueta) ->
            val elegida = tipo in puesto.condiciones.compensaciones
            // Radio rows used as toggles: tapping removes the type if present and adds it
            // otherwise, reading the current draft d rather than puesto.
            OpcionCaptura(etiqueta, "", elegida, "captura-opcion-$clave-$tipo") {
                onEdit(null) { d ->
                    val actuales = d.condiciones.compensaciones
                    d.copy(condiciones = d.condiciones.copy(compensaciones = if (tipo in actuales) actuales - tipo else actuales + tipo))
                }
            }
        }
        "HORAS_EXTRA" -> opciones(FrecuenciaHorasExtra.entries.map { it to it.etiqueta }, puesto.horasExtra) { d, v -> d.copy(horasExtra = v) }
        "HORAS_EXTRA_DETALLE" -> texto("Casos y frecuencia", puesto.horasExtraDetalle, clave) { d, v -> d.copy(horasExtraDetalle = v) }
        "VIAJES" -> {
            val viajes = puesto.condiciones.viajes
            // From capture version 2 on, DESEABLE is hidden for travel. A new level keeps the
            // scope and frequency detail already on the draft.
            opciones(requisitos.filter { puesto.versionCaptura < 2 || it.first != NivelRequisito.DESEABLE }, viajes?.nivel) { d, v ->
                d.copy(condiciones = d.condiciones.copy(viajes = RequisitoViaje(v, d.condiciones.viajes?.alcance, d.condiciones.viajes?.detalleFrecuenciaDuracion)))
            }
            // The scope question appears only after travel is set to something other than
            // NO_REQUERIDO; the scope update uses ?.copy, so it does nothing when viajes is null.
            if (viajes != null && viajes.nivel != NivelRequisito.NO_REQUERIDO) {
                Text(CapturaConversacion.pregunta("VIAJES_ALCANCE", puesto))
                opciones(
                    listOf(AlcanceViaje.DENTRO_DEL_PAIS to "Dentro del país", AlcanceViaje.FUERA_DEL_PAIS to "Fuera del país", AlcanceViaje.AMBOS to "Ambos"),
                    viajes.alcance,
                ) { d, v -> d.copy(condiciones = d.condiciones.copy(viajes = d.condiciones.viajes?.copy(alcance = v))) }
            }
        }
        "VIAJES_FRECUENCIA" -> opciones(FrecuenciaViajes.entries.map { it to it.etiqueta }, puesto.frecuenciaViajes) { d, v -> d.copy(frecuenciaViajes = v) }
        "VIAJES_DURACION" -> opciones(DuracionViajes.entries.map { it to it.etiqueta }, puesto.duracionViajes) { d, v -> d.copy(duracionViajes = v) }
        "VISA" -> opciones(requisitos, puesto.condiciones.visa?.nivel) { d, v ->
            d.copy(condiciones = d.condiciones.copy(visa = RequisitoVisa(v, d.condiciones.visa?.paises.orEmpty())))
        }
        "VISA_PAISES" -> SelectorPaises(puesto.condiciones.visa?.paises.orEmpty(), { paises ->
            onEdit(null) { d -> d.copy(condiciones = d.condiciones.copy(visa = d.condiciones.visa?.copy(paises = paises))) }
        })
        "LICENCIA" -> opciones(requisitos, puesto.condiciones.licencia?.nivel) { d, v ->
            d.copy(condiciones = d.condiciones.copy(licencia = RequisitoLicencia(v, d.condiciones.licencia?.tipo)))
        }
        "LICENCIA_TIPO" -> texto("Tipo de licencia", puesto.condiciones.licencia?.tipo.orEmpty(), null) { d, v ->
            d.copy(condiciones = d.condiciones.copy(licencia = d.condiciones.licencia?.copy(tipo = v)))
        }
        "VEHICULO" -> opciones(requisitos, puesto.condiciones.vehiculo?.nivel) { d, v ->
            d.copy(condiciones = d.condiciones.copy(vehiculo = RequisitoVehiculo(v, d.condiciones.vehiculo?.tipo, d.condiciones.vehiculo?.otroTipo)))
        }
        "VEHICULO_TIPO" -> opciones(
            listOf(TipoVehiculo.AUTOMOVIL to "Automóvil", TipoVehiculo.MOTOCICLETA to "Motocicleta", TipoVehiculo.OTRO to "Otro"),
            puesto.condiciones.vehiculo?.tipo,
        ) { d, v -> d.copy(condiciones = d.condiciones.copy(vehiculo = d.condiciones.vehiculo?.copy(tipo = v))) }
        "VEHICULO_OTRO" -> texto("Otro tipo de vehículo", puesto.condiciones.vehiculo?.otroTipo.orEmpty(), null) { d, v ->
            d.copy(condiciones = d.condiciones.copy(vehiculo = d.condiciones.vehiculo?.copy(otroTipo = v)))
        }
        "OBSERVACIONES" -> texto("Observaciones", puesto.condiciones.observaciones.orEmpty(), clave) { d, v ->
            d.copy(condiciones = d.condiciones.copy(observaciones = v))
        }
    }
}

/**
 * The whole description as a record, by section. Texts are edited in place, so an edit made at
 * the final review stays at the final review; organization texts only when editarOrganizacion.
 */
@Composable
internal fun FichaCaptura(
    puesto: CapturaPuesto,
    onEdit: (String?, (CapturaPuesto) -> CapturaPuesto) -> Unit,
    editarOrganizacion: Boolean,
    onEditarJerarquia: () -> Unit,
) {
    // In a simplified description, the per-function "Herramientas o método" fields are hidden.
    val simplificada = ReglasCapturaPuesto().esDescripcionSimplificada(puesto)
    @Composable
    fun seccion(titulo: String) = Text("${emojiSeccionCaptura(titulo)} $titulo", style = MaterialTheme.typography.titleMedium)
    // Unlike CampoCaptura's helper, every call here passes a field name, so every text edit in the
    // record marks its field as edited by hand; fields are 2 lines.
    @Composable
    fun texto(label: String, value: String, campo: String, change: (CapturaPuesto, String) -> CapturaPuesto) =
        CapturaTexto(label, value, "captura-ficha-$campo", 2, 8_000) { valor -> onEdit(campo) { change(it, valor) } }
    Column(Modifier.fillMaxWidth().testTag("captura-ficha"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        seccion("Tu organización")
        // Organization texts are editable only with editarOrganizacion; otherwise a read-only
        // summary is shown.
        if (editarOrganizacion) {
            texto("Nombre de tu organización", puesto.contexto.nombreOrganizacion, "NOMBRE_ORGANIZACION") { d, v ->
                d.copy(contexto = d.contexto.copy(nombreOrganizacion = v))
            }
            texto("Actividad de tu organización", puesto.contexto.actividadPrincipal, "ACTIVIDAD_PRINCIPAL") { d, v ->
                d.copy(contexto = d.contexto.copy(actividadPrincipal = v))
            }
            texto("Descripción breve de tu negocio", puesto.contexto.descripcionBreve, "DESCRIPCION_BREVE") { d, v ->
                d.copy(contexto = d.contexto.copy(descripcionBreve = v))
            }
        } else {
            Text(CapturaOrganizacion.resumen(puesto.contexto))
        }
        seccion("Objetivo y responsabilidad")
        texto("Nombre del puesto", puesto.nombre, "NOMBRE") { d, v -> d.copy(nombre = v) }
        texto("Objetivo general", puesto.objetivo, "OBJETIVO") { d, v -> d.copy(objetivo = v) }
        // Shown only when a responsibility is set and EscalaResponsabilidad has an option for it.
        puesto.responsabilidad?.let { EscalaResponsabilidad.opcion(it) }?.let { Text("Responsabilidad: ${it.etiqueta}") }
        // Moves the step to JERARQUIA_SUPERIOR and then hands over to the caller; unlike ir, this
        // does not call onSave.
        TextButton(
            onClick = {
                onEdit(null) { it.copy(flujo = it.flujo.copy(paso = "JERARQUIA_SUPERIOR")) }
                onEditarJerarquia()
            },
            modifier = Modifier.testTag("captura-ficha-jerarquia"),
        ) { Text("Editar jerarquía") }
        seccion("Funciones principales")
        puesto.funciones.forEach { funcion ->
            texto("Función", funcion.texto, "FUNCION:${funcion.id}") { d, v ->
                d.copy(funciones = d.funciones.map { if (it.id == funcion.id) it.copy(texto = v) else it })
            }
            if (!simplificada) texto("Herramientas o método", funcion.detalle, "DETALLE_FUNCION:${funcion.id}") { d, v ->
                d.copy(funciones = d.funciones.map { if (it.id == funcion.id) it.copy(detalle = v) else it })
            }
            TextButton(
                onClick = { onEdit(null) { d -> d.copy(funciones = d.funciones.filterNot { it.id == funcion.id }) } },
                modifier = Modifier.testTag("captura-ficha-quitar-${funcion.id}"),
            ) { Text("Quitar función") }
        }
        seccion("Formación")
        // With both levels, the text reads "minimum a maximum"; with one level, just that one;
        // with none, empty.
        Text(listOfNotNull(puesto.formacion.minimo?.etiqueta, puesto.formacion.maximo?.etiqueta).joinToString(" a "))
        // The admitted careers field appears only when CapturaConversacion.campoVisible allows it
        // for this draft.
        if (CapturaConversacion.campoVisible("FORMACIONES_ACEPTABLES", puesto)) {
            texto("Carreras o áreas admitidas", puesto.formacion.formacionesAceptables, "FORMACIONES_ACEPTABLES") { d, v ->
                d.copy(formacion = d.formacion.copy(formacionesAceptables = v))
            }
        }
        seccion("Jornada y salario")
        Text(CapturaHorario.resumen(puesto))
        val simbolo = simboloOferta(puesto.salario.moneda, Locale("es"))
        // Amounts are joined with " a ". With only a maximum, the text is that amount alone; with
        // no amounts but a periodicity, the line starts with " · ".
        Text(
            listOfNotNull(
                puesto.salario.minimo?.let { "$simbolo ${CapturaImporte.mostrar(it, Locale("es"))}" },
                puesto.salario.maximo?.let { "$simbolo ${CapturaImporte.mostrar(it, Locale("es"))}" },
            ).joinToString(" a ") + (puesto.salario.periodicidad?.let { " · ${it.etiquetaOferta()}" } ?: ""),
        )
        seccion("Condiciones")
        // Null conditions are left out; the vehicle line shows only the level, without its type.
        puesto.condiciones.viajes?.let { Text("Viajes: ${it.nivel.etiqueta()}") }
        puesto.condiciones.visa?.let { Text("Visa: ${it.nivel.etiqueta()} ${it.paises.joinToString(", ")}") }
        puesto.condiciones.licencia?.let { Text("Licencia: ${it.nivel.etiqueta()} ${it.tipo.orEmpty()}") }
        puesto.condiciones.vehiculo?.let { Text("Vehículo: ${it.nivel.etiqueta()}") }
        // Keeps the observations field shown once typing starts, even if it is cleared to blank.
        // The flag is set inside the transform, so it changes when onEdit runs it, and it resets
        // when this record leaves composition.
        var observacionesEnEdicion by remember { mutableStateOf(false) }
        // Until then, the field appears only when the draft already holds non-blank observations.
        if (observacionesEnEdicion || !puesto.condiciones.observaciones.isNullOrBlank()) {
            texto("Observaciones", puesto.condiciones.observaciones.orEmpty(), "OBSERVACIONES") { d, v ->
                observacionesEnEdicion = true
                d.copy(condiciones = d.condiciones.copy(observaciones = v))
            }
        }
    }
}
