/*
 * Builds the screens for a hierarchy of positions. One screen picks the superior or the direct
 * subordinates of one position. The other draws every position as a zoomable tree. The selector
 * reads a JerarquiaPantalla, keeps its choices in saveable state and hands one EleccionJerarquia
 * to onGuardar. For the map, posicionesJerarquia turns a JerarquiaGrafo into node coordinates in
 * dp, and limitesZoomMapa sets the scale range. setZoom and limitarDesplazamientoMapa then update
 * one shared scale and offset. The gesture handler, the zoom buttons and the graphicsLayer all
 * read and write that same scale and offset.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * Gives the colour for each hierarchy state: the theme outline for INCOMPLETO and colour resources
 * for the other two. The map legend, node borders and node labels all use it, so changing a colour
 * here changes all three.
 */
@Composable
fun colorJerarquia(estado: EstadoJerarquia): Color = when (estado) {
    EstadoJerarquia.INCOMPLETO -> MaterialTheme.colorScheme.outline
    EstadoJerarquia.POR_JERARQUIZAR -> colorResource(R.color.metro_carrot_orange_500_brand)
    EstadoJerarquia.COMPLETO -> colorResource(R.color.metro_biscay_500)
}

/**
 * Edits the superior or the direct subordinates of puestoId, depending on accion. It can also
 * create named placeholder positions, which are saved with the choice. While the graph is loading,
 * or a save is pending, every input is disabled.
 */
