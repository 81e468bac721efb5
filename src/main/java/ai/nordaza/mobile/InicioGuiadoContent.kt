package ai.nordaza.mobile

import androidx.compose.runtime.Composable

/**
 * The logo gets a null snapshot unless the screen is AuthScreen.Authenticated.
 */
private class InicioGuiadoContent(
    private val activity: MainActivity,
    private val state: InicioGuiadoState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The logo runtime writes this busy flag back through onOcupadoChange.
        val inicioLogoOcupado = activity.inicioLogoOcupado
        // Each callback does nothing while inicioController is null, but onSkip still calls
        // cerrarRecorrido.
        InicioGuiadoSurface(
            state = state,
            onAnswer = { answer -> activity.inicioController?.responder(answer) },
            onContinue = { activity.inicioController?.continuar() },
            onFinish = { activity.inicioController?.cargar() },
            onSkip = { activity.inicioController?.salir(); activity.cerrarRecorrido() },
            onBack = { activity.inicioController?.retroceder() },
            onSelectCountries = { countries -> activity.inicioController?.seleccionarPaises(countries) },
            ocupado = inicioLogoOcupado,
            logoContent = {
                LogoOrganizacionRuntime(
                    snapshot = (activity.screen as? AuthScreen.Authenticated)?.snapshot,
                    onLogoActualizado = { activity.inicioController?.logoActualizado(it) },
                    onOcupadoChange = { activity.inicioLogoOcupado = it },
                )
            },
        )
    }//invoke
}//InicioGuiadoContent
