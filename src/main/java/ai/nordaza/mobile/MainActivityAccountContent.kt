/*
 * Renders the account profile dialog for a signed-in session, feeding it the activity's
 * linked-account and photo state. Every dialog callback routes back to the activity or its
 * controllers, and is remembered so recomposition reuses the same instances.
 */
package ai.nordaza.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MainActivityAccountContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The unchecked cast throws if the screen is not Authenticated, so this content must only
        // be composed while signed in.
        val authenticated = activity.screen as AuthScreen.Authenticated
        val snapshot = authenticated.snapshot
        val visible = perfilCuentaVisible(snapshot.session.tokens.idToken)
        // Controller callbacks use safe calls, so they do nothing while that controller is null.
        PerfilCuentaDialog(
            perfil = visible,
            cuentas = activity.cuentasVinculadasState,
            onClose = remember(activity) { CerrarPerfilCuentaReference(activity) },
            onVincular = remember(activity) { { codigo: String -> activity.cuentasVinculadasController?.vincular(codigo) } },
            onActualizar = remember(activity) { { activity.cuentasVinculadasController?.cargar() } },
            foto = activity.fotoPerfilState,
            onSeleccionarFoto = remember(activity) { { contentUri: String -> activity.fotoPerfilController?.seleccionar(contentUri) } },
            onSubirFoto = remember(activity, snapshot) {
                {
                    // This lambda captures snapshot, so remember is keyed on it too; otherwise a
                    // newer session would record a stale subject.
                    activity.fotoElegidaSubject = snapshot.session.subject
                    activity.elegirFotoPerfil.launch("image/*")
                }
            },
            onQuitarFoto = remember(activity) { { activity.fotoPerfilController?.quitarActual() } },
            onEliminarFoto = remember(activity) { { codigo: String -> activity.fotoPerfilController?.eliminar(codigo) } },
            onActualizarFoto = remember(activity) { { activity.fotoPerfilController?.cargar() } },
        )
    }
}
