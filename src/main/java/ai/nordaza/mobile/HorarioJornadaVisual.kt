/*
 * Renders one weekday's work schedule on a 24-hour scale and edits a capture's blocks for a single
 * day. JornadaDiaVisual builds the clickable day row. For each block it calls
 * EtiquetasTramoVisual, whose custom layout measures the start and end time texts and places them
 * through etiquetasTramo, and then BarraTramo, which draws the block as a fill on a full-width
 * track. FranjaDiaNoche is a separate legend strip with a moon at midnight and a sun at noon. The
 * composables share no state; everything comes in through parameters.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.BloqueJornadaDraft
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.DiaSemana
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Coloca las etiquetas de inicio y fin sobre una escala de 24 h; si se solapan, usa dos filas.
fun etiquetasTramo(ancho: Int, inicio: Int, fin: Int, textoInicio: Int, textoFin: Int, separacion: Int): EtiquetasTramo {
    // A negative width or gap throws IllegalArgumentException. The minute arguments are not
    // checked here because they are clamped to 0..1440 below.
    require(ancho >= 0 && textoInicio >= 0 && textoFin >= 0 && separacion >= 0)
    // Centres the label on the point for its minute, then clamps it so it stays inside the width.
    // For example, ancho=1440, inicio=480 and textoInicio=40 give 480-20=460, kept within 0..1400.
    // If the label is wider than ancho, the upper bound falls to 0 and the label sits at x=0.
    val proporcionalInicio = (ancho * inicio.coerceIn(0,1440)/1440f - textoInicio/2f).toInt().coerceIn(0, (ancho-textoInicio).coerceAtLeast(0))
    val proporcionalFin = (ancho * fin.coerceIn(0,1440)/1440f - textoFin/2f).toInt().coerceIn(0, (ancho-textoFin).coerceAtLeast(0))
    // Two rows are used when the start label plus the gap reaches past the end label's left edge.
    // With inicioX=460, width 40 and gap 6, the start label ends at 506, so finX=500 needs two
    // rows. A block whose end is before its start also lands here.
    return EtiquetasTramo(proporcionalInicio, proporcionalFin, if (proporcionalInicio + textoInicio + separacion > proporcionalFin) 2 else 1)
}

/**
 * Only this day is removed from each existing block. A block left with no days is dropped, and
 * every new tramo is bound to this day alone. An empty list leaves the day without a jornada. Any
 * change clears the schedule confirmation.
 */
fun reemplazarTramosDia(d: CapturaPuesto, dia: DiaSemana, tramos: List<BloqueJornadaDraft>) =
    d.copy(
        jornada = d.jornada.mapNotNull { bloque -> (bloque.dias - dia).takeIf { it.isNotEmpty() }?.let { bloque.copy(dias = it) } } +
            tramos.map { it.copy(dias = setOf(dia)) },
        flujo = d.flujo.copy(horarioConfirmado = false),
    )

