package ai.nordaza.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * One bipolar scale with pole A at -2 and pole B at +2. Child test tags are the scale's testTag
 * plus a suffix, so they stay unique per scale.
 */
@Composable
private fun EscalaPerfilCompetencial(
    escala: EscalaPerfilCompetencialMaqueta,
    valor: Int,
    presentacion: PresentacionPerfilCompetencial,
    onValor: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(escala.testTag),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Background comes before padding so the shading also covers the padded area. Both
            // poles take weight 1f, so each gets half the width left after the 16 dp spacer.
            Text(
                text = escala.poloA,
                modifier = Modifier
                    .weight(1f)
                    .background(colorPintadoDeSombreado(presentacion.sombreado.poloA))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .testTag(escala.testTag + "-polo-a"),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.width(16.dp))
            // End alignment keeps pole B against the right edge, over the slider's +2 end.
            Text(
                text = escala.poloB,
                modifier = Modifier
                    .weight(1f)
                    .background(colorPintadoDeSombreado(presentacion.sombreado.poloB))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .testTag(escala.testTag + "-polo-b"),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // steps = 3 over -2..2 gives five stops: -2, -1, 0, 1, 2. The float is rounded so that
        // values like 0.9999 still report 1 to onValor.
        Slider(
            value = valor.toFloat(),
            onValueChange = { nuevoValor -> onValor(nuevoValor.roundToInt()) },
            modifier = Modifier.fillMaxWidth().testTag(escala.testTag + "-deslizador"),
            steps = 3,
            thumb = {
                SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() })
            },
            track = { estado -> SliderDefaults.Track(sliderState = estado) },
            valueRange = -2f..2f,
        )
        Text(
            text = presentacion.descripcion,
            modifier = Modifier.testTag(escala.testTag + "-descripcion"),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/** Recurso de color del sombreado de un polo; `null` cuando el polo va en blanco. */
@androidx.annotation.ColorRes
fun colorDeSombreado(tono: TonoSombreadoPolo): Int? = when (tono) {
    TonoSombreadoPolo.BLANCO -> null
    TonoSombreadoPolo.METRO_BISCAY_100 -> ai.nordaza.mobile.R.color.metro_biscay_100
    TonoSombreadoPolo.METRO_BISCAY_300 -> ai.nordaza.mobile.R.color.metro_biscay_300
}

/**
 * A white pole has no color resource, so it falls back to the surface color and blends with the
 * background.
 */
@Composable
private fun colorPintadoDeSombreado(tono: TonoSombreadoPolo): Color =
    colorDeSombreado(tono)?.let { colorResource(it) } ?: MaterialTheme.colorScheme.surface
