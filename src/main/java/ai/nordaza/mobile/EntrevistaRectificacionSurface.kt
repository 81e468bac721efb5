/*
 * Renders the parts of an interview screen that show a work reference and correct a verified
 * answer, and it checks the resulting draft. ReferenciaEnEntrevista shows a reference and edits
 * its optional start month, end month and end reason. The months are stored as "yyyy-MM" text,
 * which FechaLaboralReferencia builds with fechaLaboralCompleta from two SelectorFechaLaboral
 * dropdowns. RectificacionEntrevista picks an editor by editor.tipo and sends each edit to change
 * as an encoded ValorEntrevista, using a restore sentinel to mean "use the original answer". The
 * helpers convert between stored values and shown text, and validarBorradorEntrevista checks the
 * same formats again and returns the first error message or null.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.NivelAcademico
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Month names in calendar order; an index plus one is the month number, which
 * FechaLaboralReferencia and fechaLaboralVisible both rely on.
 */
internal val mesesFechaLaboral = listOf(
    "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
    "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre",
)

/**
 * Selectable years run from actual back fifty years, newest first; with actual 2025 that is 2025
 * down to 1975, which is 51 entries.
 */
internal fun aniosFechaLaboral(actual: Int = LocalDate.now().year): List<Int> =
    (actual downTo actual - 50).toList()

/**
 * Returns "yyyy-MM" only when both parts are set and the year is selectable, otherwise null so
 * nothing is emitted; with actual 2025, (3, 2024) gives "2024-03" and (3, 1970) gives null.
 */
internal fun fechaLaboralCompleta(mes: Int?, anio: Int?, actual: Int = LocalDate.now().year): String? =
    if (mes != null && mes in 1..12 && anio != null && anio in aniosFechaLaboral(actual)) {
        YearMonth.of(anio, mes).toString()
    } else {
        null
    }

/**
 * Turns "2024-03" into "Marzo de 2024"; text that YearMonth cannot parse is shown unchanged.
 */
internal fun fechaLaboralVisible(value: String): String =
    runCatching { YearMonth.parse(value) }
        .map { "${mesesFechaLaboral[it.monthValue - 1]} de ${it.year}" }
        .getOrDefault(value)

/**
 * Shows one reference read-only plus its editable note without holding the note itself: each edit
 * passes a copy of note to change, so the caller must pass the new note back in for the fields to
 * update.
 */
