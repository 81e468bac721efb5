/*
 * Contract for reading, storing and clearing one pending organization-creation record.
 */
package ai.nordaza.mobile

internal interface OrganizacionAltaJournal {
    fun leer(): OrganizacionAltaPendiente?

    fun guardar(value: OrganizacionAltaPendiente)

    fun limpiar()
}
