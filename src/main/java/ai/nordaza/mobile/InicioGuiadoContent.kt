/*
 * Draws the guided start screen by giving InicioGuiadoSurface the given state and sending each
 * user action to the activity's inicioController. When that controller is null, every action does
 * nothing, except exit, which still calls cerrarRecorrido.
 */
package ai.nordaza.mobile

import androidx.compose.runtime.Composable

internal class InicioGuiadoContent(
    private val activity: MainActivity,
    private val state: InicioGuiadoState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The logo runtime's onBusy callback below writes this same activity field.
        val inicioLogoOcupado = activity.inicioLogoOcupado
        InicioGuiadoSurface(
            state = state,
            onText = { answer -> activity.inicioController?.responder(answer) },
            onNext = { activity.inicioController?.continuar() },
            onRetry = { activity.inicioController?.cargar() },
            onExit = { activity.inicioController?.salir(); activity.cerrarRecorrido() },
            onBack = { activity.inicioController?.retroceder() },
            onPaises = { countries -> activity.inicioController?.seleccionarPaises(countries) },
            logoOcupado = inicioLogoOcupado,
            logoContent = {
                LogoOrganizacionRuntime(
                    snapshot = (activity.screen as? AuthScreen.Authenticated)?.snapshot,
                    onLogo = { activity.inicioController?.logoActualizado(it) },
                    onBusy = { activity.inicioLogoOcupado = it },
                )
            },
        )
    }//invoke
}//InicioGuiadoContent