@Composable
internal fun ReferenciaEnEntrevista(
    reference: ReferenciaEntrevista,
    note: NotaReferenciaEntrevista,
    enabled: Boolean,
    change: (NotaReferenciaEntrevista) -> Unit,
) {
    HorizontalDivider()
    Text("Referencia laboral", style = MaterialTheme.typography.titleMedium)
    Text(reference.lugar, Modifier.testTag("entrevista-referencia-lugar"), style = MaterialTheme.typography.bodyLarge)
    reference.nombreJefe?.let { Text("Jefe inmediato: $it") }
    reference.telefonoJefe?.let {
        Text("Teléfono de referencia: $it", Modifier.testTag("entrevista-referencia-telefono"))
    }
    // Authorisation has three states, and only a refusal is drawn in the error colour.
    val autorizacion = when (reference.autoriza) {
        true -> "Se autorizó solicitud de referencia"
        false -> "No se autorizó solicitud de referencia"
        null -> "Autorización no declarada"
    }
    Text(
        autorizacion,
        color = if (reference.autoriza == false) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
    Text(
        "Fechas y motivo de finalización son opcionales. Se comparten en las actividades que utilizan esta referencia.",
        style = MaterialTheme.typography.bodySmall,
    )
    // Both date pickers share referenceId, so the field name is what keeps their saved state and
    // test tags apart.
    FechaLaboralReferencia(
        label = "Inicio de la relación laboral (opcional)",
        saved = note.inicioMes,
        referenceId = reference.referenciaId,
        field = "inicio",
        enabled = enabled,
    ) { change(note.copy(inicioMes = it)) }
    FechaLaboralReferencia(
        label = "Finalización de la relación laboral (opcional)",
        saved = note.finMes,
        referenceId = reference.referenciaId,
        field = "fin",
        enabled = enabled,
    ) { change(note.copy(finMes = it)) }
    // The end reason is cut to 6,000 characters on each keystroke, and a null reason is shown as
    // an empty field.
    OutlinedTextField(
        value = note.motivoFinalizacion.orEmpty(),
        onValueChange = { change(note.copy(motivoFinalizacion = it.take(6_000))) },
        label = { Text("Motivo de finalización (opcional)") },
        minLines = 2,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().testTag("entrevista-referencia-motivo"),
    )
}

/**
 * Edits one optional month as two dropdowns; month and year stay local until both are chosen, then
 * a complete "yyyy-MM" goes to change, and clearing sends an empty string.
 */
@Composable
private fun FechaLaboralReferencia(
    label: String,
    saved: String?,
    referenceId: String,
    field: String,
    enabled: Boolean,
    change: (String) -> Unit,
) {
    val actual = LocalDate.now().year
    val anios = aniosFechaLaboral(actual)
    // A saved value that is blank or not valid yyyy-MM leaves original null, so both dropdowns
    // start empty.
    val original = saved?.takeIf { it.isNotBlank() }?.let { runCatching { YearMonth.parse(it) }.getOrNull() }
    // Mantiene la selección de mes y año mientras no cambie la fecha guardada.
    var mes by rememberSaveable(referenceId, field, saved) { mutableStateOf(original?.monthValue) }
    // A saved year outside the fifty-year range is not preselected, so anio stays null and the
    // saved text is shown above the dropdowns instead.
    var anio by rememberSaveable(referenceId, field, saved) {
        mutableStateOf(original?.year?.takeIf { it in anios })
    }

    // Emits only a complete date that differs from saved, so picking just a month sends nothing
    // upstream; because saved is a rememberSaveable key, an emitted value that comes back as the
    // new saved resets mes and anio from it.
    fun emitir() {
        fechaLaboralCompleta(mes, anio, actual)?.takeIf { it != saved }?.let(change)
    }

    Column(Modifier.fillMaxWidth().testTag("entrevista-referencia-$field"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        // For example, saved "1960-05" with actual 2025 parses, but its year is not in anios, so
        // it is shown as text.
        if (!saved.isNullOrBlank() && (original == null || original.year !in anios)) {
            // Muestra la fecha guardada cuando no cabe en los selectores.
            Text(
                "Fecha guardada: ${fechaLaboralVisible(saved)}",
                Modifier.testTag("entrevista-referencia-$field-guardada"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SelectorFechaLaboral(
                label = "Mes",
                selected = mes?.let { mesesFechaLaboral[it - 1] },
                options = mesesFechaLaboral,
                tag = "entrevista-referencia-$field-mes",
                enabled = enabled,
                modifier = Modifier.weight(1f),
            ) {
                // The option text maps back to its month number, so "Marzo" becomes 3.
                mes = mesesFechaLaboral.indexOf(it) + 1
                emitir()
            }
            SelectorFechaLaboral(
                label = "Año",
                selected = anio?.toString(),
                options = anios.map(Int::toString),
                tag = "entrevista-referencia-$field-anio",
                enabled = enabled,
                modifier = Modifier.weight(1f),
            ) {
                // The year options are built from anios, so the chosen text parses back to the
                // year.
                anio = it.toInt()
                emitir()
            }
        }
        // The clear button appears whenever a month or year is picked locally or a value is saved.
        if (mes != null || anio != null || !saved.isNullOrBlank()) {
            // The local picks are always reset, but change("") is sent only when a saved value
            // exists; mesEntrevistaValido accepts that blank.
            TextButton(
                onClick = {
                    mes = null
                    anio = null
                    if (!saved.isNullOrBlank()) change("")
                },
                enabled = enabled,
                modifier = Modifier.testTag("entrevista-referencia-$field-limpiar"),
            ) { Text("Limpiar fecha") }
        }
    }
}

/**
 * A button shows the selection or a placeholder and opens a menu of options; choose receives the
 * text of the picked option.
 */
@Composable
private fun SelectorFechaLaboral(
    label: String,
    selected: String?,
    options: List<String>,
    tag: String,
    enabled: Boolean,
    modifier: Modifier,
    choose: (String) -> Unit,
) {
    // The open state uses remember, not rememberSaveable, so it is not restored after recreation.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Box {
            OutlinedButton(
                onClick = { expanded = true },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth().testTag(tag),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Text(selected ?: "Seleccionar…", Modifier.weight(1f))
                Icon(Icons.Default.KeyboardArrowDown, "Mostrar opciones de $label", Modifier.size(20.dp))
            }
            // Disabling the control also hides a menu that is already open.
            DropdownMenu(expanded = expanded && enabled, onDismissRequest = { expanded = false }) {
                // Each item's test tag is the button tag plus the option text.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick = { expanded = false; choose(option) },
                        modifier = Modifier.testTag("$tag-opcion-$option"),
                    )
                }
            }
        }
    }
}

