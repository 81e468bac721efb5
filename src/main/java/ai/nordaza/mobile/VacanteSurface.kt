/*
 * Renders the vacancy flow from a VacanteState that it only reads. A header, progress bar, notice,
 * error and retry area appear on every screen, followed by a body chosen by state.pantalla. The
 * form body asks one question per step. VacanteConversacion works out the current step, its
 * validation errors and the previous and next steps from the preparation and the form. Every
 * answer goes back through onEdit as a copied FormularioVacante. Inputs are disabled while loading
 * or while a request is pending, and small private helpers draw the option chips, text fields and
 * cards.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationalNodeType
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The vacancy screens: puestos and saved vacancies to start from, the step-by-step vacancy form
 * (VacanteConversacion) with its location and map, and the saved result. Every edit goes out
 * through onEdit; the screen holds no state of its own.
 */
@Composable
fun VacanteSurface(
    state: VacanteState,
    onPrepare: (PuestoParaVacante) -> Unit,
    onOpenPuestos: () -> Unit,
    onEdit: (FormularioVacante) -> Unit,
    onCreate: () -> Unit,
    onRetry: () -> Unit,
    onOpenMessages: () -> Unit,
    onRecover: (VacanteResumen) -> Unit,
    onStartNew: () -> Unit,
    onOpenPuesto: (String) -> Unit,
    onOpenInvitaciones: () -> Unit,
    onPublish: () -> Unit,
) {
    // Edits are refused by the coordinator while loading or while a creation awaits confirmation.
    val enabled = !state.cargando && state.solicitudPendiente == null
    // The whole screen is one vertically scrolling column, so long forms and long lists scroll
    // together with the header.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primaryContainer)
            .verticalScroll(rememberScrollState()).padding(20.dp).testTag("vacante-superficie"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onOpenMessages, modifier = Modifier.testTag("vacante-mensajes")) { Text("Mensajes") }
            TextButton(onClick = onOpenInvitaciones, modifier = Modifier.testTag("vacante-invitaciones")) { Text("Invitaciones") }
        }
        Text(
            when (state.pantalla) {
                PantallaVacante.SELECCION -> "Vacantes"
                PantallaVacante.FORMULARIO -> "Nueva vacante"
                PantallaVacante.GUARDADA -> "Vacante guardada"
                PantallaVacante.LISTA_VACANTES -> "Tus vacantes"
            },
            style = MaterialTheme.typography.headlineMedium,
        )
        // Every screen except SELECCION offers the way back, which goes through onStartNew.
        if (state.pantalla != PantallaVacante.SELECCION) {
            TextButton(onClick = onStartNew, modifier = Modifier.testTag("vacante-nueva")) { Text("Volver a puestos y vacantes") }
        }
        if (state.cargando) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.aviso?.let { Text(it, Modifier.testTag("vacante-aviso")) }
        state.error?.let { error ->
            Text(error, Modifier.testTag("vacante-error"), color = MaterialTheme.colorScheme.error)
        }
        // Retry appears for an error or for a pending request, and is disabled while loading so it
        // cannot be pressed twice.
        if (state.error != null || state.solicitudPendiente != null) {
            OutlinedButton(onClick = onRetry, enabled = !state.cargando, modifier = Modifier.testTag("vacante-reintentar")) {
                Text("Reintentar")
            }
        }
        when (state.pantalla) {
            PantallaVacante.SELECCION -> {
                OutlinedButton(onClick = onOpenPuestos, modifier = Modifier.testTag("vacante-abrir-puestos")) {
                    Text("Crear un puesto nuevo")
                }
                Text("Puestos", style = MaterialTheme.typography.titleLarge)
                // The empty message waits until loading ends, so it does not flash while puestos
                // are still arriving.
                if (!state.cargando && state.puestos.isEmpty()) Text("Todavía no tienes puestos confirmados.")
                state.puestos.forEach { puesto ->
                    TarjetaVacante(Modifier.testTag("vacante-puesto-${puesto.puestoId}")) {
                        Text(puesto.nombre, style = MaterialTheme.typography.titleMedium)
                        puesto.pendientes.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                        // Both labels call onPrepare with the same puesto; only the text depends
                        // on puedeCrearVacante.
                        OrangeActionButton(
                            if (puesto.puedeCrearVacante) "Crear vacante" else "Completar descripción",
                            { onPrepare(puesto) },
                            Modifier.fillMaxWidth().testTag("vacante-preparar-${puesto.puestoId}"),
                            enabled,
                        )
                    }
                }
                // Saved vacancies follow the puestos here; ListaVacantes draws nothing at all when
                // the list is empty.
                ListaVacantes(state.vacantes, enabled, onRecover)
            }
            PantallaVacante.LISTA_VACANTES -> ListaVacantes(state.vacantes, enabled, onRecover)
            // A GUARDADA screen without guardada, or a FORMULARIO screen without preparacion,
            // shows no body below the header.
            PantallaVacante.GUARDADA -> state.guardada?.let { guardada ->
                TarjetaVacante(Modifier.testTag("vacante-guardada-${guardada.resumen.vacanteId}")) {
                    Text(guardada.resumen.nombrePuesto, style = MaterialTheme.typography.titleMedium)
                    Text("${guardada.resumen.plazas} plazas · ${guardada.resumen.nodos.joinToString { it.nombre }}")
                    // tipoContrato arrives as a string and is matched to an enum constant by name
                    // to show its label; an unmatched name is shown as it is.
                    Text(
                        TipoContratoVacante.entries.firstOrNull { it.name == guardada.resumen.tipoContrato }?.etiqueta
                            ?: guardada.resumen.tipoContrato,
                    )
                    guardada.resumen.modalidad?.let { Text("Modalidad: ${it.etiqueta}") }
                    guardada.duracion?.let { Text("Duración: $it") }
                    guardada.fechaIncorporacion?.let { Text("Inicio de labores: $it") }
                    if (guardada.condicionesParticulares.isNotBlank()) Text(guardada.condicionesParticulares)
                }
                OutlinedButton(
                    onClick = { onOpenPuesto(guardada.resumen.puestoId) },
                    modifier = Modifier.testTag("vacante-abrir-puesto"),
                ) { Text("Ver puesto") }
            }
            PantallaVacante.FORMULARIO -> state.preparacion?.let { preparacion ->
                Formulario(state, preparacion, enabled, onEdit, onCreate, onPublish)
            }
        }
    }
}

