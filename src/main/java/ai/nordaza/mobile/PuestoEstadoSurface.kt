/*
 * Renders a clickable card whose border colour, faint inner edge glow and accessibility state text
 * reflect a tri-state readiness flag, where true is ready, false is draft and null is unknown. An
 * optional EstadoJerarquia overrides both the colour and the label. The list helper orders items
 * so ready ones come first, and the label helper supplies the card's fallback stateDescription.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

// Positions whose description is ready come first; the sort is stable otherwise.
fun <T> puestosListosPrimero(
    items: List<T>,
    descripcionLista: (T) -> Boolean?
): List<T> {
    // compareBy orders false before true, and reversed() flips that, so ready items lead. For
    // example, [A null, B true, C false, D true] becomes [B, D, A, C], with null and false treated
    // alike.
    return items.sortedWith(
        compareBy<T> { descripcionLista(it) == true }.reversed()
    )
}

/**
 * The when is exhaustive over Boolean?, so the unknown (null) case always gets its own label
 * instead of falling back to draft.
 */
fun etiquetaEstadoPuesto(descripcionLista: Boolean?): String = when (descripcionLista) {
    true -> "Descripción lista"
    false -> "Borrador"
    null -> "Estado por comprobar"
}

@Composable
fun PuestoEstadoCard(
    descripcionLista: Boolean?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    estadoJerarquia: EstadoJerarquia? = null,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // A non-null estadoJerarquia wins for the colour, but descripcionLista still decides the glow
    // alpha further down.
    val estadoColor = estadoJerarquia?.let { colorJerarquia(it) } ?: when (descripcionLista) {
        true -> colorResource(R.color.metro_biscay_500)
        false -> colorResource(R.color.metro_carrot_orange_500_brand)
        null -> MaterialTheme.colorScheme.outlineVariant
    }
    val shape = RoundedCornerShape(12.dp)
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                // Gives screen readers the same state that the border colour shows visually.
                stateDescription = estadoJerarquia?.etiqueta ?: etiquetaEstadoPuesto(descripcionLista)
            },
        enabled = enabled,
        shape = shape,
        color = MaterialTheme.colorScheme.background,
        border = BorderStroke(1.5.dp, estadoColor)
    ) {
        // drawWithCache comes before padding, so the glow spans the whole card rather than only
        // the padded content area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Faint inner glow in the state colour along all four edges.
                .drawWithCache {
                    // Capping depth at half the shorter side keeps opposite bands from overlapping
                    // past the centre. At a density of 2, 18dp is 36px, so a card 50px tall gets
                    // depth 25px.
                    val depth = 18.dp.toPx().coerceAtMost(size.minDimension / 2f)
                    // An unknown state gets a fully transparent glow, leaving only the border
                    // visible.
                    val edgeColor = estadoColor.copy(alpha = if (descripcionLista == null) 0f else 0.14f)
                    val innerColor = estadoColor.copy(alpha = 0f)
                    val start = Brush.horizontalGradient(listOf(edgeColor, innerColor), 0f, depth)
                    val end = Brush.horizontalGradient(listOf(innerColor, edgeColor), size.width - depth, size.width)
                    val top = Brush.verticalGradient(listOf(edgeColor, innerColor), 0f, depth)
                    val bottom = Brush.verticalGradient(listOf(innerColor, edgeColor), size.height - depth, size.height)
                    onDrawBehind {
                        // depth is 0 when either side is 0, so drawing is skipped for an empty
                        // layout.
                        if (depth > 0f) {
                            drawRect(start, topLeft = Offset.Zero, size = Size(depth, size.height))
                            drawRect(end, topLeft = Offset(size.width - depth, 0f), size = Size(depth, size.height))
                            drawRect(top, topLeft = Offset.Zero, size = Size(size.width, depth))
                            drawRect(bottom, topLeft = Offset(0f, size.height - depth), size = Size(size.width, depth))
                        }
                    }
                }
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}
