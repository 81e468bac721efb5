/*
 * Provides two filled Material 3 buttons that differ only in color, and a row that pairs them as
 * equal-width creation actions. CrearPuestoVacanteActions chooses the text style, padding and
 * minimum height once from amplias and passes the same values to both buttons, so the two always
 * share sizing. Each button fills the row's intrinsic minimum height, which keeps the pair equally
 * tall when one label wraps.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Uses the theme's secondary and onSecondary colors for container and content, and falls back to
 * labelLarge when textStyle is null.
 */
@Composable
internal fun OrangeActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding
) {
    val colors = ButtonDefaults.buttonColors(
        containerColor = MaterialTheme.colorScheme.secondary,
        contentColor = MaterialTheme.colorScheme.onSecondary
    )

    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
        contentPadding = contentPadding
    ) {
        Text(text = text, style = textStyle ?: MaterialTheme.typography.labelLarge)
    }
}

/**
 * Primary-colored twin of OrangeActionButton. A null textStyle falls back to labelLarge.
 */
@Composable
internal fun ActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding
) {
    // Colors are left unset, so Button applies its default theme colors.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        contentPadding = contentPadding
    ) {
        Text(text = text, style = textStyle ?: MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun CrearPuestoVacanteActions(
    onCreatePuesto: () -> Unit,
    onCreateVacancy: () -> Unit,
    puestoTag: String = "create-master-position",
    vacanteTag: String = "create-vacancy",
    amplias: Boolean = false
) {
    // When amplias is true, the label grows to 18sp with a 24sp line height. Otherwise the theme's
    // labelLarge is used unchanged.
    val textStyle = if (amplias) {
        MaterialTheme.typography.labelLarge.copy(fontSize = 18.sp, lineHeight = 24.sp)
    } else {
        MaterialTheme.typography.labelLarge
    }
    val contentPadding = if (amplias) {
        PaddingValues(horizontal = 12.dp, vertical = 12.dp)
    } else {
        ButtonDefaults.ContentPadding
    }
    // The 60dp floor applies only in the wide mode. The bare Modifier adds nothing when chained
    // with then.
    val alturaMinima = if (amplias) {
        Modifier.heightIn(min = 60.dp)
    } else {
        Modifier
    }

    // IntrinsicSize.Min makes the row as tall as its tallest child needs, and fillMaxHeight
    // stretches the shorter button to match. For example, if one label wraps to two lines, both
    // buttons take that height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) on both children splits the width left after the 12dp gap equally. The tag
        // parameters let callers and tests find each button.
        ActionButton(
            text = "Crear Puesto",
            onClick = onCreatePuesto,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .then(alturaMinima)
                .testTag(puestoTag),
            contentPadding = contentPadding,
            textStyle = textStyle
        )

        OrangeActionButton(
            text = "Crear vacante",
            onClick = onCreateVacancy,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .then(alturaMinima)
                .testTag(vacanteTag),
            contentPadding = contentPadding,
            textStyle = textStyle
        )
    }
}