@Composable
private fun ListaVacantes(vacantes: List<VacanteResumen>, enabled: Boolean, onRecover: (VacanteResumen) -> Unit) {
    // Returns before drawing the heading, so an empty list leaves no empty section.
    if (vacantes.isEmpty()) return
    Text("Vacantes guardadas", style = MaterialTheme.typography.titleLarge)
    // A card's click is disabled along with the rest of the screen, so no vacancy can be recovered
    // while loading or while a request is pending.
    vacantes.forEach { vacante ->
        TarjetaVacante(
            Modifier.clickable(enabled = enabled) { onRecover(vacante) }.testTag("vacante-resumen-${vacante.vacanteId}"),
        ) {
            Text(vacante.nombrePuesto, style = MaterialTheme.typography.titleMedium)
            Text("${vacante.plazas} plazas · ${vacante.nodos.joinToString { it.nombre }}")
        }
    }
}

/**
 * One question at a time, in the order VacanteConversacion gives for the form as it stands; the
 * step reached is kept in the form itself (pasoConversacion) so it survives in the draft.
 */
@Composable
private fun Formulario(
    state: VacanteState,
    preparacion: PreparacionVacante,
    enabled: Boolean,
    onEdit: (FormularioVacante) -> Unit,
    onCreate: () -> Unit,
    onPublish: () -> Unit,
) {
    // The step is worked out again on each recomposition from the preparation and the form, so an
    // edit that changes the answers can also change which step is shown.
    val form = state.formulario
    val paso = VacanteConversacion.paso(preparacion, form)
    val errores = VacanteConversacion.errores(paso, preparacion, form)
    // Moving between steps is just another edit: the target step's name is written into the form
    // and sent through onEdit.
    fun irA(destino: PasoVacante) = onEdit(form.copy(pasoConversacion = destino.name))
    Text(preparacion.descripcion.nombre, style = MaterialTheme.typography.titleMedium)
    Text(
        VacanteConversacion.pregunta(paso, form),
        Modifier.testTag("vacante-paso-${paso.name}"),
        style = MaterialTheme.typography.titleLarge,
    )
    when (paso) {
        // Choosing a modality also drops any selected node that the new modality does not accept.
        // For example, switching modality removes a chosen node whose type the new modality
        // rejects, while nodes it accepts stay selected.
        PasoVacante.MODALIDAD -> Opciones(ModalidadTrabajo.entries, form.modalidad, enabled, { it.etiqueta }, { "vacante-modalidad-${it.name}" }) { modalidad ->
            onEdit(
                form.copy(
                    modalidad = modalidad,
                    // A new destination for on-site work is an office or branch; for remote work its
                    // type is asked in TIPO_DESTINO.
                    tipoNuevoNodo = if (modalidad.requiereUbicacion) OrganizationalNodeType.SUCURSAL_UBICACION else null,
                    nodoIds = form.nodoIds.filter { id -> preparacion.nodos.any { it.id == id && modalidad.acepta(it.tipo) } }.toSet(),
                ),
            )
        }
        PasoVacante.DESTINO -> {
            // Only nodes the chosen modality accepts are listed; with no modality chosen the list
            // is empty, because acepta must return true.
            val nodos = preparacion.nodos.filter { form.modalidad?.acepta(it.tipo) == true }
            // Picking a node replaces the selection with that single id and turns off the
            // new-destination option; a chip shows as selected only while no new destination is
            // chosen.
            nodos.forEach { nodo ->
                FilterChip(
                    selected = !form.agregarUbicacion && nodo.id in form.nodoIds,
                    onClick = { onEdit(form.copy(agregarUbicacion = false, nodoIds = setOf(nodo.id))) },
                    label = { Text(nodo.nombre) },
                    enabled = enabled,
                    modifier = Modifier.testTag("vacante-destino-${nodo.id}"),
                )
            }
            // Choosing a new destination clears the selected nodes and writes DESTINO as the
            // form's step together with the choice.
            FilterChip(
                selected = form.agregarUbicacion,
                onClick = { onEdit(form.copy(agregarUbicacion = true, nodoIds = emptySet(), pasoConversacion = paso.name)) },
                label = { Text("Crear un destino nuevo") },
                enabled = enabled,
                modifier = Modifier.testTag("vacante-destino-nuevo"),
            )
        }
        // Only these three types are offered here, because the on-site case already gets
        // SUCURSAL_UBICACION when the modality is chosen.
        PasoVacante.TIPO_DESTINO -> Opciones(
            listOf(OrganizationalNodeType.AREA_DEPARTAMENTO, OrganizationalNodeType.EQUIPO, OrganizationalNodeType.UNIDAD_NEGOCIO),
            form.tipoNuevoNodo,
            enabled,
            {
                // Any type other than the first two in the list is labelled as a business unit.
                when (it) {
                    OrganizationalNodeType.AREA_DEPARTAMENTO -> "Área"
                    OrganizationalNodeType.EQUIPO -> "Equipo"
                    else -> "Unidad de negocio"
                }
            },
            { "vacante-tipo-${it.name}" },
        ) { onEdit(form.copy(tipoNuevoNodo = it)) }
        // Each keystroke also stores this step in the form, so typing keeps the conversation on
        // NOMBRE_DESTINO.
        PasoVacante.NOMBRE_DESTINO -> Campo(form.nuevaUbicacion, "Nombre del destino", enabled, "vacante-nombre-destino") {
            onEdit(form.copy(nuevaUbicacion = it, pasoConversacion = paso.name))
        }
        // PAIS and CIUDAD share one editor. Because the editor copies the form it was given, any
        // edit it sends also carries the country worked out here.
        PasoVacante.PAIS, PasoVacante.CIUDAD -> UbicacionVacanteEditor(
            preparacion.paises,
            // With a single country VacanteConversacion already picks it.
            form.copy(paisUbicacion = VacanteConversacion.pais(preparacion, form)),
            enabled,
        ) {
            // A city just picked answers CIUDAD only: whether to mark a point on the map is asked next.
            onEdit(if (it.ciudadUbicacion != null && it.ciudadUbicacion != form.ciudadUbicacion) it.copy(pasoConversacion = PasoVacante.UBICACION.name) else it)
        }
        // A selected node that already has a location takes priority and no map is offered;
        // without such a node or a city, this step shows nothing.
        PasoVacante.UBICACION -> {
            val nodo = VacanteConversacion.nodo(preparacion, form)
            val ciudad = form.ciudadUbicacion
            if (nodo?.ubicacion != null) {
                Text("Se usará la ubicación de ${nodo.nombre}: ${nodo.ubicacion.ciudad}, ${nodo.ubicacion.pais}.")
            } else if (ciudad != null) {
                val ubicacion = form.ubicacion
                val exacta = ubicacion?.precision == PrecisionUbicacion.EXACTA
                // The map opens only when asked for, or when an exact point is already set.
                var mapa by remember(ciudad) { mutableStateOf(exacta) }
                // Builds a location in the chosen city with the given coordinates and precision,
                // taking the country from VacanteConversacion.
                fun ubicacionEn(latitud: Double, longitud: Double, precision: PrecisionUbicacion) = UbicacionVacante(
                    VacanteConversacion.pais(preparacion, form), ciudad.nombre, ciudad.region,
                    latitud, longitud, precision, ciudad.id,
                )
                Text(if (exacta) "Ubicación señalada en ${ciudad.nombre}." else "Ciudad: ${ciudad.nombre}, ${ciudad.region}.")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { mapa = true }, enabled = enabled, modifier = Modifier.testTag("vacante-senalar-mapa")) {
                        Text("Señalar en el mapa")
                    }
                    // Stores the city's own coordinates at CIUDAD precision and moves to the next
                    // step in the same edit, so no second click on Siguiente is needed.
                    TextButton(
                        onClick = {
                            mapa = false
                            onEdit(
                                form.copy(
                                    ubicacion = ubicacionEn(ciudad.latitud, ciudad.longitud, PrecisionUbicacion.CIUDAD),
                                    pasoConversacion = VacanteConversacion.siguiente(paso, preparacion, form).name,
                                ),
                            )
                        },
                        enabled = enabled,
                        modifier = Modifier.testTag("vacante-solo-ciudad"),
                    ) { Text("Continuar solo con la ciudad") }
                }
                if (mapa) {
                    Column(Modifier.fillMaxWidth().height(320.dp)) {
                        // The map gets the stored point only when it is exact. Each point it
                        // reports is saved at EXACTA precision without changing the step.
                        MapaOsmVacante(ciudad, ubicacion?.takeIf { exacta }, enabled) { latitud, longitud ->
                            onEdit(form.copy(ubicacion = ubicacionEn(latitud, longitud, PrecisionUbicacion.EXACTA)))
                        }
                    }
                }
            }
        }
        // The count stays a string in the form; the number keyboard is only a hint, and rejecting
        // non-numeric input is left to the step's errors.
        PasoVacante.PLAZAS -> Campo(form.plazas, "Plazas", enabled, "vacante-plazas", KeyboardType.Number) {
            onEdit(form.copy(plazas = it))
        }
        PasoVacante.CONTRATO -> Opciones(TipoContratoVacante.entries, form.tipoContrato, enabled, { it.etiqueta }, { "vacante-contrato-${it.name}" }) {
            onEdit(form.copy(tipoContrato = it))
        }
        // The duration value and its unit are answered on the same step.
        PasoVacante.DURACION -> {
            Campo(form.duracion, "Duración", enabled, "vacante-duracion", KeyboardType.Number) { onEdit(form.copy(duracion = it)) }
            Opciones(UnidadDuracionVacante.entries, form.unidadDuracion, enabled, { it.etiqueta }, { "vacante-unidad-${it.name}" }) {
                onEdit(form.copy(unidadDuracion = it))
            }
        }
        PasoVacante.FECHA -> Campo(form.fechaIncorporacion, "Fecha (AAAA-MM-DD)", enabled, "vacante-fecha") {
            onEdit(form.copy(fechaIncorporacion = it))
        }
        PasoVacante.CONDICIONES -> Campo(form.condicionesParticulares, "Condiciones particulares", enabled, "vacante-condiciones") {
            onEdit(form.copy(condicionesParticulares = it))
        }
        // The review summarises every answer. The destination shows the new name with "(nuevo)",
        // or the selected nodes' names joined with ", ".
        PasoVacante.REVISION -> {
            TarjetaVacante {
                form.modalidad?.let { Text("Modalidad: ${it.etiqueta}") }
                Text(
                    "Destino: " + if (form.agregarUbicacion) "${form.nuevaUbicacion} (nuevo)"
                    else preparacion.nodos.filter { it.id in form.nodoIds }.joinToString { it.nombre },
                )
                VacanteConversacion.ubicacion(preparacion, form)?.let { Text("Ubicación: ${it.ciudad}, ${it.pais}") }
                Text("Plazas: ${form.plazas}")
                form.tipoContrato?.let { Text("Contratación: ${it.etiqueta}") }
                // Duration is listed only for temporary contracts, as the number followed by the
                // unit's label in lower case.
                if (form.tipoContrato == TipoContratoVacante.TEMPORAL) {
                    Text("Duración: ${form.duracion} ${form.unidadDuracion.etiqueta.lowercase()}")
                }
                Text("Inicio de labores: ${form.fechaIncorporacion}")
                if (form.condicionesParticulares.isNotBlank()) Text(form.condicionesParticulares)
            }
            // These are the errors held in the screen state, separate from the step validation
            // computed above.
            state.errores.forEach { Text(it, color = MaterialTheme.colorScheme.error) }
            // Both save buttons need the screen enabled and the review step free of validation
            // errors.
            OrangeActionButton("Guardar vacante", onCreate, Modifier.fillMaxWidth().testTag("vacante-guardar"), enabled && errores.isEmpty())
            OutlinedButton(
                onClick = onPublish,
                enabled = enabled && errores.isEmpty(),
                modifier = Modifier.fillMaxWidth().testTag("vacante-guardar-lanzar"),
            ) { Text("Guardar y lanzar un proceso") }
        }
    }
    // On the review step the step errors only disable the buttons; elsewhere they are listed under
    // the inputs.
    if (paso != PasoVacante.REVISION) {
        errores.forEach { Text(it, Modifier.testTag("vacante-paso-error"), color = MaterialTheme.colorScheme.error) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Anterior appears only when VacanteConversacion returns a previous step for the current
        // form.
        VacanteConversacion.anterior(paso, preparacion, form)?.let { anterior ->
            OutlinedButton(onClick = { irA(anterior) }, enabled = enabled, modifier = Modifier.testTag("vacante-anterior")) {
                Text("Anterior")
            }
        }
        // Review has no Siguiente; on other steps it stays disabled until the step has no errors.
        if (paso != PasoVacante.REVISION) {
            OrangeActionButton(
                "Siguiente",
                { irA(VacanteConversacion.siguiente(paso, preparacion, form)) },
                Modifier.testTag("vacante-siguiente"),
                enabled && errores.isEmpty(),
            )
        }
    }
}

/**
 * One chip per option, selected when it equals elegida; a null elegida selects none. Clicking an
 * already selected chip calls onElegir again.
 */
@Composable
private fun <T> Opciones(
    opciones: List<T>,
    elegida: T?,
    enabled: Boolean,
    etiqueta: (T) -> String,
    tag: (T) -> String,
    onElegir: (T) -> Unit,
) {
    opciones.forEach { opcion ->
        FilterChip(
            selected = opcion == elegida,
            onClick = { onElegir(opcion) },
            label = { Text(etiqueta(opcion)) },
            enabled = enabled,
            modifier = Modifier.testTag(tag(opcion)),
        )
    }
}

/**
 * A stateless text field: the shown value comes only from value, so typing has no visible effect
 * until onChange sends an edit that returns in the next form.
 */
@Composable
private fun Campo(
    value: String,
    label: String,
    enabled: Boolean,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

/**
 * The caller's modifier is applied before fillMaxWidth, so tags and click handlers passed in reach
 * the card itself.
 */
@Composable
private fun TarjetaVacante(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}
