/*
 * Renders one step of a job-position capture flow in Jetpack Compose, choosing what to draw from
 * the string paso. invoke draws a hierarchy selector for the two JERARQUIA steps, or else a
 * step-specific body picked by a when over paso. It then adds the error and notice texts and, for
 * most steps, a shared Continuar button whose handler moves the flow forward. Nothing here changes
 * the position directly: each action passes onEdit a transform that builds a new CapturaPuesto,
 * usually followed by onSave, by ir or by onConversation. The three MutableState flags are only
 * written here, never read.
 */
package ai.nordaza.mobile

import ai.nordaza.application.ReglasCapturaPuesto
import ai.nordaza.domain.CampoTextoCaptura
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.EtapaConversacionCaptura
import ai.nordaza.domain.FuenteTextoCaptura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Everything shown comes from values fixed at construction, apart from the three MutableState
 * flags. A user action has effect only through the callbacks below, so what appears on screen
 * changes once the caller supplies new values.
 */
internal class CapturaPuestoSurfaceContent(
    private val paso: String,
    private val jerarquia: JerarquiaPantalla?,
    private val puesto: CapturaPuesto,
    private val onGuardarJerarquia: (EleccionJerarquia, () -> Unit) -> Unit,
    private val onEdit: (String?, (CapturaPuesto) -> CapturaPuesto) -> Unit,
    private val onSave: () -> Unit,
    private val onConversation: (EtapaConversacionCaptura, String) -> Unit,
    private val onReintentarJerarquia: () -> Unit,
    private val estado: CapturaPantalla,
    private val onRelato: (String) -> Unit,
    private val onVoice: () -> Unit,
    private val onImportPdf: (() -> Unit)?,
    private val onHeroLoad: (String?, Boolean) -> Unit,
    private val onHeroConfirm: () -> Unit,
    private val onHeroSkip: () -> Unit,
    private val onReload: () -> Unit,
    private val onHeroAnterior: () -> Unit,
    private val cierre: Boolean,
    private val onCrearVacante: (String, Long) -> Unit,
    private val onDespues: () -> Unit,
    private val canEditOrganization: Boolean,
    private val fichaState: MutableState<Boolean>,
    private val resumenJerarquia: @Composable () -> Unit,
    private val rules: ReglasCapturaPuesto,
    private val onConfirm: () -> Unit,
    private val explicarMetodoState: MutableState<Boolean>,
    private val confirmarReemplazoFuncionesState: MutableState<Boolean>
) {
    /**
     * Lets an instance be called like a composable function. The layout order is fixed: first the
     * step body, then estado.error, then estado.aviso unless cierre is set, and last the Continuar
     * button for any step that is not in the exclusion list further down.
     */
    @Composable
    operator fun invoke() {
        // Both hierarchy steps share one selector. They differ only in the AccionJerarquia passed
        // on, and in the extra subordinate check that siguiente makes after SUPERIOR.
        if (paso == "JERARQUIA_SUPERIOR" || paso == "JERARQUIA_SUBORDINADOS") {
            // SUPERIOR is chosen only for the exact JERARQUIA_SUPERIOR step; the outer condition
            // already ensures that the only other possible value is JERARQUIA_SUBORDINADOS.
            val accion =
                    if (paso == "JERARQUIA_SUPERIOR") {
                        AccionJerarquia.SUPERIOR
                    } else {
                        AccionJerarquia.SUBORDINADOS
                    }
            // With no hierarchy state yet, the selector still renders from a default
            // JerarquiaPantalla with cargando = false instead of being left out.
            val pantalla = jerarquia ?: JerarquiaPantalla(cargando = false)
            val puestoId = puesto.puestoId
            // This is a labelled lambda, so the early return leaves only the skip action and not
            // invoke. An omission is written into the graph only when the graph loaded with no
            // error and already holds this puestoId. The any(...) != true check also treats a null
            // puestos list as missing. In every other case the flow moves on through siguiente
            // without saving anything.
            val alOmitir = alOmitir@{
                val grafo = jerarquia?.grafo
                if (jerarquia?.error != null || grafo == null ||
                        grafo.puestos?.any { it.puestoId == puesto.puestoId } != true
                ) {
                    siguiente(accion, puesto, jerarquia, onEdit, onSave, onConversation)
                    return@alOmitir
                }
                // siguiente is handed over as the continuation, so when the step advances is left
                // to onGuardarJerarquia rather than happening at once.
                onGuardarJerarquia(grafo.omitir(puesto.puestoId, accion)) {
                    siguiente(accion, puesto, jerarquia, onEdit, onSave, onConversation)
                }
            }
            // Saving a chosen hierarchy uses the same continuation as skipping, so both paths end
            // in siguiente with the same accion.
            JerarquiaSelector(
                    state = pantalla,
                    puestoId = puestoId,
                    accion = accion,
                    onGuardar = { elegida ->
                        onGuardarJerarquia(elegida) {
                            siguiente(accion, puesto, jerarquia, onEdit, onSave, onConversation)
                        }
                    },
                    onOmitir = alOmitir,
                    onReintentar = onReintentarJerarquia
            )
        } else {
        // Steps are matched either by exact name or by prefix. Order matters for the prefixes:
        // ACLARACION_HORARIO is caught by startsWith("ACLARACION") and never reaches else. Any
        // unlisted paso falls to the final generic CampoCaptura branch, including FUNCION:<id>,
        // DETALLE_FUNCION:<id> and NIVEL_FUNCION:<id>.
        when {
            // This is a read-only explanation step. Its Continuar branch below sets
            // metodologiaExplicada and moves to NECESIDAD.
            paso == "METODOLOGIA" -> {
                Text(
                        "En Nexoempleo empezamos por el objetivo general: el resultado que " +
                                "esperas de este puesto. El asistente agrupará las actividades " +
                                "por tipo en un máximo de 5 funciones principales. Tú decidirás " +
                                "cuáles incluir y revisarás cada grupo."
                )
                // The second paragraph is a separate Text, so the two paragraphs render as
                // distinct blocks.
                Text(
                        "Con esas funciones prepararemos las preguntas para conocer la " +
                                "experiencia de los candidatos. No hace falta inventar cinco: " +
                                "basta con describir las que realmente necesita el puesto."
                )
                // The button only sets explicarMetodoState to true and draws no explanation
                // itself.
                TextButton(
                        onClick = { explicarMetodoState.value = true },
                        modifier = Modifier.testTag("captura-metodologia-info")
                ) { Text("¿Qué son las funciones principales?") }
            }
            paso == "NECESIDAD" -> {
                // The free-text description is held in estado rather than in puesto, so each
                // keystroke goes through onRelato. It reaches the conversation only when Continuar
                // sends estado.relato to EVALUAR_NECESIDAD. The 8000 passed here is the same value
                // used by RESUMEN_NECESIDAD and HORARIO_RELATO.
                CapturaTexto(
                        "Tu necesidad, con tus palabras",
                        estado.relato,
                        "captura-relato",
                        5,
                        8000,
                        onRelato
                )
                // Voice input here, and in the clarification and schedule steps, calls the same
                // onVoice callback; only the label differs.
                TextButton(
                        onClick = onVoice,
                        modifier = Modifier.testTag("captura-voz")
                ) { Text("Dictar la necesidad por voz") }
                // The PDF import button appears only when the caller supplies onImportPdf; a null
                // callback hides it.
                onImportPdf?.let { importarPdf ->
                    OutlinedButton(
                            onClick = importarPdf,
                            modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("captura-importar-pdf")
                    ) { Text("Importar descripción PDF") }
                }
            }
            paso.startsWith("ACLARACION") -> {
                // Only the schedule clarification passes extenso = true to espacioAclaracion;
                // every other ACLARACION step passes false.
                val extenso = paso == "ACLARACION_HORARIO"
                val espacio = CapturaConversacion.espacioAclaracion(puesto, extenso)
                // The fifth argument is espacio capped at 4000. For example, espacio 6000 gives
                // 4000 and espacio 300 gives 300. Each keystroke writes flujo.respuestaActual
                // through onEdit(null) without calling onSave.
                CapturaTexto(
                        "Tu respuesta",
                        puesto.flujo.respuestaActual,
                        "captura-aclaracion",
                        4,
                        minOf(4000, espacio)
                ) { valor ->
                    onEdit(null) { actual -> actual.copy(flujo = actual.flujo.copy(respuestaActual = valor)) }
                }
                // Same voice callback as in NECESIDAD, with the label changed to match this answer
                // step.
                TextButton(
                        onClick = onVoice,
                        modifier = Modifier.testTag("captura-voz")
                ) { Text("Dictar la respuesta por voz") }
                // The summarise hint appears when espacio is below 500, or when the typed answer
                // is already longer than espacio. For example, espacio 1200 with a 1300-character
                // answer shows it, and espacio 1200 with 200 characters does not.
                if (espacio < 500 ||
                        puesto.flujo.respuestaActual.length > espacio
                ) {
                    Text(
                            "La descripción ya es extensa. Puedes resumirla para añadir " +
                                    "esta respuesta sin perder información."
                    )
                    // Sends the user back to the text that this clarification would extend. That
                    // is HORARIO_RELATO for the schedule clarification and NECESIDAD for all
                    // others, and the target goes to ir together with onEdit and onSave.
                    TextButton(
                        onClick = {
                            val regreso =
                                if (extenso) {
                                    "HORARIO_RELATO"
                                } else {
                                    "NECESIDAD"
                                }
                            ir(onEdit, onSave, regreso)
                        }
                    ) { Text("Resumir descripción") }
                }
            }
            // Moving from this step to OBJETIVO is done by the Continuar handler, which also picks
            // objetivo.
            paso == "RESUMEN_NECESIDAD" -> {
                // Any change to the summary also clears necesidadConfirmada. Pending proposals are
                // kept only when versionCaptura is 5 or more; for example, version 4 drops them
                // and version 5 keeps them.
                CapturaTexto(
                        "Lo que buscas",
                        puesto.flujo.resumenNecesidad,
                        "captura-resumen-necesidad",
                        5,
                        8000
                ) { valor ->
                    onEdit(null) { actual ->
                        actual.copy(
                            // Un resumen nuevo reinicia las funciones y detalles ya revisados.
                            flujo = actual.flujo.copy(
                                resumenNecesidad = valor,
                                necesidadConfirmada = false,
                                propuestasPendientes = if (actual.versionCaptura >= 5) actual.flujo.propuestasPendientes else emptyList(),
                                funcionesRevisadas = emptySet(),
                                detallesRevisados = emptySet()
                            )
                        )
                    }
                }
            }
            // Selection edits go straight through onEdit. Confirming happens only in the Continuar
            // handler, which may instead set confirmarReemplazoFuncionesState.
            paso == "SELECCION_FUNCIONES" -> SeleccionFuncionesCaptura(puesto, onEdit)
            paso == "HORARIO_RELATO" -> {
                // Editing the schedule text clears horarioConfirmado, so it must be accepted again
                // in HORARIO_REVISION.
                CapturaTexto(
                        "Días y horas de inicio y fin",
                        puesto.flujo.horarioRelato,
                        "captura-horario-relato",
                        4,
                        8000
                ) { valor ->
                    onEdit(null) { actual ->
                        actual.copy(
                            flujo = actual.flujo.copy(
                                horarioRelato = valor,
                                horarioConfirmado = false
                            )
                        )
                    }
                }
                // Dictating the schedule uses the same onVoice callback as the other text steps.
                TextButton(
                        onClick = onVoice,
                        modifier = Modifier.testTag("captura-voz")
                ) { Text("Dictar horario por voz") }
                // The example text is only a hint; any parsing of the schedule happens in the
                // INTERPRETAR_HORARIO conversation that Continuar starts.
                Text(
                        "Por ejemplo: lunes a viernes de 8 a.m. a 5 p.m.; " +
                                "sábado de 8 a.m. a 12 p.m.",
                        style = MaterialTheme.typography.bodySmall
                )
                Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    // Toggling the tentative flag edits puesto directly. Unlike editing the text,
                    // it leaves horarioConfirmado unchanged.
                    Checkbox(
                        checked = puesto.jornadaTentativa,
                        onCheckedChange = { activo ->
                            onEdit(null) { actual -> actual.copy(jornadaTentativa = activo) }
                        }
                    )
                    Text(
                            "Horario tentativo: puede variar según el rol de turnos."
                    )
                }
            }
            paso == "HORARIO_REVISION" -> {
                // The review composable gets a callback that returns to HORARIO_RELATO through ir.
                // Accepting the schedule is done by the Continuar handler.
                HorarioConversacional(puesto, onEdit) { ir(onEdit, onSave, "HORARIO_RELATO") }
            }
            // Builds the two options from the pair list. Sí sets paso to OBSERVACIONES_TEXTO and
            // saves at once. No keeps paso at OBSERVACIONES without saving and leaves the rest to
            // Continuar. Both choices reset observacionesRevisadas and record the choice.
            paso == "OBSERVACIONES" -> listOf(true to "Sí", false to "No").forEach { (valor, etiqueta) ->
                val id = "captura-observaciones-" + if (valor) "si" else "no"
                val siguiente = if (valor) "OBSERVACIONES_TEXTO" else "OBSERVACIONES"
                OpcionCaptura(
                        etiqueta,
                        "",
                        puesto.flujo.observacionesElegidas == valor,
                        id,
                        onClick = {
                            onEdit(null) { actual ->
                                actual.copy(
                                    flujo = actual.flujo.copy(
                                        paso = siguiente,
                                        observacionesRevisadas = false,
                                        observacionesElegidas = valor
                                    )
                                )
                            }
                            if (valor) onSave()
                        }
                )
            }
            // Continuar on this step calls observacionesListas with false, while the No path in
            // OBSERVACIONES calls it with true.
            paso == "OBSERVACIONES_TEXTO" -> {
                // Passes the literal OBSERVACIONES instead of paso, which is OBSERVACIONES_TEXTO
                // here.
                CampoCaptura("OBSERVACIONES", puesto, onEdit)
                Text(
                        "El candidato verá esta información y podrá indicar " +
                                "que está de acuerdo.",
                        style = MaterialTheme.typography.bodySmall
                )
            }
            // The image shown is estado's pending preview when there is one, otherwise the stored
            // heroImage; RESUMEN_FINAL uses the same fallback. This step is excluded from
            // Continuar, so its actions come only from these callbacks.
            paso == "HERO_IMAGE" -> HeroImagenSelector(
                    hero = estado.hero,
                    actual = estado.hero.previewActual ?: puesto.heroImage,
                    onLoad = onHeroLoad,
                    onConfirm = onHeroConfirm,
                    onSkip = onHeroSkip,
                    onReload = onReload,
                    onAnterior = onHeroAnterior
            )
            paso == "ORTOGRAFIA" -> {
                Text(
                        "Prepararemos una versión revisada. Podrás leerla, editar lo que " +
                                "necesites y confirmar la descripción completa."
                )
                // This button only calls onSave. The shared Continuar on this step instead sends
                // REVISAR_ORTOGRAFIA with an empty string.
                OutlinedButton(
                        onClick = onSave,
                        modifier = Modifier.testTag("captura-guardar-borrador")
                ) { Text("Preparar revisión de ortografía") }
            }
            paso == "ORTOGRAFIA_REVISION" -> {
                // ORTOGRAFIA_REVISION is in the Continuar exclusion list, so this step shows only
                // progress and any error or notice.
                CircularProgressIndicator()
                Text("Preparando la descripción para tu revisión…")
            }
            paso == "RESUMEN_FINAL" -> {
                // cierre switches the final step from review to a create-vacancy prompt and also
                // hides estado.aviso further down.
                if (cierre) {
                    // requireNotNull throws IllegalArgumentException on click if
                    // estado.revisionConfirmada is null, so this branch assumes a confirmed
                    // revision number is present.
                    ActionButton(
                            "Sí",
                            { onCrearVacante(puesto.puestoId, requireNotNull(estado.revisionConfirmada)) },
                            Modifier.fillMaxWidth().testTag("captura-crear-vacante")
                    )
                    OutlinedButton(
                            onClick = onDespues,
                            modifier = Modifier.fillMaxWidth().testTag("captura-despues")
                    ) { Text("Más tarde") }
                } else {
                    // The guidance appears only while the final review has been presented and
                    // spelling is not yet marked as reviewed.
                    if (puesto.flujo.revisionFinalPresentada && !puesto.flujo.ortografiaRevisada) {
                        Text(
                            "Lee la descripción completa y ajusta lo que necesites. Se confirmará cuando pulses Confirmar descripción.",
                            modifier = Modifier.testTag("captura-revision-final-lista")
                        )
                        if (puesto.flujo.incluirOrganizacionEnRevision) {
                            Text(
                                "Los textos de tu organización también están incluidos en esta revisión.",
                                modifier = Modifier.testTag("captura-revision-organizacion")
                            )
                        }
                    }
                    // Choosing to edit the hierarchy from the sheet only sets fichaState to false.
                    FichaCaptura(
                            puesto = puesto,
                            onEdit = onEdit,
                            editarOrganizacion = canEditOrganization,
                            onEditarJerarquia = { fichaState.value = false }
                    )
                    resumenJerarquia()
                    // Changing the image sends the flow back to HERO_IMAGE through ir.
                    HeroImagenResumen(
                            estado.hero.previewActual ?: puesto.heroImage,
                            onChange = { ir(onEdit, onSave, "HERO_IMAGE") }
                    )
                    // Once revisionFinalLista is true, the ORTOGRAFIA entry is dropped from
                    // pendientes, so spelling alone cannot block confirmation. The pending list
                    // comes from actualizarFormato(puesto), not from the raw puesto.
                    val revisionCompleta = CapturaConversacion.revisionFinalLista(puesto)
                    val pendientes = rules.pendientes(CapturaConversacion.actualizarFormato(puesto)).filterNot { revisionCompleta && it.campo == "ORTOGRAFIA" }
                    // At most one helper button appears. Pending answers take priority over a
                    // pending server review, and the server button shows only while the final
                    // review is incomplete.
                    if (pendientes.isNotEmpty()) {
                        // Jumps to whatever siguienteDato returns for the current puesto.
                        ActionButton(
                            "Completar respuestas pendientes",
                            { ir(onEdit, onSave, CapturaConversacion.siguienteDato(puesto)) }
                        )
                    } else if (estado.revisionPendienteServidor && !revisionCompleta) {
                        ActionButton(
                            "Revisar textos pendientes",
                            onClick = { ir(onEdit, onSave, "ORTOGRAFIA") },
                            modifier = Modifier.testTag("captura-revision-servidor")
                        )
                    }
                    // Confirm is enabled only when all of these hold: nothing is pending, there is
                    // no server review or it is complete, validarBorrador returns an empty result,
                    // and no save or confirmation is running. While confirming, the label reads
                    // Confirmando….
                    ActionButton(
                            if (estado.confirmandoDescripcion) "Confirmando…" else "Confirmar descripción",
                            onConfirm,
                            Modifier.fillMaxWidth().testTag("captura-confirmar"),
                            enabled = pendientes.isEmpty() && (!estado.revisionPendienteServidor || revisionCompleta) && rules.validarBorrador(puesto).isEmpty() && !estado.guardando && !estado.confirmandoDescripcion
                    )
                }
            }
            // FUNCIONES is excluded from Continuar, so this Sí button is the only action this step
            // offers.
            paso == "FUNCIONES" -> {
                Text(
                        "Podemos añadir otra función que aún no esté descrita."
                )
                // Adds a function through agregarFuncion and then saves, all in one tap.
                OutlinedButton(
                    onClick = {
                        onEdit(null) { actual ->
                            CapturaConversacion.agregarFuncion(actual)
                        }
                        onSave()
                    },
                    modifier = Modifier.testTag("captura-agregar-funcion")
                ) { Text("Sí") }
            }
            // Also excluded from Continuar, so finishing here goes through the Son suficientes
            // button.
            paso == "FUNCIONES_CONFIRMAR" -> {
                // Moves to the step siguienteDato picks for the current puesto.
                ActionButton(
                        "Son suficientes",
                        { ir(onEdit, onSave, CapturaConversacion.siguienteDato(puesto)) },
                        Modifier.fillMaxWidth().testTag("captura-funciones-suficientes")
                )
                // The add option disappears once there are five functions, the same maximum the
                // methodology text gives.
                if (puesto.funciones.size < 5) {
                    OutlinedButton(
                        onClick = {
                            onEdit(null) { actual ->
                                CapturaConversacion.agregarFuncion(actual)
                            }
                            onSave()
                        },
                        modifier = Modifier.fillMaxWidth().testTag("captura-agregar-funcion")
                    ) { Text("Agregar función") }
                }
            }
            else -> {
                // The generic field renderer for any other step, keyed by paso itself.
                CampoCaptura(paso, puesto, onEdit)
                if (paso.startsWith("DETALLE_FUNCION:")) {
                    // Takes everything after the first colon, so DETALLE_FUNCION:f1 gives f1.
                    val funcionId = paso.substringAfter(':')
                    // The option shows as selected only when this id is already in
                    // detallesRevisados and the function's detalle is null or blank. A reviewed
                    // function with detalle "" counts; one with detalle "Excel" does not.
                    val sinHerramienta = funcionId in puesto.flujo.detallesRevisados &&
                        puesto.funciones.firstOrNull { it.id == funcionId }?.detalle.isNullOrBlank()
                    OpcionCaptura(
                        texto = "No requiere una herramienta o método específico",
                        detalle = "",
                        seleccionada = sinHerramienta,
                        testTag = "captura-detalle-no-aplica",
                        onClick = {
                            onEdit("DETALLE_FUNCION:$funcionId") { actual ->
                                actual.copy(
                                    funciones = actual.funciones.map { funcion ->
                                        if (funcion.id == funcionId) {
                                            funcion.copy(detalle = "")
                                        } else {
                                            funcion
                                        }
                                    },
                                    flujo = actual.flujo.copy(
                                        detallesRevisados = actual.flujo.detallesRevisados + funcionId
                                    )
                                )
                            }
                        }
                    )
                }
            }
        }
        }
        // The error is shown on every step, including during cierre, whereas the notice is hidden
        // during cierre.
        estado.error?.let { error ->
            Text(error, modifier = Modifier.testTag("captura-error"), color = MaterialTheme.colorScheme.error)
        }
        if (!cierre) {
            estado.aviso?.let { aviso -> Text(aviso, color = MaterialTheme.colorScheme.error) }
        }
        // Steps in this list bring their own actions, so the shared Continuar is left out. Every
        // other step gets it, including the FUNCION:, DETALLE_FUNCION: and NIVEL_FUNCION: prefixed
        // steps.
        if (paso !in
                        listOf(
                            "HERO_IMAGE",
                            "RESUMEN_FINAL",
                            "FUNCIONES",
                            "FUNCIONES_CONFIRMAR",
                            "ORTOGRAFIA_REVISION",
                            "JERARQUIA_SUPERIOR",
                            "JERARQUIA_SUBORDINADOS"
                        )
        ) {
            // The button is enabled only when estado.conflicto is false and puedeContinuar accepts
            // this paso and puesto. Its handler matches paso again to decide how to advance.
            ActionButton(
                "Continuar",
                    {
                        when {
                            paso == "METODOLOGIA" -> {
                                // Marks the methodology as explained and moves to NECESIDAD in a
                                // single transform, then saves.
                                onEdit(null) { actual ->
                                    actual.copy(
                                        flujo =
                                            actual.flujo.copy(
                                                paso = "NECESIDAD",
                                                metodologiaExplicada = true
                                            )
                                    )
                                }
                                onSave()
                            }
                            paso == "NECESIDAD" -> {
                                // Sends the screen's estado.relato, not puesto.relato, for
                                // evaluation, without calling onEdit or onSave first.
                                onConversation(
                                    EtapaConversacionCaptura.EVALUAR_NECESIDAD,
                                    estado.relato
                                )
                            }
                            paso.startsWith("ACLARACION") -> {
                                // The schedule clarification is sent as a schedule to interpret,
                                // not appended to the description.
                                if (paso == "ACLARACION_HORARIO") {
                                    onConversation(
                                        EtapaConversacionCaptura.INTERPRETAR_HORARIO,
                                        puesto.flujo.respuestaActual
                                    )
                                } else {
                                    // An out-of-range aclaracionActual gives an empty question
                                    // through getOrNull and orEmpty instead of throwing.
                                    val pregunta =
                                        puesto.flujo.aclaraciones.getOrNull(
                                            puesto.flujo.aclaracionActual
                                        )
                                            .orEmpty()
                                    // Appends the exchange to the description: the old relato, a
                                    // blank line, the question, a newline, then the answer. For
                                    // example, relato "A", question "B?" and answer "C" give
                                    // "A\n\nB?\nC".
                                    val necesidad = buildString {
                                        append(puesto.relato)
                                        append("\n\n")
                                        append(pregunta)
                                        append('\n')
                                        append(puesto.flujo.respuestaActual)
                                    }
                                    // The index comes from the composed puesto snapshot, not from
                                    // actual inside the transform.
                                    val siguienteAclaracion =
                                        puesto.flujo.aclaracionActual + 1
                                    // Replaces relato with the extended text, moves to the next
                                    // question and clears the answer box for it.
                                    onEdit(null) { actual ->
                                        actual.copy(
                                            relato = necesidad,
                                            flujo = actual.flujo.copy(
                                                aclaracionActual = siguienteAclaracion,
                                                respuestaActual = ""
                                            )
                                        )
                                    }
                                    // While questions remain, this saves and stays on the step.
                                    // After the last one, for example index 2 of 3 becoming 3, the
                                    // extended description goes to EVALUAR_NECESIDAD instead of
                                    // onSave.
                                    if (siguienteAclaracion < puesto.flujo.aclaraciones.size) {
                                        onSave()
                                    } else {
                                        onConversation(
                                            EtapaConversacionCaptura.EVALUAR_NECESIDAD,
                                            necesidad
                                        )
                                    }
                                }
                            }
                            paso == "RESUMEN_NECESIDAD" -> {
                                // Fills objetivo from the proposal and moves to OBJETIVO.
                                onEdit(null) { actual ->
                                    actual.copy(
                                        // Un objetivo editado a mano no se sustituye por el propuesto.
                                        objetivo = if ("OBJETIVO" in actual.camposEditadosManualmente) {
                                            actual.objetivo
                                        } else {
                                            actual.flujo.objetivoPropuesto
                                        },
                                        flujo = actual.flujo.copy(paso = "OBJETIVO")
                                    )
                                }
                                onSave()
                            }
                            paso == "OBJETIVO" -> {
                                // How the objective is confirmed is left entirely to
                                // confirmarObjetivo.
                                onEdit(null) { actual ->
                                    CapturaConversacion.confirmarObjetivo(actual)
                                }
                                onSave()
                            }
                            paso == "EXPERIENCIA_OBJETIVO" -> {
                                // A missing responsabilidad sends the flow to RESPONSABILIDAD
                                // first. At levels 4 and 5 with hierarchy state present,
                                // subordinates must already be reviewed for this node; a missing
                                // node or an unreviewed flag leads to JERARQUIA_SUBORDINADOS.
                                // Other levels, or no hierarchy state, continue through
                                // seguirResponsabilidad.
                                if (puesto.responsabilidad == null) {
                                    ir(onEdit, onSave, "RESPONSABILIDAD")
                                } else if (
                                    jerarquia != null &&
                                    puesto.responsabilidad in listOf(4, 5)
                                ) {
                                    val nodo =
                                        jerarquia.grafo?.puestos?.firstOrNull {
                                            it.puestoId == puesto.puestoId
                                        }
                                    if (nodo?.subordinadosRevisados == true) {
                                        seguirResponsabilidad(
                                            puesto,
                                            onEdit,
                                            onSave,
                                            onConversation
                                        )
                                    } else {
                                        ir(onEdit, onSave, "JERARQUIA_SUBORDINADOS")
                                    }
                                } else {
                                    seguirResponsabilidad(
                                        puesto,
                                        onEdit,
                                        onSave,
                                        onConversation
                                    )
                                }
                            }
                            // NOMBRE leads to the superior hierarchy step only when hierarchy
                            // state exists. Otherwise NOMBRE falls through to the final else and
                            // takes its next step from siguienteDato.
                            paso == "NOMBRE" && jerarquia != null -> {
                                ir(onEdit, onSave, "JERARQUIA_SUPERIOR")
                            }
                            paso == "RESPONSABILIDAD" -> {
                                // confirmarResponsabilidad runs twice: once on the composed puesto
                                // to choose the route, and once inside onEdit on actual to produce
                                // the stored value.
                                val capturado =
                                    CapturaConversacion.confirmarResponsabilidad(puesto)
                                onEdit(null) { actual ->
                                    CapturaConversacion.confirmarResponsabilidad(actual)
                                }
                                // A fresh ReglasCapturaPuesto makes this check. A non-simplified
                                // description with no experienciaObjetivo goes to
                                // EXPERIENCIA_OBJETIVO. Next, levels 4 or 5 with a missing or
                                // unreviewed node go to the hierarchy step. Otherwise
                                // seguirResponsabilidad also receives capturado.
                                if (
                                    !ReglasCapturaPuesto().esDescripcionSimplificada(capturado) &&
                                        capturado.experienciaObjetivo == null
                                ) {
                                    ir(onEdit, onSave, "EXPERIENCIA_OBJETIVO")
                                } else if (
                                    jerarquia != null &&
                                        capturado.responsabilidad in listOf(4, 5) &&
                                        jerarquia.grafo?.puestos?.firstOrNull {
                                            it.puestoId == puesto.puestoId
                                        }?.subordinadosRevisados != true
                                ) {
                                    ir(onEdit, onSave, "JERARQUIA_SUBORDINADOS")
                                } else {
                                    seguirResponsabilidad(
                                        puesto,
                                        onEdit,
                                        onSave,
                                        onConversation,
                                        capturado
                                    )
                                }
                            }
                            paso == "SELECCION_FUNCIONES" -> {
                                // The selection is incompatible when any current function has no
                                // candidate with the same id. In that case Continuar only sets
                                // confirmarReemplazoFuncionesState and changes nothing else. An
                                // empty function list is never incompatible.
                                val seleccionIncompatible = puesto.funciones.any { funcion ->
                                    CapturaConversacion.candidatas(puesto).none { candidata ->
                                        candidata.funcionId == funcion.id
                                    }
                                }
                                if (seleccionIncompatible) {
                                    confirmarReemplazoFuncionesState.value = true
                                } else {
                                    onEdit(null) { actual ->
                                        CapturaConversacion.confirmarSeleccionFunciones(actual)
                                    }
                                    onSave()
                                }
                            }
                            paso.startsWith("FUNCION:") -> {
                                val funcionId = paso.substringAfter(':')
                                // Records where the text came from only when three things hold: a
                                // pending FUNCION proposal exists for this id, its text still
                                // equals the function's current text, and the field was not edited
                                // by hand. The accepted source replaces any earlier entry for the
                                // same field key. confirmarTextoFuncion then runs on that copy, or
                                // on actual unchanged.
                                onEdit(null) { actual ->
                                    val propuesta =
                                        actual.flujo.propuestasPendientes.firstOrNull {
                                            it.campo == CampoTextoCaptura.FUNCION &&
                                                it.funcionId == funcionId
                                        }
                                    val funcionActual =
                                        actual.funciones.firstOrNull { it.id == funcionId }
                                    val fuenteAceptada =
                                        propuesta
                                            ?.takeIf {
                                                it.texto == funcionActual?.texto &&
                                                    "FUNCION:$funcionId" !in actual.camposEditadosManualmente
                                            }
                                            ?.let {
                                                FuenteTextoCaptura(
                                                    "FUNCION:$funcionId",
                                                    it.id,
                                                    it.texto,
                                                    it.fuente
                                                )
                                            }
                                    CapturaConversacion.confirmarTextoFuncion(
                                        fuenteAceptada?.let {
                                            actual.copy(
                                                fuentesTexto = actual.fuentesTexto
                                                    .filterNot {
                                                        it.campo == "FUNCION:$funcionId"
                                                    } + it
                                            )
                                        } ?: actual,
                                        funcionId
                                    )
                                }
                                onSave()
                            }
                            // Same source rule as FUNCION, but it compares against detalle and
                            // always moves to NIVEL_FUNCION for the same id.
                            paso.startsWith("DETALLE_FUNCION:") -> {
                                val funcionId = paso.substringAfter(':')
                                // For example, proposal "Excel" with detalle "Excel" records the
                                // source. If detalle was edited to "Excel avanzado", or the field
                                // is marked as manually edited, no source is recorded, yet the
                                // detail is still marked as reviewed.
                                onEdit(null) { actual ->
                                    val propuesta =
                                        actual.flujo.propuestasPendientes.firstOrNull {
                                            it.campo == CampoTextoCaptura.DETALLE_FUNCION &&
                                                it.funcionId == funcionId
                                        }
                                    val detalleActual =
                                        actual.funciones.firstOrNull { it.id == funcionId }
                                    val fuenteAceptada =
                                        propuesta
                                            ?.takeIf {
                                                it.texto == detalleActual?.detalle &&
                                                    "DETALLE_FUNCION:$funcionId" !in actual.camposEditadosManualmente
                                            }
                                            ?.let {
                                                FuenteTextoCaptura(
                                                    "DETALLE_FUNCION:$funcionId",
                                                    it.id,
                                                    it.texto,
                                                    it.fuente
                                                )
                                            }
                                    actual.copy(
                                        fuentesTexto = fuenteAceptada?.let {
                                            actual.fuentesTexto.filterNot {
                                                it.campo == "DETALLE_FUNCION:$funcionId"
                                            } + it
                                        } ?: actual.fuentesTexto,
                                        flujo = actual.flujo.copy(
                                            paso = "NIVEL_FUNCION:$funcionId",
                                            detallesRevisados =
                                                actual.flujo.detallesRevisados + funcionId
                                        )
                                    )
                                }
                                onSave()
                            }
                            // Marks the function as reviewed and then asks siguienteFuncion where
                            // to go next.
                            paso.startsWith("NIVEL_FUNCION:") -> {
                                val funcionId = paso.substringAfter(':')
                                // siguienteFuncion is given comoDetalle, which already has
                                // funcionId in funcionesRevisadas, rather than actual, which does
                                // not yet have it.
                                onEdit(null) { actual ->
                                    val comoDetalle = actual.copy(
                                        flujo = actual.flujo.copy(
                                            funcionesRevisadas =
                                                actual.flujo.funcionesRevisadas + funcionId
                                        )
                                    )
                                    comoDetalle.copy(
                                        flujo = comoDetalle.flujo.copy(
                                            paso = CapturaConversacion.siguienteFuncion(
                                                comoDetalle,
                                                funcionId
                                            )
                                        )
                                    )
                                }
                                onSave()
                            }
                            paso == "HORARIO_RELATO" -> {
                                // Sends the stored horarioRelato for interpretation without saving
                                // first.
                                onConversation(
                                    EtapaConversacionCaptura.INTERPRETAR_HORARIO,
                                    puesto.flujo.horarioRelato
                                )
                            }
                            paso == "HORARIO_REVISION" -> {
                                onEdit(null) { actual ->
                                    val horario = actual.copy(
                                        flujo = actual.flujo.copy(
                                            horarioConfirmado = true
                                        )
                                    )
                                    // The next step is computed from the copy with horarioConfirmado
                                    // already true, so the schedule is no longer counted as
                                    // pending when choosing where to go.
                                    horario.copy(
                                        flujo = horario.flujo.copy(
                                            paso = CapturaConversacion.siguienteDato(horario)
                                        )
                                    )
                                }
                                onSave()
                            }
                            // Starts the spelling review with an empty text argument.
                            paso == "ORTOGRAFIA" -> {
                                onConversation(EtapaConversacionCaptura.REVISAR_ORTOGRAFIA, "")
                            }
                            paso == "OBSERVACIONES" -> {
                                // If Sí was chosen, Continuar only moves to the text step. For No,
                                // or when nothing was chosen (null), it calls observacionesListas
                                // with true.
                                onEdit(null) { actual ->
                                    if (actual.flujo.observacionesElegidas == true) {
                                        actual.copy(flujo = actual.flujo.copy(paso = "OBSERVACIONES_TEXTO"))
                                    } else {
                                        CapturaConversacion.observacionesListas(actual, true)
                                    }
                                }
                                onSave()
                            }
                            paso == "OBSERVACIONES_TEXTO" -> {
                                // The text step finishes by calling observacionesListas with
                                // false.
                                onEdit(null) { actual ->
                                    CapturaConversacion.observacionesListas(actual, false)
                                }
                                onSave()
                            }
                            paso == "FORMACION_MINIMO" || paso == "FORMACION_MAXIMO" -> {
                                // The next step comes from siguienteFormacion, which receives the
                                // current step and puesto.
                                ir(
                                    onEdit,
                                    onSave,
                                    CapturaConversacion.siguienteFormacion(paso, puesto)
                                )
                            }
                            paso == "VISA_PAISES" -> {
                                // The next step is computed from the normalized copy, so
                                // siguienteDato works on the normalized countries, and that same
                                // copy is what gets stored.
                                onEdit(null) { actual ->
                                    val normalizado = CapturaConversacion.normalizarPaisesVisa(actual)
                                    normalizado.copy(
                                        flujo = normalizado.flujo.copy(
                                            paso = CapturaConversacion.siguienteDato(normalizado)
                                        )
                                    )
                                }
                                onSave()
                            }
                            paso in
                                listOf(
                                    "NOMBRE_ORGANIZACION",
                                    "ACTIVIDAD_PRINCIPAL",
                                    "DESCRIPCION_BREVE",
                                    "PAIS"
                                ) -> {
                                // The organization context steps go on to the next missing context
                                // item, or to NECESIDAD when pendienteContexto returns null.
                                ir(
                                    onEdit,
                                    onSave,
                                    CapturaConversacion.pendienteContexto(puesto) ?: "NECESIDAD"
                                )
                            }
                            else ->
                                ir(
                                    onEdit,
                                    onSave,
                                    CapturaConversacion.siguienteDato(puesto)
                                )
                        }
                    },
                    Modifier.fillMaxWidth().testTag("captura-continuar"),
                    enabled = estado.conflicto.not() &&
                        CapturaConversacion.puedeContinuar(paso, puesto)
            )
        }
    }

    // Tras elegir el superior, un puesto con subordinados sin revisar pasa primero por ellos.
    private fun siguiente(
        accion: AccionJerarquia,
        puesto: CapturaPuesto,
        jerarquia: JerarquiaPantalla?,
        onEdit: (String?, (CapturaPuesto) -> CapturaPuesto) -> Unit,
        onSave: () -> Unit,
        onConversation: (EtapaConversacionCaptura, String) -> Unit
    ) {
        // Subordinates count as pending only after the SUPERIOR action, only at levels 4 or 5, and
        // only when the node exists with subordinadosRevisados == false. Unlike the checks in
        // invoke, a missing node here counts as not pending.
        val subordinadosPendientes = accion == AccionJerarquia.SUPERIOR &&
            puesto.responsabilidad in listOf(4, 5) &&
            jerarquia?.grafo?.puestos?.firstOrNull { it.puestoId == puesto.puestoId }
                ?.subordinadosRevisados == false
        if (subordinadosPendientes) {
            ir(onEdit, onSave, "JERARQUIA_SUBORDINADOS")
        } else {
            // Otherwise the flow returns to the destination that pasoRetornoJerarquia gives. The
            // exceptions are RESPONSABILIDAD, and EXPERIENCIA_OBJETIVO when experienciaObjetivo is
            // already set; these go through seguirResponsabilidad. For example,
            // EXPERIENCIA_OBJETIVO with experienciaObjetivo null goes to that step through ir.
            val destino = CapturaConversacion.pasoRetornoJerarquia(puesto)
            if (destino != "RESPONSABILIDAD" &&
                (destino != "EXPERIENCIA_OBJETIVO" || puesto.experienciaObjetivo == null)
            ) {
                ir(onEdit, onSave, destino)
            } else {
                seguirResponsabilidad(puesto, onEdit, onSave, onConversation)
            }
        }
    }
}
