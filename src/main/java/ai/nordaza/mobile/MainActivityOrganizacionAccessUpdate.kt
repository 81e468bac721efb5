package ai.nordaza.mobile

/**
 * Adapts actualizarAccesoOrganizacion to the callback type OrganizacionRuntime expects.
 */
internal class MainActivityOrganizacionAccessUpdate(
    private val activity: MainActivity,
) : (DatosContextoOrganizacion) -> Unit {
    override fun invoke(context: DatosContextoOrganizacion) {
        activity.actualizarAccesoOrganizacion(context)
    }
}
