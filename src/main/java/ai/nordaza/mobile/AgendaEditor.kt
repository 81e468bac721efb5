/*
 * Renders an editor for interview availability as a Compose card: the vacancy's time zone, the
 * interview duration, the modality with its address, platform or link, and a list of date and time
 * ranges. The composable holds no state of its own. Every control builds a changed copy of the
 * incoming draft and passes it to the caller, who is expected to recompose with the new draft.
 * Each recomposition re-runs `validarAgenda`, whose capacity and error drive the summary line and
 * whether saving is allowed. Existing reservations lock the settings that define the slots but
 * leave the link and the ranges editable.
 */
package ai.nordaza.mobile

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Draft state is hoisted: `draft` is read-only here and `onDraft` receives replacement drafts, so
 * edits show only after the caller feeds the new value back. `enabled` gates every input, and
 * `onSave` is invoked only through the save button at the end.
 */
@Composable
fun AgendaEditor(
    draft: BorradorAgenda,
    agenda: AgendaEntrevistas,
    enabled: Boolean,
    onDraft: (BorradorAgenda) -> Unit,
    onSave: () -> Unit,
) {
    val context = LocalContext.current
    // A single preselected candidate with a non-null `reserva` counts as "has reservations". That
    // flag disables the duration, modality, address and platform chips.
    val tieneReservas = agenda.preseleccionados.any { it.reserva != null }
    val zonaHoraria = agenda.zonaHoraria
    // Validation runs on a copy whose zone is taken from the agenda rather than from the draft,
    // with `orEmpty()` covering a null zone. Capacity and error therefore reflect the vacancy's
    // zone even if the draft carries another one.
    val validacion = validarAgenda(
        draft.copy(zonaHoraria = zonaHoraria.orEmpty()),
        agenda.totalPreseleccionados,
        agenda.plan,
    )
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The `if` expression picks the singular or plural noun, so a total of 1 gives
            // "Disponibilidad para 1 candidato" and 3 gives "...3 candidatos".
            Text(
                "Disponibilidad para ${agenda.totalPreseleccionados} " +
                        if (agenda.totalPreseleccionados == 1) "candidato" else "candidatos",
                style = MaterialTheme.typography.titleLarge,
            )
            if (tieneReservas) {
                Text(
                    "Hay horarios reservados. Puedes actualizar el enlace virtual y agregar rangos conservando la configuración y los horarios ya reservados.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Text(
                "Zona horaria de la vacante",
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                agenda.zonaHoraria ?: "No disponible",
                modifier = Modifier.testTag("agenda-zona"),
            )
            Text(
                "Los horarios corresponden a la ubicación de la vacante.",
                style = MaterialTheme.typography.bodySmall,
            )
            // A null zone also keeps the save button disabled further down, so this warning
            // explains why saving is blocked.
            if (agenda.zonaHoraria == null) {
                Text(
                    "No se pudo determinar la zona horaria. Revisa la ubicación de la vacante antes de programar entrevistas.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (agenda.zonaHeredada) {
                Text(
                    "Esta agenda conserva su zona horaria original para respetar las entrevistas ya reservadas.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Text(
                "Duración de cada entrevista",
                style = MaterialTheme.typography.titleMedium,
            )
            // The four duration options 20, 30, 45 and 60 are laid out two per row. `weight(1f)`
            // splits each row evenly between its two chips.
            listOf(listOf(20, 30), listOf(45, 60)).forEach { fila ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    fila.forEach { duracion ->
                        FilterChip(
                            selected = draft.duracionMinutos == duracion,
                            onClick = { onDraft(draft.copy(duracionMinutos = duracion)) },
                            label = { Text("$duracion min") },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .testTag("agenda-duracion-$duracion"),
                            enabled = enabled && !tieneReservas,
                        )
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Switching modality clears the field that belongs to the other modality and
                // resets the platform. Choosing "EN_LINEA" always selects "DAILY", even if
                // "EXTERNA" was picked before, while keeping any typed link. Choosing "PRESENCIAL"
                // clears the link and sets "EXTERNA".
                listOf("PRESENCIAL" to "Presencial", "EN_LINEA" to "En línea").forEach { (valor, texto) ->
                    FilterChip(
                        selected = draft.modalidad == valor,
                        onClick = {
                            onDraft(
                                draft.copy(
                                    modalidad = valor,
                                    direccion = if (valor == "PRESENCIAL") draft.direccion else "",
                                    enlaceReunion = if (valor == "EN_LINEA") draft.enlaceReunion else "",
                                    plataformaVideo = if (valor == "EN_LINEA") "DAILY" else "EXTERNA",
                                )
                            )
                        },
                        label = { Text(texto) },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("agenda-modalidad-$valor"),
                        enabled = enabled && !tieneReservas,
                    )
                }
            }
            // The else branch covers every modality value other than "PRESENCIAL", not only
            // "EN_LINEA".
            if (draft.modalidad == "PRESENCIAL") {
                OutlinedTextField(
                    value = draft.direccion,
                    onValueChange = { onDraft(draft.copy(direccion = it)) },
                    modifier = Modifier.fillMaxWidth().testTag("agenda-direccion"),
                    enabled = enabled && !tieneReservas,
                    label = { Text("Dirección de la sesión presencial") },
                    minLines = 2,
                )
            } else {
                // Each platform chip takes the full width, so the two options stack vertically
                // rather than sharing a row.
                listOf("DAILY" to "Videollamada de Nordaza", "EXTERNA" to "Enlace de otra plataforma").forEach { (valor, texto) ->
                    FilterChip(
                        selected = draft.plataformaVideo == valor,
                        onClick = { onDraft(draft.copy(plataformaVideo = valor)) },
                        label = { Text(texto) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("agenda-plataforma-$valor"),
                        enabled = enabled && !tieneReservas,
                    )
                }
                if (draft.plataformaVideo == "EXTERNA") {
                    // Unlike the other modality fields, the link field ignores `tieneReservas`, so
                    // the link stays editable after bookings exist.
                    OutlinedTextField(
                        value = draft.enlaceReunion,
                        onValueChange = { onDraft(draft.copy(enlaceReunion = it)) },
                        modifier = Modifier.fillMaxWidth().testTag("agenda-enlace"),
                        enabled = enabled,
                        label = { Text("Enlace HTTPS de la sesión") },
                        minLines = 2,
                    )
                } else {
                    Text(
                        "Nordaza prepara la sala. El candidato esperará hasta que le permitas entrar.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            if (draft.modalidad == "EN_LINEA" && tieneReservas) {
                Text(
                    "Los candidatos que estén en la sala de espera recibirán el enlace actualizado cuando corresponda su acceso.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Text(
                "Fechas y horarios disponibles",
                style = MaterialTheme.typography.titleMedium,
            )
            // Each range is edited by its list position. The click lambdas capture `indice` and
            // the `rango` value from this composition and write a full replacement list into a new
            // draft.
            draft.rangos.forEachIndexed { indice, rango ->
                HorizontalDivider()
                // An unparsable stored date falls back to tomorrow in the device's default zone as
                // the picker's starting day.
                OutlinedButton(
                    onClick = {
                        val fecha = runCatching { LocalDate.parse(rango.fecha) }
                            .getOrElse { LocalDate.now().plusDays(1) }
                        DatePickerDialog(
                            context,
                            { _, anio, mes, dia ->
                                val nueva = LocalDate.of(anio, mes + 1, dia).toString()
                                // The copy via `toMutableList()` keeps the old draft's list
                                // untouched, and only the slot at `indice` is replaced.
                                onDraft(
                                    draft.copy(
                                        rangos = draft.rangos.toMutableList()
                                            .also { lista -> lista[indice] = rango.copy(fecha = nueva) }
                                    )
                                )
                            },
                            fecha.year,
                            fecha.monthValue - 1,
                            fecha.dayOfMonth,
                        ).show()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("agenda-fecha-$indice"),
                    enabled = enabled,
                ) { Text(rango.fecha) }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The loop draws two buttons from one body: `true` edits the start time and
                    // `false` edits the end time.
                    listOf(true, false).forEach { inicio ->
                        OutlinedButton(
                            onClick = {
                                val hora = runCatching {
                                    // Unparsable time text opens the picker at 09:00. The final
                                    // `false` argument requests the 12-hour picker layout.
                                    LocalTime.parse(if (inicio) rango.inicio else rango.fin)
                                }.getOrElse { LocalTime.of(9, 0) }
                                TimePickerDialog(
                                    context,
                                    { _, horas, minutos ->
                                        val texto = LocalTime.of(horas, minutos)
                                            .format(DateTimeFormatter.ofPattern("HH:mm"))
                                        // The picker's hour and minute are formatted with "HH:mm",
                                        // so 9 and 5 become "09:05". Only the chosen end of the
                                        // range changes.
                                        val actualizado = if (inicio) rango.copy(inicio = texto) else rango.copy(fin = texto)
                                        onDraft(
                                            draft.copy(
                                                rangos = draft.rangos.toMutableList()
                                                    .also { lista -> lista[indice] = actualizado }
                                            )
                                        )
                                    },
                                    hora.hour,
                                    hora.minute,
                                    false,
                                ).show()
                            },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .testTag("agenda-${if (inicio) "inicio" else "fin"}-$indice"),
                            enabled = enabled,
                        ) { Text(if (inicio) rango.inicio else rango.fin) }
                    }
                }
                // `filterIndexed` drops only this position, so another range with identical values
                // remains.
                TextButton(
                    onClick = {
                        onDraft(
                            draft.copy(rangos = draft.rangos.filterIndexed { posicion, _ -> posicion != indice })
                        )
                    },
                    modifier = Modifier.testTag("agenda-quitar-$indice"),
                    enabled = enabled,
                ) { Text("Quitar") }
            }
            // A new range starts on tomorrow's date in the draft's zone and runs from 09:00 to
            // 12:00. If that zone text can't be parsed by `ZoneId.of`, the device's default zone
            // supplies the date instead. The button disables itself once the list holds 60 ranges.
            OutlinedButton(
                onClick = {
                    val fecha = runCatching { LocalDate.now(ZoneId.of(draft.zonaHoraria)).plusDays(1) }
                        .getOrElse { LocalDate.now().plusDays(1) }
                    onDraft(
                        draft.copy(rangos = draft.rangos + RangoEntrevista(fecha.toString(), "09:00", "12:00"))
                    )
                },
                modifier = Modifier.fillMaxWidth().testTag("agenda-agregar-rango"),
                enabled = enabled && draft.rangos.size < 60,
            ) { Text("Agregar rango") }

            // The summary pluralizes both counts independently. A capacity of 1 with 3 candidates
            // reads "1 espacio · 3 candidatos".
            Text(
                "${validacion.capacidad} ${if (validacion.capacidad == 1) "espacio" else "espacios"} · ${agenda.totalPreseleccionados} ${if (agenda.totalPreseleccionados == 1) "candidato" else "candidatos"}",
                modifier = Modifier.testTag("agenda-capacidad"),
            )
            // The validation message is displayed only when `validarAgenda` reports an error. Its
            // text is shown exactly as returned.
            validacion.error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Saving needs three things at once: the caller's `enabled`, a known vacancy time
            // zone, and no validation error. The same validation result that feeds the summary
            // line decides this.
            OrangeActionButton(
                "Guardar horarios",
                onSave,
                Modifier.fillMaxWidth().testTag("agenda-guardar"),
                enabled && agenda.zonaHoraria != null && validacion.error == null,
            )
        }
    }
}
