/*
 * Contract to save a SolicitudJerarquia, read it back (nullable) and clear it.
 */
package ai.nordaza.mobile

interface JerarquiaJournal {
    fun guardar(value: SolicitudJerarquia)
    fun leer(): SolicitudJerarquia?
    fun limpiar()
}
