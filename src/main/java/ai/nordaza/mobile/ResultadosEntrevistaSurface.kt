/*
 * Renders the interview results screen for one hiring process and, through ReporteEntrevista, the
 * detailed report of a single interview session. ResultadosEntrevistaSurface only reads
 * EstadoResultadosEntrevistas: it shows a fixed header, then a scrolling list of candidate cards
 * with attitude, score, coverage and interview state. Every user action goes out through a
 * callback that carries the candidate's aplicacionId, so loading, expansion and detail fetching
 * are driven from outside and come back as a new state. The organization role from the composition
 * local decides whether management buttons appear at all, and state.cargando disables the buttons
 * that remain.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationRole
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun ResultadosEntrevistaSurface(
    state: EstadoResultadosEntrevistas,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onInterview: (String) -> Unit,
    onExpand: (String) -> Unit = {},
    onOferta: (String) -> Unit = {},
) {
    // Any role other than OBSERVADOR may manage; this flag gates both the offer button and the
    // open/start interview button, while the report toggle stays available to every role.
    val canManage = LocalOrganizationRole.current != OrganizationRole.OBSERVADOR
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primaryContainer)
            .testTag("resultados-superficie"), Arrangement.Top, Alignment.Start
    ) {
        // The header sits outside the scrolling column, so the back button and posting names stay
        // visible while the candidate list scrolls.
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onBack, Modifier.testTag("resultados-volver")) { Text("Volver") }
            Text("Resultados", style = MaterialTheme.typography.headlineMedium)
            state.resultados?.let {
                Text(it.nombrePuesto, style = MaterialTheme.typography.titleMedium)
                Text(
                    it.nombreOrganizacion,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // weight(1f) gives this column all height left under the header; verticalScroll comes
        // before padding, so the padding scrolls with the content rather than framing it.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Any loading shows a full-width bar here and disables every action button on the
            // screen through enabled = !state.cargando.
            if (state.cargando) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The error is shown together with any results already present, not instead of them;
            // the retry button stays disabled while a load is running.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                OutlinedButton(onRetry, enabled = !state.cargando) { Text("Reintentar") }
            }
            state.resultados?.let { resultado ->
                Text(
                    "${resultado.candidatos.size} candidatos",
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "Evaluación de las respuestas verificadas en entrevista. El porcentaje considera solamente las capacidades evaluadas y conserva separado el índice de idoneidad de la aplicación.",
                    style = MaterialTheme.typography.bodySmall
                )
                // With an empty list the count above still reads "0 candidatos", followed by this
                // message.
                if (resultado.candidatos.isEmpty()) {
                    Text("Aún no hay entrevistas confirmadas en este proceso.")
                }
                // Each click lambda is remembered with the callback and the candidate as keys, so
                // the same instance is reused across recompositions until either of them changes.
                resultado.candidatos.forEach { candidato ->
                    val expandirCandidato = remember(onExpand, candidato) { { onExpand(candidato.aplicacionId) } }
                    val continuar = remember(onOferta, candidato) { { onOferta(candidato.aplicacionId) } }
                    val abrir = remember(onInterview, candidato) { { onInterview(candidato.aplicacionId) } }
                    Card(
                        Modifier.fillMaxWidth()
                            .testTag("resultado-candidato-${candidato.aplicacionId}"),
                        shape = RoundedCornerShape(24.dp),
                        colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface)
                    ) {
                        Column(
                            Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                Text(
                                    candidato.nombreCandidato,
                                    Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // The attitude string is matched against the enum constant names;
                                // a null or unmatched value shows the pending glyph, whose content
                                // description gives screen readers text for it.
                                val actitud = ActitudEntrevista.entries
                                    .firstOrNull { it.name == candidato.actitud }
                                if (actitud == null) {
                                    Text(
                                        "◌", Modifier.semantics { contentDescription = "Actitud pendiente" },
                                        style = MaterialTheme.typography.headlineMedium
                                    )
                                } else {
                                    Column(
                                        Modifier.testTag("resultado-actitud-${candidato.aplicacionId}"),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Text(
                                            actitud.cara, style = MaterialTheme.typography.headlineMedium
                                        )
                                        Text(
                                            actitud.etiqueta, style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                            }
                            // A null porcentaje reads "Sin evaluar"; any other value is formatted
                            // by indiceCandidatoVisible.
                            val resultadoCandidato =
                                candidato.resultado.porcentaje?.let {
                                    indiceCandidatoVisible(it)
                                } ?: "Sin evaluar"
                            Text(
                                resultadoCandidato,
                                Modifier.testTag("resultado-porcentaje-${candidato.aplicacionId}"),
                                style = MaterialTheme.typography.headlineMedium
                            )
                            // Coverage is shown as raw counts, e.g. evaluadas 3 and total 5 reads
                            // "3 de 5 capacidades evaluadas".
                            Text(
                                "${candidato.resultado.evaluadas} de ${candidato.resultado.total} capacidades evaluadas",
                                Modifier.testTag("resultado-cobertura-${candidato.aplicacionId}"),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Only FINALIZADA and BORRADOR have their own text; PENDIENTE, and any
                            // other value, reads as pending.
                            val estadoTexto = when (candidato.estado) {
                                "FINALIZADA" -> "Entrevista finalizada"
                                "BORRADOR" -> "Entrevista en borrador"
                                else -> "Pendiente de entrevista"
                            }
                            Text(
                                estadoTexto, style = MaterialTheme.typography.bodySmall
                            )
                            // Only the exact string PENDIENTE hides the report toggle; every other
                            // estado gets it.
                            if (candidato.estado != "PENDIENTE") {
                                OutlinedButton(
                                    expandirCandidato,
                                    Modifier.fillMaxWidth()
                                        .testTag("resultado-reporte-${candidato.aplicacionId}"),
                                    enabled = !state.cargando
                                ) {
                                    // state.expandido holds a single aplicacionId, so at most one
                                    // card shows "Ocultar reporte" and its expanded section at any
                                    // time.
                                    Text(
                                        if (state.expandido == candidato.aplicacionId) "Ocultar reporte"
                                        else "Ver reporte"
                                    )
                                }
                                if (state.expandido == candidato.aplicacionId) {
                                    // cargandoDetalle is also a single id, so the bar appears only
                                    // under the card whose detail is being fetched.
                                    if (state.cargandoDetalle == candidato.aplicacionId) {
                                        LinearProgressIndicator(Modifier.fillMaxWidth())
                                    }
                                    // errorDetalle is not tied to a candidate and shows under
                                    // whichever card is expanded; its retry button calls the same
                                    // expand callback as the toggle.
                                    state.errorDetalle?.let {
                                        Text(it, color = MaterialTheme.colorScheme.error)
                                        TextButton(expandirCandidato) { Text("Reintentar") }
                                    }
                                    // Details are looked up by aplicacionId, so a report already
                                    // fetched renders even while the bar or an error is also
                                    // shown.
                                    state.detalles[candidato.aplicacionId]?.let { ReporteEntrevista(it) }
                                    // The offer button needs three things together: a managing
                                    // role, a FINALIZADA interview and this card's report
                                    // expanded.
                                    if (canManage && candidato.estado == "FINALIZADA") {
                                        OrangeActionButton(
                                            "Generar oferta / contrato",
                                            continuar,
                                            modifier = Modifier.fillMaxWidth()
                                                .testTag("resultado-oferta-${candidato.aplicacionId}"),
                                            enabled = !state.cargando
                                        )
                                    }
                                }
                            }
                            // The interview button depends on a reservation being present, not on
                            // expansion; its label reads "Iniciar Entrevista" only for PENDIENTE
                            // and "Abrir entrevista" otherwise.
                            if (canManage && candidato.reserva != null) {
                                OrangeActionButton(
                                    if (candidato.estado == "PENDIENTE") "Iniciar Entrevista" else "Abrir entrevista",
                                    abrir,
                                    modifier = Modifier.fillMaxWidth()
                                        .testTag("resultado-abrir-${candidato.aplicacionId}"),
                                    enabled = !state.cargando
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Emits its items straight into the caller's layout without a container of its own, so inside a
 * candidate card they are stacked by that card's 10.dp column spacing. It shows one card per
 * capability, then the top-level verifications with their earlier answers, then the general
 * observations.
 */
