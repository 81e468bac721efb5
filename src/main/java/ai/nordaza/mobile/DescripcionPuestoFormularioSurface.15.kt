package ai.nordaza.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Labelled outlined text field of the job description form, filling the width and
// carrying `etiqueta` as its test tag.
@Composable
fun CampoDelFormulario(
    rotulo: String,
    valor: String,
    etiqueta: String,
    cambio: (String) -> Unit,
) {
    // Controlled field: it shows only `valor` and hands each edit to `cambio`, so unless the
    // caller feeds the new text back as `valor`, typing leaves the field unchanged.
    OutlinedTextField(
        value = valor,
        onValueChange = cambio,
        label = {
            Text(
                rotulo,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        modifier = Modifier.fillMaxWidth().testTag(etiqueta),
        textStyle = MaterialTheme.typography.bodyLarge,
    )
}
