package ai.nordaza.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The account profile ContenidoPrincipal lays over the shell: the activity's profile dialog, with
 * back handled by onBack.
 */
@Composable
internal fun MainActivity.PerfilCuentaScreen(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    remember(this) { MainActivityAccountContent(this) }()
}