@Composable
fun JerarquiaSelector(
    state: JerarquiaPantalla,
    puestoId: String,
    accion: AccionJerarquia,
    onGuardar: (EleccionJerarquia) -> Unit,
    onOmitir: () -> Unit,
    onReintentar: () -> Unit
) {
    val grafo = state.grafo
    val actual = grafo?.puestos?.firstOrNull { it.puestoId == puestoId }
    // All selection state is keyed on puestoId and accion, so moving to another position or action
    // starts fresh. The first values come from the graph if it is already loaded when the screen
    // first composes.
    var superiorSeleccionado by rememberSaveable(puestoId, accion) { mutableStateOf(actual?.superiorId) }
    var raizSeleccionada by rememberSaveable(puestoId, accion) { mutableStateOf(actual?.raizDeclarada == true) }
    var subordinadosSeleccionados by rememberSaveable(puestoId, accion) {
        mutableStateOf<List<String>>(grafo?.puestos?.filter { it.superiorId == puestoId }?.map { it.puestoId } ?: emptyList())
    }
    // This is true once the selections have been seeded from a loaded position. While a position
    // exists but this is still false, the screen counts as busy, so the user cannot edit defaults
    // that are about to be replaced.
    var seleccionInicializada by rememberSaveable(puestoId, accion) { mutableStateOf(actual != null) }
    // nuevosIds and nuevosNombres are parallel lists: each add appends to both, so the same index
    // gives a matching id and name when they are zipped.
    var nuevosIds by rememberSaveable(puestoId, accion) { mutableStateOf<List<String>>(emptyList()) }
    var nuevosNombres by rememberSaveable(puestoId, accion) { mutableStateOf<List<String>>(emptyList()) }
    var nuevoNombre by rememberSaveable(puestoId, accion) { mutableStateOf("") }
    var filtro by rememberSaveable(puestoId, accion) { mutableStateOf("") }
    // Seeds the selections when the graph arrives after the first composition. The
    // seleccionInicializada guard means later changes to actual never overwrite choices the user
    // has already made.
    LaunchedEffect(puestoId, accion, actual) {
        if (!seleccionInicializada && actual != null && grafo != null) {
            superiorSeleccionado = actual.superiorId
            raizSeleccionada = actual.raizDeclarada
            subordinadosSeleccionados = grafo.puestos.filter { it.superiorId == puestoId }.map { it.puestoId }
            seleccionInicializada = true
        }
    }
    val esSuperior = accion == AccionJerarquia.SUPERIOR
    // && binds tighter than ||, so this reads: loading, or a pending save, or (a position exists
    // but the selections are not yet seeded).
    val ocupado = state.cargando || state.pendiente != null || actual != null && !seleccionInicializada
    // In superior mode, a pick replaces the single superior and clears the root flag. In
    // subordinate mode, a pick toggles the id in or out of the list.
    fun elegir(id: String) {
        if (esSuperior) { superiorSeleccionado = id; raizSeleccionada = false }
        else subordinadosSeleccionados = if (id in subordinadosSeleccionados) subordinadosSeleccionados - id else subordinadosSeleccionados + id
    }
    Text(
        if (esSuperior) "Puedes elegir un puesto existente o escribir uno que completarás después."
        else "Elige los puestos que reportan directamente a este. Puedes crear sus nombres ahora y completar sus descripciones después."
    )
    if (state.cargando) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    // The search, options, new-name field and save button appear only when the graph is loaded and
    // contains this position. Otherwise only the help text, error and skip controls show.
    if (grafo != null && actual != null) {
        OutlinedTextField(
            value = filtro,
            onValueChange = { filtro = it },
            label = { Text("Buscar puesto") },
            singleLine = true,
            enabled = !ocupado,
            modifier = Modifier.fillMaxWidth().testTag("jerarquia-buscar")
        )
        // Puestos que no se pueden elegir porque crearían un ciclo en la jerarquía.
        val bloqueados = if (esSuperior) grafo.descendientes(puestoId) + puestoId else buildSet {
            // Subordinate mode blocks this position and every ancestor above it. The walk stops
            // when add returns false, so a cycle in the superior chain cannot loop forever.
            // Example: if A reports to B and B reports to C, the blocked set is {A, B, C}.
            add(puestoId)
            var siguiente: String? = actual.superiorId
            while (siguiente != null && add(siguiente)) siguiente = grafo.puestos.firstOrNull { it.puestoId == siguiente }?.superiorId
        }
        if (esSuperior) Row(
            modifier = Modifier.fillMaxWidth().clickable(!ocupado) { raizSeleccionada = true; superiorSeleccionado = null }.testTag("jerarquia-raiz"),
            verticalAlignment = Alignment.CenterVertically
        ) { RadioButton(raizSeleccionada, { raizSeleccionada = true; superiorSeleccionado = null }, enabled = !ocupado); Text("No tiene superior") }
        // Shows graph positions that are not blocked, followed by names created on this screen. A
        // blank filter keeps every option; otherwise the name must contain the filter text,
        // ignoring case.
        val opciones = (grafo.puestos.filter { it.puestoId !in bloqueados }.map { it.puestoId to it.nombre } + nuevosIds.zip(nuevosNombres))
            .filter { filtro.isBlank() || it.second.contains(filtro, ignoreCase = true) }
        Column(modifier = Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState())) {
            opciones.forEach { (id, nombre) ->
                Row(modifier = Modifier.fillMaxWidth().clickable(!ocupado) { elegir(id) }.testTag("jerarquia-opcion-$id"), verticalAlignment = Alignment.CenterVertically) {
                    if (esSuperior) RadioButton(id == superiorSeleccionado, { elegir(id) }, enabled = !ocupado)
                    else Checkbox(id in subordinadosSeleccionados, { elegir(id) }, enabled = !ocupado)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(nombre)
                        // Only in subordinate mode, this warns that a position already reports
                        // elsewhere and would be moved. It is hidden when the position has no
                        // superior or already reports here. If the superior is missing from the
                        // graph, the name shows as empty.
                        grafo.puestos.firstOrNull { it.puestoId == id }?.superiorId?.takeIf { !esSuperior && it != puestoId }?.let {
                            Text("Ahora reporta a ${grafo.puestos.firstOrNull { p -> p.puestoId == it }?.nombre ?: ""}. Al elegirlo, reportará a este puesto.", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        // An edit that would pass 255 characters is rejected as a whole, not cut short, so the
        // field keeps its previous text.
        OutlinedTextField(
            value = nuevoNombre,
            onValueChange = { if (it.length <= 255) nuevoNombre = it },
            label = { Text("Nombre del nuevo puesto") },
            singleLine = true,
            enabled = !ocupado,
            modifier = Modifier.fillMaxWidth().testTag("jerarquia-nuevo-nombre")
        )
        // The name counts only after trimming. The button also stays disabled once 20 new names
        // exist on this screen.
        val nombreValido = nuevoNombre.trim().length >= 2
        // Each new name gets a random UUID and is selected at once: as the superior (clearing the
        // root flag) or as one more subordinate.
        OutlinedButton(
            enabled = !ocupado && nombreValido && nuevosIds.size < 20,
            onClick = {
                val id = UUID.randomUUID().toString()
                nuevosIds += id
                nuevosNombres += nuevoNombre.trim()
                nuevoNombre = ""
                if (esSuperior) { superiorSeleccionado = id; raizSeleccionada = false } else subordinadosSeleccionados += id
            },
            modifier = Modifier.testTag("jerarquia-agregar")
        ) { Text("Agregar nombre") }
        // Subordinate mode can always save when not busy, even with an empty list. Superior mode
        // needs either a chosen superior or the root option.
        val valida = !ocupado && (!esSuperior || superiorSeleccionado != null || raizSeleccionada)
        ActionButton(
            "Guardar y continuar",
            {
                // Only new names that are still selected are sent. Example: add X and then Y as
                // superior candidates; Y ends up selected, so only Y is sent as a
                // NuevoPuestoJerarquia.
                val seleccionados = if (esSuperior) listOfNotNull(superiorSeleccionado) else subordinadosSeleccionados
                // Each field is filled only for its own mode: the superior and root flag in
                // superior mode, the subordinate list in subordinate mode. The other mode's fields
                // are null, false or empty.
                onGuardar(
                    EleccionJerarquia(
                        accion,
                        if (esSuperior) superiorSeleccionado else null,
                        esSuperior && raizSeleccionada,
                        if (esSuperior) emptyList() else subordinadosSeleccionados,
                        nuevosIds.zip(nuevosNombres).filter { it.first in seleccionados }.map {
                            NuevoPuestoJerarquia(it.first, it.second)
                        }
                    )
                )
            },
            Modifier.fillMaxWidth().testTag("jerarquia-guardar"),
            enabled = valida
        )
    }
    // The error and the retry button show whenever the state has an error, even if the graph never
    // loaded. Retry stays disabled while loading.
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (state.error != null) OutlinedButton(onReintentar, enabled = !state.cargando) { Text("Reintentar") }
    // Skipping is disabled while busy, like every other input, so the user cannot leave in the
    // middle of a save or load.
    TextButton(onOmitir, enabled = !ocupado, modifier = Modifier.testTag("jerarquia-omitir")) {
        Text("Omitir por ahora")
    }
}

/**
 * Lays out a tidy tree. Each level moves down 160 and each leaf column moves right 190, both in
 * dp. Positions with no superior and no subordinates go into a five-wide grid below the tree.
 */
fun posicionesJerarquia(grafo: JerarquiaGrafo): List<PosicionMapa> {
    val posiciones = mutableListOf<PosicionMapa>()
    val visitados = mutableSetOf<String>()
    var siguiente = 0
    // Puestos sin superior ni subordinados: se colocan en una rejilla bajo el árbol.
    val aislados = grafo.puestos.filter { it.superiorId == null && grafo.puestos.none { p -> p.superiorId == it.puestoId } }
    // A position counts as a root when it has no superior, or when its superior id is not in the
    // graph. sortedByDescending on the Boolean puts declared roots first and keeps the rest in
    // graph order.
    val idsAislados = aislados.map { it.puestoId }.toSet()
    val raices = grafo.puestos
        .filter { it.puestoId !in idsAislados && (it.superiorId == null || grafo.puestos.none { p -> p.puestoId == it.superiorId }) }
        .sortedByDescending { it.raizDeclarada }
    // Las hojas ocupan la siguiente columna libre; cada padre se centra sobre sus hijos.
    fun coloca(puesto: JerarquiaPuesto, nivel: Int): Int {
        // A position that has already been placed is not placed again, so a repeated visit adds no
        // second node.
        if (!visitados.add(puesto.puestoId)) return siguiente
        // A leaf takes the next free column times 190 and then advances the counter. A parent sits
        // at the integer midpoint of its first and last child. Example: children at 0 and 380 put
        // the parent at 190.
        val x = grafo.puestos.filter { it.superiorId == puesto.puestoId && it.puestoId !in visitados }
            .map { coloca(it, nivel + 1) }
            .let { if (it.isEmpty()) siguiente++ * 190 else (it.first() + it.last()) / 2 }
        posiciones += PosicionMapa(puesto, x, nivel * 160)
        return x
    }
    raices.forEach { coloca(it, 0) }
    // Catches positions that no root reaches, such as members of a superior cycle where every
    // member's superior exists. Each is laid out from level 0.
    grafo.puestos.filter { it.puestoId !in visitados && it.puestoId !in idsAislados }.forEach { coloca(it, 0) }
    // The isolated grid starts 192 below the lowest placed node, or at 0 if nothing else was
    // placed. Example: isolated index 7 lands at x = 2 × 190 = 380, one row of 160 below that
    // start.
    val origenAislados = posiciones.maxOfOrNull { it.y }?.plus(192) ?: 0
    aislados.forEachIndexed { índice, puesto ->
        posiciones += PosicionMapa(puesto, (índice % 5) * 190, origenAislados + (índice / 5) * 160)
    }
    return posiciones
}

/**
 * The maximum scale makes one 168-wide node fill the viewport width. The minimum scale fits the
 * whole map and is capped at the maximum, so minimo never exceeds maximo. Non-positive sizes throw
 * from require. Example: viewport 360×392 and map 1000×600 give maximum ≈2.14 and minimum 0.36.
 */
internal fun limitesZoomMapa(ancho: Float, alto: Float, lienzoAncho: Float, lienzoAlto: Float): LimitesZoomMapa {
    require(ancho > 0f && alto > 0f && lienzoAncho > 0f && lienzoAlto > 0f)
    val máximo = ancho / 168f
    val mínimo = minOf(ancho / lienzoAncho, alto / lienzoAlto).coerceAtMost(máximo)
    return LimitesZoomMapa(minimo = mínimo, inicial = mínimo, maximo = máximo)
}

/**
 * When the content fits, it is centred, which gives a positive offset. Otherwise the offset is
 * clamped so no blank space shows. Example: viewport 400 and content 1000 allow offsets from −600
 * to 0.
 */
fun limitarDesplazamientoMapa(offset: Float, viewport: Float, content: Float): Float =
    if (content <= viewport) (viewport - content) / 2 else offset.coerceIn(viewport - content, 0f)

// Cambia la escala manteniendo fijo en pantalla el punto `foco`, y luego aplica `movimiento`.
private fun setZoom(
    anchoVisible: Float,
    altoVisible: Float,
    límites: LimitesZoomMapa,
    anchoMapa: Float,
    altoMapa: Float,
    desplazamiento: MutableState<Offset>,
    escala: MutableFloatState,
    escalaNueva: Float,
    foco: Offset = Offset(anchoVisible / 2, altoVisible / 2),
    movimiento: Offset = Offset.Zero
) {
    val nueva = escalaNueva.coerceIn(límites.minimo, límites.maximo)
    // Scales the distance from the focus point by the scale ratio, so the map point under the
    // focus stays under it. Example: offset 0, focus 100, scale going from 1 to 2 gives offset
    // −100.
    val mapaEnFoco = (desplazamiento.value - foco) * (nueva / escala.floatValue) + foco
    desplazamiento.value = Offset(
        limitarDesplazamientoMapa(mapaEnFoco.x + movimiento.x, anchoVisible, anchoMapa * nueva),
        limitarDesplazamientoMapa(mapaEnFoco.y + movimiento.y, altoVisible, altoMapa * nueva)
    )
    // The scale is written last because the line above needs the old value to work out the ratio.
    escala.floatValue = nueva
}

/**
 * Draws the tree from posicionesJerarquia inside a pannable, pinch-zoomable 440 dp area. Tapping a
 * node reports its puestoId.
 */
@Composable
fun JerarquiaMapa(grafo: JerarquiaGrafo, onSeleccionar: (String) -> Unit) {
    // The layout is recomputed only when a different graph instance arrives.
    val posiciones = remember(grafo) { posicionesJerarquia(grafo) }
    Text(
        "Toca un puesto para abrir su descripción. Junta o separa dos dedos para cambiar el tamaño.",
        style = MaterialTheme.typography.bodySmall
    )
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        EstadoJerarquia.entries.forEach {
            Text(
                "● ${it.etiqueta}",
                color = colorJerarquia(it),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(440.dp).clipToBounds().testTag("jerarquia-mapa")
    ) {
        val densidad = LocalDensity.current
        // Adds 184 and 144 to the farthest node origin, which covers the 168×132 node drawn there.
        val anchoMapa = ((posiciones.maxOfOrNull { it.x } ?: 0) + 184).toFloat()
        val altoMapa = ((posiciones.maxOfOrNull { it.y } ?: 0) + 144).toFloat()
        val anchoVisible = constraints.maxWidth.toFloat()
        // The map area is 48 dp shorter than the box, leaving the bottom strip where the zoom
        // buttons are aligned. It never drops below 1 dp, because limitesZoomMapa requires
        // positive sizes.
        val altoApp = with(densidad) { (maxHeight - 48.dp).coerceAtLeast(1.dp) }
        val altoVisible = with(densidad) { altoApp.toPx() }
        val anchoTrabajo = with(densidad) { anchoMapa.dp.toPx() }
        val altoTrabajo = with(densidad) { altoMapa.dp.toPx() }
        // The limits are computed in dp on both sides, so their ratios match the px sizes used for
        // the offsets. They are recomputed on every composition, not remembered.
        val límites = limitesZoomMapa(maxWidth.value, altoApp.value, anchoMapa, altoMapa)
        // Scale, offset and the gesture handler share the same keys. A new organisation, map size
        // or viewport width therefore resets the view, and the handler captures the fresh limits
        // and sizes.
        val escala = remember(grafo.organizacionId, anchoMapa, altoMapa, anchoVisible) {
            mutableFloatStateOf(límites.inicial)
        }
        val desplazamiento = remember(grafo.organizacionId, anchoMapa, altoMapa, anchoVisible) {
            mutableStateOf(
                Offset(
                    limitarDesplazamientoMapa(0f, anchoVisible, anchoTrabajo * límites.inicial),
                    limitarDesplazamientoMapa(0f, altoVisible, altoTrabajo * límites.inicial)
                )
            )
        }
        val trabajo = Modifier
            .fillMaxWidth()
            .height(altoApp)
            .clipToBounds()
            .pointerInput(grafo.organizacionId, anchoMapa, altoMapa, anchoVisible) {
                // The pinch factor multiplies the current scale. The pan is applied after the
                // focus correction, and rotation is ignored.
                detectTransformGestures { foco, movimiento, zoom, _ ->
                    setZoom(
                        anchoVisible,
                        altoVisible,
                        límites,
                        anchoTrabajo,
                        altoTrabajo,
                        desplazamiento,
                        escala,
                        escala.floatValue * zoom,
                        foco,
                        movimiento
                    )
                }
            }
        // The content is always measured at the full map size in px, so the Canvas and nodes cover
        // the whole tree. The graphicsLayer alone decides what is visible inside the
        // viewport-sized layout.
        Layout(
            modifier = trabajo,
            content = {
                Box(
                    modifier = Modifier.graphicsLayer {
                        scaleX = escala.floatValue
                        scaleY = escala.floatValue
                        // A top-left origin makes the screen position equal offset + map point ×
                        // scale, which is exactly what setZoom assumes.
                        transformOrigin = TransformOrigin(0f, 0f)
                        translationX = desplazamiento.value.x
                        translationY = desplazamiento.value.y
                    },
                    contentAlignment = Alignment.TopStart
                ) {
                    val separador = MaterialTheme.colorScheme.outlineVariant
                    Canvas(Modifier.matchParentSize()) {
                        posiciones.forEach { nodo ->
                            val padre = posiciones.firstOrNull { it.puesto.puestoId == nodo.puesto.superiorId } ?: return@forEach
                            val salida = Offset((padre.x + 84).dp.toPx(), (padre.y + 132).dp.toPx())
                            val llegada = Offset((nodo.x + 84).dp.toPx(), nodo.y.dp.toPx())
                            val medio = (salida.y + llegada.y) / 2
                            drawLine(separador, salida, Offset(salida.x, medio), 2.dp.toPx())
                            drawLine(separador, Offset(salida.x, medio), Offset(llegada.x, medio), 2.dp.toPx())
                            drawLine(separador, Offset(llegada.x, medio), llegada, 2.dp.toPx())
                        }
                    }
                    posiciones.forEach { nodo ->
                        val color = colorJerarquia(nodo.puesto.estado())
                        Surface(
                            modifier = Modifier
                                .offset(nodo.x.dp, nodo.y.dp)
                                .size(168.dp, 132.dp)
                                .testTag("jerarquia-nodo-${nodo.puesto.puestoId}"),
                            shape = RoundedCornerShape(12.dp),
                            color = color.copy(alpha = 0.08f),
                            border = BorderStroke(2.dp, color),
                            onClick = { onSeleccionar(nodo.puesto.puestoId) }
                        ) {
                            Column(Modifier.padding(10.dp)) {
                                Text(nodo.puesto.nombre, style = MaterialTheme.typography.titleSmall)
                                Text(nodo.puesto.estado().etiqueta, color = color, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        ) { medidos, medición ->
            val hijo = medidos.single().measure(Constraints.fixed(anchoTrabajo.toInt(), altoTrabajo.toInt()))
            layout(medición.maxWidth, medición.maxHeight) { hijo.place(0, 0) }
        }
        Row(
            Modifier.align(Alignment.BottomEnd).background(MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(
                onClick = { setZoom(anchoVisible, altoVisible, límites, anchoTrabajo, altoTrabajo, desplazamiento, escala, límites.minimo) },
                modifier = Modifier.testTag("jerarquia-ver-todo")
            ) { Text("Ver todo") }
            // Each button step divides or multiplies the scale by 1.35 around the viewport centre.
            // setZoom clamps the result to the limits.
            TextButton(
                onClick = {
                    setZoom(anchoVisible, altoVisible, límites, anchoTrabajo, altoTrabajo, desplazamiento, escala, escala.floatValue / 1.35f)
                },
                modifier = Modifier.testTag("jerarquia-alejar")
            ) { Text("−") }
            TextButton(
                onClick = {
                    setZoom(anchoVisible, altoVisible, límites, anchoTrabajo, altoTrabajo, desplazamiento, escala, escala.floatValue * 1.35f)
                },
                modifier = Modifier.testTag("jerarquia-acercar")
            ) { Text("+") }
        }
    }
}
