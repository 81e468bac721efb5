package ai.nordaza.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Deslizador de rango con una caja editable para cada extremo.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RangoConCajas(
    minimo: Int,
    maximo: Int,
    valorMaximoVisible: String,
    valueRange: ClosedFloatingPointRange<Float>,
    rotuloMinimo: String,
    rotuloMaximo: String,
    testTagRango: String,
    testTagDeslizador: String,
    testTagMinimo: String,
    testTagMaximo: String,
    edicion: RangoFormularioEdicion,
    onRango: (Int, Int) -> Unit,
    onIniciarEdicion: (RangoFormularioExtremo) -> Unit,
    onEscribirEdicion: (RangoFormularioExtremo, String) -> Unit,
    onConfirmarEdicion: () -> Unit,
    steps: Int = 0
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTagRango),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The slider keeps no position of its own: it draws minimo..maximo and reports each drag
        // through onRango, so the caller must store and pass back the values or the thumbs snap
        // back. Ends are rounded to Int, so 3.6 becomes 4; with steps = 0 the track moves
        // continuously and only this rounding yields whole numbers.
        RangeSlider(
            value = minimo.toFloat()..maximo.toFloat(),
            onValueChange = { seleccion ->
                onRango(seleccion.start.roundToInt(), seleccion.endInclusive.roundToInt())
            },
            valueRange = valueRange,
            steps = steps,
            startThumb = { PulgarDeRango() },
            endThumb = { PulgarDeRango() },
            track = { estado -> SliderDefaults.Track(rangeSliderState = estado) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag(testTagDeslizador)
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Both boxes get the same edicion state; extremo tells each box which end it owns.
            CajaDeRango(
                valor = minimo.toString(),
                rotulo = rotuloMinimo,
                extremo = RangoFormularioExtremo.MINIMO,
                edicion = edicion,
                testTag = testTagMinimo,
                onIniciarEdicion = onIniciarEdicion,
                onEscribirEdicion = onEscribirEdicion,
                onConfirmarEdicion = onConfirmarEdicion
            )
            // The upper box shows valorMaximoVisible instead of maximo, so the caller can display
            // text other than the raw number for this end.
            CajaDeRango(
                valor = valorMaximoVisible,
                rotulo = rotuloMaximo,
                extremo = RangoFormularioExtremo.MAXIMO,
                edicion = edicion,
                testTag = testTagMaximo,
                onIniciarEdicion = onIniciarEdicion,
                onEscribirEdicion = onEscribirEdicion,
                onConfirmarEdicion = onConfirmarEdicion
            )
        }
    }
}

@Composable
private fun PulgarDeRango() {
    // Pulgar con relleno metro_biscay_500 y borde metro_shade_01.
    val forma = RoundedCornerShape(50)
    // RoundedCornerShape(50) is 50 percent, so the 44×24 thumb becomes a pill with 12dp radius.
    // Border and fill share this shape so the outline matches the fill.
    Box(
        modifier = Modifier
            .width(44.dp)
            .height(24.dp)
            .background(color = colorResource(R.color.metro_biscay_500), shape = forma)
            .border(
                width = 3.dp,
                color = colorResource(R.color.metro_shade_01),
                shape = forma
            )
    )
}
