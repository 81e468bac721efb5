/*
 * Lays out one conversational step as a full-width column, with the question above the caller's
 * controls and 16 dp between them.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * One conversational step: the question text, tagged with the step's testTag, above its controls.
 */
@Composable
internal fun PreguntaConversacional(
    text: String,
    testTag: String,
    content: @Composable () -> Unit,
) {
    // The tag is on the whole column, so tests find the question and its controls under one tagged
    // node.
    Column(
        modifier = Modifier.fillMaxWidth().testTag(testTag),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(text, style = MaterialTheme.typography.titleLarge)
        content()
    }
}