@Composable
fun FranjaDiaNoche() {
    val noche = colorResource(R.color.metro_biscay_950_brand)
    val amanecer = colorResource(R.color.metro_biscay_300)
    val luzLunar = colorResource(R.color.metro_carrot_orange_100)
    val nube = colorResource(R.color.metro_shade_01)
    val sol = colorResource(R.color.metro_carrot_orange_500_brand)
    val textoSol = colorResource(R.color.metro_carrot_orange_900)
    // The strip is split into three equal columns, so the icon centres sit at about 1/6, 1/2 and
    // 5/6 of the width. The stops at 0.16 and 0.84 keep the night colour up to the outer icons,
    // and the lightest colour sits at 0.5 under the sun.
    val degradado = Brush.horizontalGradient(
        0.00f to noche,
        0.16f to noche,
        0.34f to amanecer,
        0.45f to nube,
        0.50f to luzLunar,
        0.55f to nube,
        0.66f to amanecer,
        0.84f to noche,
        1.00f to noche,
    )
    Row(
        Modifier
            .fillMaxWidth()
            .background(degradado, RoundedCornerShape(8.dp))
            .padding(vertical = 8.dp)
            .semantics(mergeDescendants = true) {
                // Merging descendants makes a screen reader announce this one phrase instead of
                // the three hour texts separately.
                contentDescription = "Referencia de 24 horas: medianoche, mediodía, medianoche"
            }
            .testTag("captura-horario-dia-noche"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        listOf(0, 12 * 60, 24 * 60).forEach { minuto ->
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Canvas(Modifier.size(24.dp)) {
                    val centro = center
                    // On the 24dp canvas the radius is 6dp, so each ray runs from 8.1dp to 10.8dp
                    // from the centre and stays inside the 12dp half-size.
                    val radio = size.minDimension / 4f
                    if (minuto == 12 * 60) {
                        // Sol con ocho rayos
                        drawCircle(sol, radio, centro)
                        repeat(8) { indice ->
                            val angulo = indice * PI / 4
                            val direccion = Offset(cos(angulo).toFloat(), sin(angulo).toFloat())
                            drawLine(
                                color = sol,
                                start = centro + direccion * radio * 1.35f,
                                end = centro + direccion * radio * 1.8f,
                                strokeWidth = 1.6.dp.toPx(),
                                cap = StrokeCap.Round,
                            )
                        }
                    } else {
                        // Luna creciente: un círculo menos otro desplazado
                        val luna = Path().apply {
                            // The moon uses fixed dp offsets rather than radio, so its shape
                            // assumes this 24dp canvas. Subtracting an 18dp oval shifted right and
                            // up from a 20dp oval leaves a crescent on the lower left.
                            addOval(Rect(Offset(3.dp.toPx(), 2.dp.toPx()), Size(20.dp.toPx(), 20.dp.toPx())))
                        }
                        val corteLuna = Path().apply {
                            addOval(Rect(Offset(9.dp.toPx(), (-2).dp.toPx()), Size(18.dp.toPx(), 18.dp.toPx())))
                        }
                        drawPath(Path.combine(PathOperation.Difference, luna, corteLuna), sol)
                    }
                }
                Text(
                    text = CapturaHorario.hora(minuto),
                    color = if (minuto == 12 * 60) textoSol else sol,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
fun JornadaDiaVisual(
    day: DiaSemana,
    blocks: List<BloqueJornadaDraft>,
    onEdit: () -> Unit,
) {
    val nombreDia = CapturaHorario.dia(day)
    // This summary is used only in the accessibility description; several blocks are joined with
    // "; ".
    val resumen = if (blocks.isEmpty()) "Sin jornada" else blocks.joinToString("; ") {
        "${CapturaHorario.hora(it.entradaMinuto)} a ${CapturaHorario.hora(it.salidaMinuto)}"
    }
    // Because clickable comes before padding in the chain, the touch target includes the vertical
    // padding. The merged semantics replace the children's own descriptions.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "Editar horario de $nombreDia", onClick = onEdit)
            .semantics(mergeDescendants = true) {
                contentDescription = "$nombreDia: $resumen. Toca para editar."
            }
            .testTag("captura-horario-${day.name}")
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 32.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(nombreDia, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (blocks.isEmpty()) Text("Sin jornada", style = MaterialTheme.typography.labelSmall)
                // The icon has no description of its own because the merged row description
                // already says the day can be edited.
                Icon(Icons.Default.Edit, null, Modifier.size(20.dp))
            }
        }
        if (blocks.isEmpty()) {
            // A day with no blocks still draws an empty track tagged with index 0, so the row
            // keeps a bar in place.
            BarraTramo(null, null, "captura-horario-barra-${day.name}-0")
        }
        // Tags use each block's position in the list, so reordering blocks changes which tag
        // points at which block.
        blocks.forEachIndexed { indice, tramo ->
            EtiquetasTramoVisual(tramo, "captura-horario-${day.name}-$indice")
            BarraTramo(
                tramo.entradaMinuto,
                tramo.salidaMinuto,
                "captura-horario-barra-${day.name}-$indice",
            )
        }
    }
}

@Composable
private fun EtiquetasTramoVisual(tramo: BloqueJornadaDraft, tag: String) {
    // The policy captures the block's minutes, so keying remember on tramo rebuilds it whenever
    // the block changes.
    val medir = remember(tramo) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(medibles: List<Measurable>, restricciones: Constraints): MeasureResult {
                // The measure code expects exactly the two Text children declared below, start
                // first. Each is measured with only a width cap, so it keeps its natural one-line
                // width.
                val inicio = medibles[0].measure(Constraints(maxWidth = restricciones.maxWidth))
                val fin = medibles[1].measure(Constraints(maxWidth = restricciones.maxWidth))
                val separacion = 6.dp.roundToPx()
                val posiciones = etiquetasTramo(
                    restricciones.maxWidth,
                    tramo.entradaMinuto,
                    tramo.salidaMinuto,
                    inicio.width,
                    fin.width,
                    separacion,
                )
                // Each row is as tall as the taller label plus 2dp, and the layout's height is
                // that value times one or two rows.
                val alto = maxOf(inicio.height, fin.height) + 2.dp.roundToPx()
                return layout(restricciones.maxWidth, alto * posiciones.filas) {
                    inicio.placeRelative(posiciones.inicioX, 0)
                    // The end label is placed at y=0 with one row and at y=alto with two.
                    // placeRelative mirrors the x positions in right-to-left layouts.
                    fin.placeRelative(posiciones.finX, (posiciones.filas - 1) * alto)
                }
            }
        }
    }
    Layout(measurePolicy = medir, modifier = Modifier.fillMaxWidth(), content = {
        Text(
            CapturaHorario.hora(tramo.entradaMinuto),
            Modifier.testTag("$tag-inicio"),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            softWrap = false,
        )
        Text(
            CapturaHorario.hora(tramo.salidaMinuto),
            Modifier.testTag("$tag-fin"),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            softWrap = false,
        )
    })
}

@Composable
private fun BarraTramo(inicio: Int?, fin: Int?, tag: String) {
    val fondo = MaterialTheme.colorScheme.surfaceVariant
    val color = colorResource(R.color.metro_biscay_950_brand)
    Canvas(Modifier.fillMaxWidth().height(12.dp).testTag(tag)) {
        // The rounded background track is always drawn, even when there is no block.
        drawRoundRect(fondo, cornerRadius = CornerRadius(4.dp.toPx()))
        if (inicio != null && fin != null) {
            // Minutes map linearly across the width. On a 300px bar, 480 maps to 100px and 1020
            // maps to 212.5px.
            val izquierda = size.width * inicio.coerceIn(0, 1440) / 1440f
            val derecha = size.width * fin.coerceIn(0, 1440) / 1440f
            // When the end is not after the start, such as a zero-length block or one that crosses
            // midnight, nothing is drawn over the track.
            if (derecha > izquierda) drawRect(color, Offset(izquierda, 0f), Size(derecha - izquierda, size.height))
        }
    }
}
