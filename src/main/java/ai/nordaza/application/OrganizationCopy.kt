/*
 * Holds the Spanish user-facing strings for organization actions, selection status and the
 * selected-organization label.
 */
package ai.nordaza.application

object OrganizationCopy {
    const val RETRY = "Reintentar Organizaciones"
    const val LOGOUT = "Cerrar sesion"
    const val SELECTED_REVALIDATED = "seleccionada, revalidada"
    const val SELECTED_NOT_REVALIDATED = "seleccionada, no revalidada"
    const val PENDING_SELECTION = "pendiente de seleccion"
    /**
     * A null name falls back to the pending text, e.g. null gives "Organizacion: pendiente de
     * seleccion".
     */
    fun selected(name: String?): String = "Organizacion: ${name ?: PENDING_SELECTION}"
}