/**
 * Shows the rectification control for one verified field and draws nothing when the check has no
 * editor; the confirmed value belongs to the caller and is changed only through change.
 */
@Composable
internal fun RectificacionEntrevista(
    check: DatoVerificacionEntrevista,
    answer: VerificacionEntrevista,
    enabled: Boolean,
    change: (ValorEntrevista?) -> Unit,
) {
    val editor = check.editor ?: return
    // The panel starts open when a confirmed value already exists, and its open state resets only
    // when the field changes.
    var abierto by remember(check.campo) { mutableStateOf(answer.valorConfirmado != null) }
    // The sentinel {"restaurar":true} means "use the original" and is matched as exact JSON text.
    val restaurado = answer.valorConfirmado?.json == "{\"restaurar\":true}"
    // The editors show the original answer both when nothing is confirmed and after a restore.
    val valor = if (restaurado || answer.valorConfirmado == null) {
        editor.valorOriginal
    } else {
        answer.valorConfirmado
    }

    // The "rectified" heading appears only for a real confirmed value, not for the restore
    // sentinel.
    if (answer.valorConfirmado != null && !restaurado) {
        Text("Respuesta rectificada en entrevista", style = MaterialTheme.typography.labelLarge)
        if (!abierto) Text(check.textoConfirmado ?: textoValorEntrevista(valor))
    }
    // Opening with nothing confirmed sends the original as the first confirmed value, so the draft
    // holds a value the validators check even if the user edits nothing.
    TextButton(
        onClick = {
            abierto = !abierto
            if (abierto && answer.valorConfirmado == null) change(editor.valorOriginal)
        },
        enabled = enabled,
        modifier = Modifier.testTag("entrevista-rectificar-${check.campo}"),
    ) { Text(if (abierto) "Ocultar rectificación" else "Rectificar") }

    if (!abierto) return
    Column(
        Modifier.testTag("entrevista-editor-${check.campo}"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("La respuesta original se conserva. Registra aquí lo confirmado durante la entrevista.", style = MaterialTheme.typography.bodySmall)
        // The editor kind is chosen by the exact tipo text, and any unlisted tipo falls through to
        // the plain text field.
        when (editor.tipo) {
            "SI_NO", "OPCIONES" -> editor.opciones.forEach { opcion ->
                FilterChip(
                    selected = valor == opcion.valor,
                    onClick = { change(opcion.valor) },
                    label = { Text(opcion.etiqueta) },
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                )
            }
            "FECHA" -> {
                // A stored ISO date is shown as dd/MM/yyyy, and partial input kept in the value
                // comes back unchanged.
                val fechaVisible = fechaRectificadaVisible(textoValorEntrevista(valor))
                // Each keystroke is normalised by fechaRectificadaIso, so typing 12112026 stores
                // "2026-11-12", while "1211" stays "12/11" until it is complete.
                OutlinedTextField(
                    value = fechaVisible,
                    onValueChange = { change(EntrevistaEstructuradaJson.valor(fechaRectificadaIso(it))) },
                    label = { Text("Fecha confirmada (dd/mm/aaaa)") },
                    enabled = enabled,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    placeholder = { Text("12/11/2026") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            "ESTUDIOS" -> {
                // A value that is not an object gives an empty one, so no level is selected and
                // the career field starts blank.
                val datos = valorObjetoEntrevista(valor)
                // Each edit copies datos before put, because JSONObject.put changes the object in
                // place and datos is what this composition renders from.
                NivelAcademico.entries.forEach { nivel ->
                    FilterChip(
                        selected = datos.optString("nivelAcademico") == nivel.name,
                        onClick = {
                            change(
                                EntrevistaEstructuradaJson.valor(
                                    JSONObject(datos.toString()).put("nivelAcademico", nivel.name),
                                ),
                            )
                        },
                        label = { Text(nivel.etiqueta) },
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    )
                }
                // Editing the career uses the same copy, so the chosen nivelAcademico is kept.
                OutlinedTextField(
                    value = datos.optString("carrera"),
                    onValueChange = {
                        change(EntrevistaEstructuradaJson.valor(JSONObject(datos.toString()).put("carrera", it)))
                    },
                    label = { Text("Carrera o titulación") },
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            "DISPONIBILIDAD" -> {
                val datos = valorObjetoEntrevista(valor)
                // Each option's value is read as text and compared with the stored "tipo".
                editor.opciones.forEach { opcion ->
                    val tipo = textoValorEntrevista(opcion.valor)
                    // Picking a type builds a new object in which only "OTRO" keeps a date,
                    // carrying over the previous one, or "" when it was missing or JSON null;
                    // every other type stores a JSON null date.
                    FilterChip(
                        selected = datos.optString("tipo") == tipo,
                        onClick = {
                            change(
                                EntrevistaEstructuradaJson.valor(
                                    JSONObject()
                                        .put("tipo", tipo)
                                        .put("fecha", if (tipo == "OTRO") (if (datos.isNull("fecha")) "" else datos.optString("fecha")) else JSONObject.NULL),
                                ),
                            )
                        },
                        label = { Text(opcion.etiqueta) },
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    )
                }
                // The date field shows for three tipo values, and each edit is cut to ten
                // characters, the length of aaaa-mm-dd.
                if (datos.optString("tipo") in setOf("OTRO", "OTRA_FECHA", "FECHA")) {
                    OutlinedTextField(
                        value = datos.optString("fecha"),
                        onValueChange = {
                            change(EntrevistaEstructuradaJson.valor(JSONObject(datos.toString()).put("fecha", it.take(10))))
                        },
                        label = { Text("Otra fecha (aaaa-mm-dd)") },
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            "DIRECCION" -> {
                // Reutiliza el selector de ubicación de la vacante.
                val datos = valorObjetoEntrevista(valor)
                // The country is kept as stored text, or "" when it is missing.
                val pais = datos.optString("pais")
                // A city object is rebuilt only when a ciudadId is stored. Missing coordinates
                // fall back to 0.0 and paisCodigo is left empty.
                val ciudad = datos.optString("ciudadId").takeIf(String::isNotBlank)?.let { id ->
                    CiudadVacante(
                        id = id,
                        paisCodigo = "",
                        nombre = datos.optString("ciudad"),
                        region = datos.optString("region"),
                        latitud = datos.optDouble("latitud", 0.0),
                        longitud = datos.optDouble("longitud", 0.0),
                    )
                }
                // The country list is each ISO country name in Spanish plus the stored pais, so a
                // stored name outside that set can still be chosen; blanks are dropped and the
                // list is deduplicated and sorted.
                UbicacionVacanteEditor(
                    paises = (
                        Locale.getISOCountries().map { codigo ->
                            Locale("", codigo).getDisplayCountry(Locale.forLanguageTag("es"))
                        } + pais
                    ).filter(String::isNotBlank).distinct().sorted(),
                    formulario = FormularioVacante(
                        paisUbicacion = pais,
                        ciudadUbicacion = ciudad,
                        ubicacion = ciudad?.let {
                            // A rebuilt city is shown as a city-precision location with its stored
                            // id.
                            UbicacionVacante(
                                pais = pais,
                                ciudad = it.nombre,
                                region = it.region,
                                latitud = it.latitud,
                                longitud = it.longitud,
                                precision = PrecisionUbicacion.CIUDAD,
                                ciudadId = it.id,
                            )
                        },
                    ),
                    enabled = enabled,
                ) { actualizado ->
                    val valorActualizado = JSONObject(datos.toString()).put("pais", actualizado.paisUbicacion)
                    // With a city, coordinates come from the selected location when there is one
                    // and otherwise from the catalogue entry, and precision records whether that
                    // selection was exact; with no city, the city fields and coordinates are
                    // removed so old values do not remain.
                    actualizado.ciudadUbicacion?.let { catalogo ->
                        val seleccionada = actualizado.ubicacion
                        valorActualizado
                            .put("ciudadId", catalogo.id)
                            .put("ciudad", catalogo.nombre)
                            .put("region", catalogo.region)
                            .put("latitud", seleccionada?.latitud ?: catalogo.latitud)
                            .put("longitud", seleccionada?.longitud ?: catalogo.longitud)
                            .put(
                                "precision",
                                if (seleccionada?.precision == PrecisionUbicacion.EXACTA) "EXACTA" else "CIUDAD",
                            )
                    } ?: listOf("ciudadId", "ciudad", "region", "latitud", "longitud")
                        .forEach(valorActualizado::remove)
                    // The whole updated address object replaces the confirmed value on every
                    // change.
                    change(EntrevistaEstructuradaJson.valor(valorActualizado))
                }
                Text(
                    "Puedes detallar la dirección o aclaraciones en las observaciones de esta pregunta.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            else -> {
                // The "No declarado" placeholder from textoValorEntrevista becomes an empty field
                // rather than text the user would edit.
                val texto = textoValorEntrevista(valor).let { if (it == "No declarado") "" else it }
                // MONTO and TEXTO change only the label and height; all free text is stored as a
                // string cut to 6,000 characters, and MONTO digits are checked later in
                // validarBorradorEntrevista.
                OutlinedTextField(
                    value = texto,
                    onValueChange = { change(EntrevistaEstructuradaJson.valor(it.take(6_000))) },
                    label = { Text(if (editor.tipo == "MONTO") "Monto confirmado" else "Respuesta confirmada") },
                    minLines = if (editor.tipo == "TEXTO") 2 else 1,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // Restore sends the sentinel rather than the original value and closes the panel.
        TextButton(onClick = { change(ValorEntrevista("{\"restaurar\":true}")); abierto = false }, enabled = enabled) {
            Text("Restaurar original")
        }
    }
}

/**
 * Absent or null-decoded values read "No declarado", booleans read "Sí" or "No", strings are used
 * as they are, and other decoded values go through toString.
 */
internal fun textoValorEntrevista(value: ValorEntrevista?): String =
    when (val decoded = value?.let(EntrevistaEstructuradaJson::valor)) {
        null -> "No declarado"
        is String -> decoded
        is Boolean -> if (decoded) "Sí" else "No"
        else -> decoded.toString()
    }

/**
 * Returns the decoded object, or a new empty one for any other value, so the editors can read keys
 * with optString defaults.
 */
internal fun valorObjetoEntrevista(value: ValorEntrevista?): JSONObject =
    value?.let(EntrevistaEstructuradaJson::valor) as? JSONObject ?: JSONObject()

/**
 * "2026-11-12" becomes "12/11/2026", the placeholder becomes "", and other text, such as partial
 * input "12/11", is returned unchanged.
 */
internal fun fechaRectificadaVisible(value: String): String =
    runCatching {
        LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    }.getOrDefault(if (value == "No declarado") "" else value)

/**
 * Keeps at most eight digits; returns ISO text when they form a real day-month-year date,
 * otherwise the slash-formatted digits, so the field shows what was typed.
 */
internal fun fechaRectificadaIso(value: String): String {
    val digitos = value.filter(Char::isDigit).take(8)
    val visible = buildString {
        digitos.forEachIndexed { index, digit ->
            if (index == 2 || index == 4) append('/')
            append(digit)
        }
    }
    return if (digitos.length == 8) {
        // The digits are read as day, month and year; "31022025" throws in LocalDate.of and falls
        // back to "31/02/2025", which validation later rejects.
        runCatching {
            LocalDate.of(
                digitos.substring(4).toInt(),
                digitos.substring(2, 4).toInt(),
                digitos.substring(0, 2).toInt(),
            ).toString()
        }.getOrDefault(visible)
    } else {
        visible
    }
}

/**
 * A blank month counts as valid because reference months are optional.
 */
internal fun mesEntrevistaValido(value: String?): Boolean =
    value.isNullOrBlank() || runCatching { YearMonth.parse(value) }.isSuccess

/**
 * Checks the draft in a fixed order: reference formats first, then month order, then each
 * confirmed answer in draft order, returning the first message found.
 */
internal fun validarBorradorEntrevista(
    session: SesionEntrevista,
    draft: BorradorEntrevista,
): String? {
    if (draft.referencias.any { !mesEntrevistaValido(it.inicioMes) || !mesEntrevistaValido(it.finMes) }) {
        return "Revisa los meses de referencia; usa aaaa-mm."
    }
    // Compares text: once the format is checked, four-digit-year "yyyy-MM" strings sort like the
    // months, so "2024-02" comes before "2024-11".
    if (draft.referencias.any { !it.inicioMes.isNullOrBlank() && !it.finMes.isNullOrBlank() && it.finMes < it.inicioMes }) {
        return "El mes de finalización no puede ser anterior al de inicio."
    }
    // Answers without a confirmed value, restore sentinels, and fields whose session entry has no
    // editor are skipped.
    draft.verificaciones.forEach { answer ->
        val confirmado = answer.valorConfirmado ?: return@forEach
        if (confirmado.json == "{\"restaurar\":true}") return@forEach
        val editor = session.verificaciones.firstOrNull { it.campo == answer.campo }?.editor ?: return@forEach
        val decoded = EntrevistaEstructuradaJson.valor(confirmado)
        // A decoded value that is not a string makes the cast throw inside runCatching, which also
        // counts as a failure.
        if (editor.tipo == "FECHA" && runCatching { LocalDate.parse(decoded as String) }.isFailure) {
            return "Revisa la fecha confirmada; usa dd/mm/aaaa."
        }
        if (editor.tipo == "MONTO") {
            // Accepts one to twelve digits with no separators and a value greater than zero:
            // "1500" passes, while "0", "1.500" and "-5" fail.
            val monto = (decoded as? String)
                ?.takeIf { Regex("[0-9]{1,12}").matches(it) }
                ?.toBigDecimalOrNull()
            if (monto == null || monto.signum() != 1) return "Indica un monto confirmado mayor que cero, sin separadores."
        }
        // The confirmed value must equal one option's value exactly.
        if (editor.tipo in setOf("OPCIONES", "SI_NO") && editor.opciones.none { it.valor == confirmado }) {
            return "Selecciona una de las opciones de respuesta para la rectificación."
        }
        if (editor.tipo == "ESTUDIOS") {
            val datos = decoded as? JSONObject ?: return "Selecciona el nivel académico confirmado."
            if (NivelAcademico.entries.none { it.name == datos.optString("nivelAcademico") }) {
                return "Selecciona el nivel académico confirmado."
            }
            // valueOf cannot throw here because the name was just checked against entries; levels
            // declared after SECUNDARIA_COMPLETA also require a career, which depends on the
            // enum's declaration order.
            val nivel = NivelAcademico.valueOf(datos.optString("nivelAcademico"))
            if (nivel.ordinal > NivelAcademico.SECUNDARIA_COMPLETA.ordinal && datos.optString("carrera").isBlank()) {
                return "Escribe la carrera o titulación confirmada."
            }
        }
        if (editor.tipo == "DISPONIBILIDAD") {
            val datos = decoded as? JSONObject
                ?: return "Selecciona la disponibilidad confirmada."
            // Only these five tipo codes pass; for "OTRO", getString throws when "fecha" is
            // missing, and runCatching counts that as a failure just like a date that is not
            // yyyy-MM-dd.
            if (datos.optString("tipo") !in setOf("INMEDIATA", "UNA_SEMANA", "DOS_SEMANAS", "TREINTA_DIAS", "OTRO")) {
                return "Selecciona la disponibilidad confirmada."
            }
            if (datos.optString("tipo") == "OTRO" && runCatching { LocalDate.parse(datos.getString("fecha")) }.isFailure) {
                return "Indica la otra fecha de disponibilidad."
            }
        }
        if (editor.tipo == "DIRECCION") {
            val datos = decoded as? JSONObject ?: return "Selecciona país y ciudad para confirmar la residencia."
            val camposRequeridos = listOf("pais", "ciudadId", "ciudad", "region")
            // optDouble returns the NaN default when a key is missing or not numeric, so both
            // coordinates must be present and finite.
            val coordenadasValidas = listOf("latitud", "longitud").all {
                val coordenada = datos.optDouble(it, Double.NaN)
                !coordenada.isNaN() && coordenada.isFinite()
            }
            // The address also needs non-blank country, city id, city name and region.
            if (camposRequeridos.any { datos.optString(it).isBlank() } || !coordenadasValidas) {
                return "Selecciona país y ciudad para confirmar la residencia."
            }
        }
    }
    return null
}
