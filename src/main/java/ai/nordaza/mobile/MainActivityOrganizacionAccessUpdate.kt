package ai.nordaza.mobile

/**
 * Adapts actualizarAccesoOrganizacion1039 to the callback type Organizacion1039Runtime expects.
 */
internal class MainActivityOrganizacionAccessUpdate(
    private val activity: MainActivity,
) : (DatosContextoOrganizacion) -> Unit {
    override fun invoke(context: DatosContextoOrganizacion) {
        activity.actualizarAccesoOrganizacion1039(context)
    }
}
