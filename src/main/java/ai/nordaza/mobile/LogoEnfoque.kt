/*
 * Shows the Nordaza logo centered in a full-width row as a 56 dp tappable image that calls onHome.
 * Its accessibility description and click label are in Spanish.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun LogoEnfoque(onHome: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first; fillMaxWidth with Center alignment then keeps the
    // logo horizontally centered.
    Box(
        modifier = modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // The click label announces saving and returning home, but any saving is left to onHome;
        // the test tag identifies the tappable image.
        Image(
            painterResource(R.drawable.nordaza_logo_enfoque),
            "Nordaza, ir al inicio",
            modifier = Modifier.size(56.dp).testTag("enfoque-inicio").clickable(
                role = Role.Button,
                onClickLabel = "Guardar y volver al inicio",
                onClick = onHome
            )
        )
    }
}
