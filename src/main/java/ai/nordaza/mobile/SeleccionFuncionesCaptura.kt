/*
 * Renders the step where the hiring party keeps between three and five of the candidate job
 * functions, and can write missing ones by hand. Candidates come from
 * CapturaConversacion.candidatas and the selection from d.flujo.funcionesSeleccionadas. Every
 * change goes through edit with null and a function that rebuilds the whole CapturaPuesto, so the
 * only local state is the dialog's draft. A function being written stays in that draft until
 * Guardar merges it and its detail into the pending proposals.
 */
package ai.nordaza.mobile

import ai.nordaza.application.ReglasCapturaPuesto
import ai.nordaza.domain.CampoTextoCaptura
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.PropuestaTextoCaptura
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.UUID

@Composable fun SeleccionFuncionesCaptura(d: CapturaPuesto, edit: (String?, (CapturaPuesto) -> CapturaPuesto) -> Unit) {
    val candidates = CapturaConversacion.candidatas(d)
    val selected = d.flujo.funcionesSeleccionadas
    val puestoId = d.puestoId
    // Keyed on puestoId, so an open dialog is discarded when another job is shown. texto and
    // detalle are not keyed; the add button clears them when it opens the dialog.
    var editing: PropuestaTextoCaptura? by remember(puestoId) { mutableStateOf<PropuestaTextoCaptura?>(null) }
    var texto by remember { mutableStateOf("") }
    var detalle by remember { mutableStateOf("") }
    Text(
        "${selected.size} funciones incluidas de un máximo de 5. Quita las que no correspondan; revisarás cada una en el siguiente paso.",
        Modifier.testTag("captura-seleccion-cantidad"),
    )
    // Because of the else-if, the "at least three" warning appears only when three or more
    // candidates exist.
    if (candidates.size < 3) Text("La información recibida contiene menos de tres funciones distintas. Añade las que falten usando lo que realmente necesita el puesto.")
    else if (selected.size < 3) Text("Incluye al menos tres funciones para continuar.", color = MaterialTheme.colorScheme.error)
    candidates.forEach { c ->
        val id = requireNotNull(c.funcionId)
        val incluida = id in selected
        // An excluded row fades to 48% opacity instead of disappearing, so it can be included
        // again.
        val visible by animateFloatAsState(if (incluida) 1f else .48f, label = "funcion-incluida-$id")
        // A row's detail is the text of its pending DETALLE_FUNCION proposal, or empty when there
        // is none.
        val detallePendiente = d.flujo.propuestasPendientes.firstOrNull { it.campo == CampoTextoCaptura.DETALLE_FUNCION && it.funcionId == id }?.texto.orEmpty()
        Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant.copy(if (incluida) .60f else .25f), RoundedCornerShape(12.dp)).padding(12.dp)
            .testTag("captura-candidata-fila-$id"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.alpha(visible), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(c.texto)
                if (!ReglasCapturaPuesto().esDescripcionSimplificada(d) && detallePendiente.isNotBlank()) Text(detallePendiente, style = MaterialTheme.typography.bodySmall)
            }
            // At the limit only included rows stay clickable. For example, with 5 selected, every
            // "Incluir" button is disabled, so this screen cannot push the selection past five.
            val alcanza = incluida || selected.size < 5
            TextButton(
                onClick = { edit(null) { CapturaConversacion.elegirFuncion(it, id, !incluida) } },
                Modifier.align(Alignment.End).testTag("captura-seleccionar-$id"), enabled = alcanza,
                colors = ButtonDefaults.textButtonColors(contentColor = if (incluida) MaterialTheme.colorScheme.error else Color(0xFF3E9EF3)),
            ) { Text(if (incluida) "Quitar" else "Incluir") }
        }
    }
    // Shown only while fewer than five candidates exist. Each draft gets a fresh random funcionId
    // and an empty texto, which is how saving recognises a function written from scratch.
    if (candidates.size < 5) OutlinedButton({ editing = PropuestaTextoCaptura(campo = CampoTextoCaptura.FUNCION, fuente = "Escrita por el contratante", funcionId = UUID.randomUUID().toString()); texto = ""; detalle = "" }, Modifier.fillMaxWidth().testTag("captura-candidata-agregar")) { Text("Completar con función editada y seleccionar") }
    editing?.let { c ->
        AlertDialog(onDismissRequest = { editing = null }, confirmButton = {
            TextButton({
                val id = requireNotNull(c.funcionId)
                edit(null) {
                    val pendientes = it.flujo.propuestasPendientes
                    // Reuses this function's existing detail proposal, keeping its fields, or
                    // builds a new one.
                    val p = pendientes.firstOrNull { f -> f.campo == CampoTextoCaptura.DETALLE_FUNCION && f.funcionId == id } ?: PropuestaTextoCaptura(campo = CampoTextoCaptura.DETALLE_FUNCION, fuente = "Escrita por el contratante", funcionId = id)
                    val editada = c.copy(texto = texto)
                    // A proposal with the same id is replaced in place, otherwise the draft is
                    // appended, so saving the same draft twice does not list it twice.
                    val sinDuplicado = if (pendientes.any { f -> f.id == c.id }) pendientes.map { f -> if (f.id == c.id) editada else f } else pendientes + editada
                    // Every detail proposal for this function is removed, then exactly one is
                    // added with the typed detail, even when that detail is blank.
                    val sinDetalle = sinDuplicado.filterNot { f -> f.campo == CampoTextoCaptura.DETALLE_FUNCION && f.funcionId == id } + p.copy(texto = detalle)
                    // A function written from scratch is included automatically while there is room
                    val seleccion = if (c.texto.isBlank() && id !in it.flujo.funcionesSeleccionadas && it.flujo.funcionesSeleccionadas.size < 5) it.flujo.funcionesSeleccionadas + id else it.flujo.funcionesSeleccionadas
                    // Records both fields as edited by hand under keys of the form FUNCION:id and
                    // DETALLE_FUNCION:id.
                    it.copy(camposEditadosManualmente = it.camposEditadosManualmente + setOf("FUNCION:$id", "DETALLE_FUNCION:$id"), flujo = it.flujo.copy(propuestasPendientes = sinDetalle, funcionesSeleccionadas = seleccion))
                }; editing = null
            }, Modifier.testTag("captura-candidata-guardar"), enabled = texto.isNotBlank()) { Text("Guardar") }
        }, dismissButton = { TextButton({ editing = null }) { Text("Cancelar") } },
            title = { Text("Función") },
            text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Guardar stays disabled while this text is blank.
                CapturaTexto("Función", texto, "captura-candidata-texto", maxCaracteres = 8_000) { texto = it }
                // The detail field is hidden for simplified descriptions, so detalle then stays
                // empty and saves as blank.
                if (!ReglasCapturaPuesto().esDescripcionSimplificada(d)) CapturaTexto("Herramientas o método, si aplica", detalle, "captura-candidata-detalle", maxCaracteres = 8_000) { detalle = it }
            } },
        )
    }
}
