package ai.nordaza.mobile

/**
 * Adapts actualizarAccesoOrganizacion1039 to the callback type Organizacion1039Runtime expects.
 */
internal class MainActivityOrganizacionAccessUpdate(
    private val activity: MainActivity,
) : (ContextoOrganizacion1039) -> Unit {
    override fun invoke(context: ContextoOrganizacion1039) {
        activity.actualizarAccesoOrganizacion1039(context)
    }
}
