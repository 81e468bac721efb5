package ai.nordaza.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Range box: a labelled field that becomes editable for one range end.
@Composable
private fun CajaDeRango(
    valorVisible: String,
    rotulo: String,
    extremo: RangoFormularioExtremo,
    edicion: RangoFormularioEdicion?,
    testTag: String,
    onIniciarEdicion: (RangoFormularioExtremo) -> Unit,
    onEscribirEdicion: (RangoFormularioExtremo, String) -> Unit,
    onConfirmarEdicion: () -> Unit,
    obligatorio: Boolean = false,
) {
    val focusManager = LocalFocusManager.current
    // True only when the shared edit state targets this end, so at most one box per edit state
    // shows draft text. A non-null edicion is implied, which lets edicion.texto be read below.
    val editando = edicion?.extremo == extremo

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Required boxes are wider (156 vs 120 dp) with a smaller 18 sp font and a decimal
        // keyboard; optional ones use 26 sp and a number keyboard.
        Surface(
            modifier = Modifier
                .width(if (obligatorio) 156.dp else 120.dp)
                .heightIn(min = 56.dp)
                .testTag(testTag),
            shape = RoundedCornerShape(12.dp),
            color = colorResource(R.color.metro_biscay_100),
        ) {
            Box(
                modifier = Modifier.padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // While editing, the field shows the caller's draft text. Otherwise it shows
                // valorVisible, so typed text only persists through onEscribirEdicion.
                BasicTextField(
                    value = if (editando) edicion.texto else valorVisible,
                    onValueChange = { onEscribirEdicion(extremo, it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { foco ->
                            if (foco.isFocused && !editando) onIniciarEdicion(extremo)
                            // Losing focus commits the draft, so tapping elsewhere ends the edit
                            // like the Done key; gaining focus starts one only if this end isn't
                            // already editing.
                            if (!foco.isFocused && editando) onConfirmarEdicion()
                        },
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = if (obligatorio) 18.sp else 26.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (obligatorio) KeyboardType.Decimal else KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            onConfirmarEdicion()
                            focusManager.clearFocus()
                        }
                    ),
                    singleLine = true,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = rotulo,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The asterisk in the error colour marks the field as required.
            if (obligatorio) {
                Text(
                    text = " *",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