@Composable
fun ReporteEntrevista(session: SesionEntrevista) {
    HorizontalDivider()
    Text("Experiencia y conocimientos", style = MaterialTheme.typography.titleMedium)
    // The card turns red-tinted only when autorizaReferencia is exactly false; null and true both
    // use primaryContainer.
    session.capacidades.forEach { capacidad ->
        Card(
            Modifier.fillMaxWidth().testTag("resultado-capacidad-${capacidad.capacidadId}"),
            colors = CardDefaults.cardColors(
                if (capacidad.autorizaReferencia == false) Color(0xFFFFEBEE)
                else MaterialTheme.colorScheme.primaryContainer
            )
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(capacidad.texto, style = MaterialTheme.typography.titleSmall)
                Text(
                    "Declarado: ${capacidad.etiquetaNivel}",
                    style = MaterialTheme.typography.bodySmall
                )
                capacidad.lugarDeclarado?.let {
                    Text("Lugar declarado: $it", style = MaterialTheme.typography.bodySmall)
                }
                // The first reference whose id equals the capability's referenciaId is used; with
                // no match no reference lines appear, and each field is printed only when it is
                // non-null.
                session.referencias.firstOrNull { it.referenciaId == capacidad.referenciaId }?.let { referencia ->
                    referencia.nombreJefe?.let {
                        Text("Jefe inmediato: $it", style = MaterialTheme.typography.bodySmall)
                    }
                    referencia.telefonoJefe?.let {
                        Text("Teléfono de referencia: $it", style = MaterialTheme.typography.bodySmall)
                    }
                    referencia.inicioMes?.let {
                        Text("Inicio: ${it}", style = MaterialTheme.typography.bodySmall)
                    }
                    referencia.finMes?.let {
                        Text("Finalización: ${it}", style = MaterialTheme.typography.bodySmall)
                    }
                    referencia.motivoFinalizacion?.let {
                        Text("Motivo de finalización: $it", style = MaterialTheme.typography.bodySmall)
                    }
                }
                // As with the card colour, a null autorizaReferencia shows no warning; only an
                // explicit false does.
                if (capacidad.autorizaReferencia == false) {
                    Text(
                        "No autorizó contactar esta referencia",
                        color = Color(0xFFAE2335), style = MaterialTheme.typography.bodySmall
                    )
                }
                // The rating is mapped back to its scale option for the label, and the percentage
                // is valor times 25, e.g. valor 3 reads "<label of option 3> · 75%" and 4 reads
                // 100%. first throws if the scale has no option with that value, so every stored
                // rating must exist in session.escala.
                val evaluacion =
                    capacidad.calificacion?.let { valor ->
                        val opcion = session.escala.first { it.valor == valor }
                        "${opcion.etiqueta} · ${valor * 25}%"
                    } ?: "Sin evaluar"
                Text(
                    evaluacion,
                    Modifier.testTag("resultado-evaluacion-${capacidad.capacidadId}"),
                    style = MaterialTheme.typography.titleSmall
                )
                // Blank observations, whitespace only included, are skipped.
                if (capacidad.observaciones.isNotBlank()) {
                    Text(capacidad.observaciones, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
    Text("Verificaciones", style = MaterialTheme.typography.titleMedium)
    // Entries with a campoPrincipal are not listed on their own; each is shown under the entry
    // whose campo it names, as an earlier answer.
    session.verificaciones.filter { it.campoPrincipal == null }.forEach { verificacion ->
        Column(
            Modifier.testTag("resultado-verificacion-${verificacion.campo}"),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(verificacion.etiqueta, style = MaterialTheme.typography.titleSmall)
            Text(
                verificacion.valor ?: "No declarado", style = MaterialTheme.typography.bodyMedium
            )
            // A field counts as rectified when a confirmed value exists and differs from the
            // editor's original value; with no editor the comparison is against null, so any
            // confirmed value counts as rectified.
            val rectificado = verificacion.valorConfirmado != null &&
                verificacion.valorConfirmado != verificacion.editor?.valorOriginal
            if (rectificado) {
                Text(
                    "Expresado: ${verificacion.valor ?: "No declarado"}",
                    style = MaterialTheme.typography.bodySmall
                )
                // The readable textoConfirmado is preferred; without it the raw confirmed value is
                // formatted by textoValorEntrevista.
                Text(
                    "Confirmado: ${verificacion.textoConfirmado ?: textoValorEntrevista(verificacion.valorConfirmado)}",
                    Modifier.testTag("resultado-rectificacion-${verificacion.campo}"),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Text(
                if (verificacion.verificado) "✓ Verificado" else "Sin verificar",
                style = MaterialTheme.typography.labelMedium
            )
            if (verificacion.observaciones.isNotBlank()) {
                Text(verificacion.observaciones, style = MaterialTheme.typography.bodyMedium)
            }
            // Earlier answers recorded for the same field
            session.verificaciones.filter { it.campoPrincipal == verificacion.campo }.forEach { rastro ->
                val estadoRastro = if (rastro.verificado) "Verificado" else "Sin verificar"
                // The observation is appended only when non-blank, giving e.g. "Respuesta
                // anterior: X · Verificado · nota", or "Respuesta anterior: X · Sin verificar"
                // without one.
                val detalleRastro = rastro.observaciones.takeIf { it.isNotBlank() }
                    ?.let { " · $it" } ?: ""
                Text(
                    "Respuesta anterior: ${rastro.valor ?: "No declarado"} · $estadoRastro$detalleRastro",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The divider follows each top-level verification, its earlier answers included, so the
        // last one is also followed by a divider.
        HorizontalDivider()
    }
    // The heading and text appear only when the general observations are not blank.
    if (session.observacionesGenerales.isNotBlank()) {
        Text("Observaciones generales", style = MaterialTheme.typography.titleMedium)
        Text(session.observacionesGenerales)
    }
}
