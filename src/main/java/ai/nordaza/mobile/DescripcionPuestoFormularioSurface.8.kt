package ai.nordaza.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.RangeSliderState
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

// Pista para Slider bipolar (activa desde el centro hasta el valor actual)
@Composable
private fun PistaBipolar(state: SliderState) {
    val activo = colorResource(R.color.metro_biscay_500)
    val inactivo = colorResource(R.color.metro_shade_01)
    Canvas(Modifier.fillMaxWidth().height(12.dp)) {
        // A radius of half the height gives fully rounded ends.
        val cornerRadius = CornerRadius(size.height / 2f)
        val strokeWidth = 1.5.dp.toPx()

        // Dibujamos el fondo "vacío" (línea de borde)
        drawRoundRect(color = inactivo, cornerRadius = cornerRadius)
        drawRoundRect(
            color = activo,
            cornerRadius = cornerRadius,
            style = Stroke(width = strokeWidth)
        )

        // Calculamos matemáticamente la posición y ancho del bloque de color
        val totalRange = state.valueRange.endInclusive - state.valueRange.start
        // The totalRange check keeps the division below from producing NaN or Infinity on an empty
        // range. At value 0 nothing is filled.
        if (totalRange > 0f && state.value != 0f) {
            // Normalizamos la posición actual del slider de 0.0 a 1.0
            val fraction = ((state.value - state.valueRange.start) / totalRange).coerceIn(0f, 1f)
            // With range -10..10 and value 5 the fraction is 0.75. On a 200 px track that puts
            // positionPx at 150 and the fill from 100 to 150.
            val positionPx = fraction * size.width
            // The fill always starts at the track's midpoint, which matches value 0 when the range
            // is symmetric around zero.
            val centerPx = size.width / 2f

            // Determinamos qué punto es izquierda y cuál es derecha
            val left = min(centerPx, positionPx)
            val right = max(centerPx, positionPx)

            drawRoundRect(
                color = activo,
                topLeft = Offset(left, 0f),
                size = Size(width = right - left, height = size.height),
                cornerRadius = cornerRadius
            )
        }
    }
}

// Pista para Slider de Rango Normal (activa solo del 'start' al 'end')
@Composable
private fun PistaDeRango(state: RangeSliderState) {
    val activo = colorResource(R.color.metro_biscay_500)
    val inactivo = colorResource(R.color.metro_shade_01)
    Canvas(Modifier.fillMaxWidth().height(12.dp)) {
        val cornerRadius = CornerRadius(size.height / 2f)
        val strokeWidth = 1.5.dp.toPx()

        // Dibujamos el fondo "vacío" (línea de borde)
        drawRoundRect(color = inactivo, cornerRadius = cornerRadius)
        drawRoundRect(
            color = activo,
            cornerRadius = cornerRadius,
            style = Stroke(width = strokeWidth)
        )

        // Calculamos posiciones para los pulgares izquierdo y derecho
        val totalRange = state.valueRange.endInclusive - state.valueRange.start
        if (totalRange > 0f) {
            // Usamos el 'coerceIn' para evitar que se salga de la pista si la librería da valores extremos
            val startFraction = ((state.activeRangeStart - state.valueRange.start) / totalRange).coerceIn(0f, 1f)
            val endFraction = ((state.activeRangeEnd - state.valueRange.start) / totalRange).coerceIn(0f, 1f)

            val startPx = startFraction * size.width
            val endPx = endFraction * size.width

            // Solo dibujamos si endPx es estrictamente mayor a startPx
            if (endPx > startPx) {
                drawRoundRect(
                    color = activo,
                    topLeft = Offset(startPx, 0f), // El punto izquierdo exacto
                    size = Size(width = endPx - startPx, height = size.height), // Su anchura matemática
                    cornerRadius = cornerRadius
                )
            }
        }
    }
}
