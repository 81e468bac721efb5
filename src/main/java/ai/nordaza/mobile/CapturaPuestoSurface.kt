/*
 * Renders the capture screen for one position from a CapturaPantalla. A header shows the name, the
 * save status and the conflict buttons. Below it the screen shows either the full record with the
 * assistant tools or the current conversational step. A local ficha flag picks between those two
 * views. The step view hands ficha and the two dialog flags to CapturaPuestoSurfaceContent, and
 * the dialogs those flags control are drawn after the Column. Edits leave through onEditar as a
 * transforming function, and saves leave through onGuardar.
 */
package ai.nordaza.mobile

import ai.nordaza.application.ReglasCapturaPuesto
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.EtapaConversacionCaptura
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The description capture of one puesto: the current conversational step (drawn by
 * CapturaPuestoSurfaceContent) or, when opened, the whole record with the assistant tools.
 * abrirResumen opens on the record; abrir starts voice dictation; cerrar answers "Más tarde" to the
 * vacancy question; vacantes browses vacancies when the user cannot create one.
 */
@Composable
internal fun CapturaPuestoSurface(
    pantalla: CapturaPantalla,
    onEditar: (String?, (CapturaPuesto) -> CapturaPuesto) -> Unit,
    onRelato: (String) -> Unit,
    abrir: () -> Unit,
    onAsistir: () -> Unit,
    onAplicarPropuestas: () -> Unit,
    onGuardar: () -> Unit,
    onCargarConflicto: () -> Unit,
    onConfirmar: () -> Unit,
    onPreguntas: () -> Unit,
    onAdoptarContexto: () -> Unit,
    onConversar: (EtapaConversacionCaptura, String) -> Unit,
    cerrar: () -> Unit,
    importarPdf: () -> Unit,
    onCerrarCaptura: () -> Unit,
    onCargarImagenesHero: (String?, Boolean) -> Unit,
    onConfirmarImagenHero: () -> Unit,
    onOmitirImagenHero: () -> Unit,
    onAbrirVacantes: (String, Long) -> Unit,
    vacantes: () -> Unit,
    abrirResumen: Boolean,
    onHeroAnteriores: () -> Unit,
    jerarquia: JerarquiaPantalla,
    onElegirJerarquia: (EleccionJerarquia, () -> Unit) -> Unit,
    onReintentarJerarquia: () -> Unit,
    sinPermisoGestion: Boolean,
    esPropietario: Boolean,
) {
    val puesto = pantalla.data
    // Keyed on puestoId, so moving to another position, or from null data to loaded data, resets
    // the view to abrirResumen. Later updates to the same position keep the user's choice.
    val ficha = remember(puesto?.puestoId) { mutableStateOf(abrirResumen) }
    val explicarMetodo = remember { mutableStateOf(false) }
    val confirmarReemplazo = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("captura-puesto"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // ifBlank turns a blank name into null, so both a missing name and a name like "  "
            // show "Nuevo puesto".
            Text(puesto?.nombre?.ifBlank { null } ?: "Nuevo puesto", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onCerrarCaptura, Modifier.testTag("captura-cerrar")) { Text("Cerrar") }
        }
        Text(pantalla.estadoGuardado, Modifier.testTag("captura-estado"), style = MaterialTheme.typography.bodySmall)
        // These buttons come before the null check on data, so a conflict can be resolved even
        // when no record is loaded.
        if (pantalla.conflicto) {
            OutlinedButton(onCargarConflicto, Modifier.fillMaxWidth().testTag("captura-cargar-conflicto")) {
                Text("Cargar la versión guardada")
            }
            // Adopting the organization context needs both the context conflict flag and a
            // non-null current context.
            if (pantalla.conflictoContexto && pantalla.contextoActual != null) {
                OutlinedButton(onAdoptarContexto, Modifier.fillMaxWidth().testTag("captura-adoptar-contexto")) {
                    Text("Usar el contexto actual de la organización")
                }
            }
        }
        // With no record, only the spinner and the error with its retry are drawn. return@Column
        // ends the Column content here, so nothing below renders. Retry reuses onCargarConflicto.
        if (puesto == null) {
            if (pantalla.cargando) CircularProgressIndicator()
            pantalla.error?.let { error ->
                Text(error, Modifier.testTag("captura-error"), color = MaterialTheme.colorScheme.error)
                OutlinedButton(onCargarConflicto, Modifier.testTag("captura-reintentar")) { Text("Reintentar") }
            }
            return@Column
        }
        // Draws nothing if the graph is null or does not contain this position. The superior is
        // the node whose id equals superiorId. If no such node exists, it shows "Ninguno" for a
        // declared root and "Por definir" otherwise.
        val resumenJerarquia: @Composable () -> Unit = {
            val grafo = jerarquia.grafo
            grafo?.puestos?.firstOrNull { it.puestoId == puesto.puestoId }?.let { nodo ->
                val superior = grafo.puestos.firstOrNull { it.puestoId == nodo.superiorId }?.nombre
                    ?: if (nodo.raizDeclarada) "Ninguno" else "Por definir"
                Text("Reporta a: $superior", Modifier.testTag("captura-jerarquia-superior"))
                // Subordinates are the nodes whose superiorId is this position, joined with the
                // default ", ". An empty list joins to "", which ifBlank turns into "Ninguno".
                Text("A su cargo: " + grafo.puestos.filter { it.superiorId == nodo.puestoId }.joinToString { it.nombre }.ifBlank { "Ninguno" })
            }
        }
        if (ficha.value) {
            FichaCaptura(puesto, onEditar, esPropietario) { ficha.value = false }
            resumenJerarquia()
            // Proposing is enabled only when the assistant is available, the story is not blank,
            // no proposal request is running, and the user has management rights.
            OutlinedButton(
                onAsistir,
                Modifier.fillMaxWidth().testTag("captura-asistir"),
                enabled = pantalla.asistenteDisponible && pantalla.relato.isNotBlank() && !pantalla.asistiendo && !sinPermisoGestion,
            ) { Text(if (pantalla.asistiendo) "Preparando propuestas…" else "Proponer textos desde tu relato") }
            // Proposals, ambiguities and the incorporate action appear only once
            // pantalla.propuestas is non-null.
            pantalla.propuestas?.let { propuestas ->
                propuestas.propuestas.forEach { Text("${it.campo.name}: ${it.texto}", Modifier.testTag("captura-propuesta-${it.id}")) }
                propuestas.ambiguedades.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                ActionButton("Incorporar propuestas", onAplicarPropuestas, Modifier.fillMaxWidth().testTag("captura-aplicar-propuestas"))
            }
            OutlinedButton(onPreguntas, Modifier.fillMaxWidth().testTag("captura-preguntas")) { Text("Generar preguntas para candidatos") }
            pantalla.preguntas?.let { formulario ->
                CapturaConversacion.preguntasVisibles(formulario).forEach {
                    Text(it.texto, Modifier.testTag("captura-pregunta-candidato-${it.id}"))
                }
            }
            // The error and the notice are both drawn in the error color, and either can appear
            // alongside the other.
            pantalla.error?.let { Text(it, Modifier.testTag("captura-error"), color = MaterialTheme.colorScheme.error) }
            pantalla.aviso?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Going back only clears ficha. Nothing is saved or edited.
            OutlinedButton({ ficha.value = false }, Modifier.fillMaxWidth().testTag("captura-volver-conversacion")) {
                Text("Volver a la conversación")
            }
        } else {
            val paso = CapturaConversacion.paso(puesto)
            // The vacancy question closes a confirmed description.
            val cierre = paso == "RESUMEN_FINAL" && pantalla.descripcionConfirmada
            // Without management rights the vacancies can only be browsed.
            val crearVacante: (String, Long) -> Unit = if (sinPermisoGestion) ({ _, _ -> vacantes() }) else onAbrirVacantes
            // listOfNotNull drops a null emoji or a null question before joining with a space.
            // With a null emoji, only the question text shows.
            Text(
                if (cierre) "Descripción confirmada. ¿Quieres crear una vacante para este puesto ahora?"
                else listOfNotNull(emojiCaptura(paso), CapturaConversacion.pregunta(paso, puesto)).joinToString(" "),
                Modifier.testTag("captura-pregunta-paso"),
                style = MaterialTheme.typography.titleMedium,
            )
            // CapturaPuestoSurfaceContent returns a composable that is invoked at once by the
            // trailing (). Without management rights, takeUnless passes importarPdf as null. A new
            // ReglasCapturaPuesto is built on each recomposition.
            CapturaPuestoSurfaceContent(
                paso, jerarquia, puesto, onElegirJerarquia, onEditar, onGuardar, onConversar, onReintentarJerarquia,
                pantalla, onRelato, abrir, importarPdf.takeUnless { sinPermisoGestion }, onCargarImagenesHero,
                onConfirmarImagenHero, onOmitirImagenHero, onCargarConflicto, onHeroAnteriores, cierre,
                crearVacante, cerrar, esPropietario, ficha,
                resumenJerarquia, ReglasCapturaPuesto(), onConfirmar, explicarMetodo, confirmarReemplazo,
            )()
            // This is the only way from the step view to the record view besides abrirResumen and
            // a position change.
            TextButton({ ficha.value = true }, Modifier.testTag("captura-ver-descripcion")) { Text("Ver descripción") }
        }
    }
    // Dismissing the dialog and pressing "Entendido" both just clear the flag.
    if (explicarMetodo.value) AlertDialog(
        onDismissRequest = { explicarMetodo.value = false },
        confirmButton = { TextButton({ explicarMetodo.value = false }) { Text("Entendido") } },
        title = { Text("¿Qué son las funciones principales?") },
        text = {
            Text(
                "Son los grupos de actividades del mismo tipo que el puesto realiza de forma habitual " +
                    "para lograr su objetivo general. Un puesto tiene de 3 a 5.",
            )
        },
    )
    // Cancel and dismiss only clear the flag, so the current functions stay untouched.
    if (confirmarReemplazo.value) AlertDialog(
        onDismissRequest = { confirmarReemplazo.value = false },
        confirmButton = {
            TextButton(
                {
                    // The selection is applied to the record first and then saved, so the save
                    // sees the replaced functions. The null first argument is passed through to
                    // onEditar as given.
                    onEditar(null, CapturaConversacion::confirmarSeleccionFunciones)
                    onGuardar()
                    // The flag is cleared last, after the edit and the save have been requested.
                    confirmarReemplazo.value = false
                },
                Modifier.testTag("captura-reemplazo-confirmar"),
            ) { Text("Reemplazar") }
        },
        dismissButton = { TextButton({ confirmarReemplazo.value = false }) { Text("Cancelar") } },
        title = { Text("Reemplazar funciones") },
        text = { Text("Las funciones actuales que no estén en tu selección se quitarán de la descripción.") },
    )
}
