/*
 * Persists pending follow-up requests, which are read back and cleared by process identifier.
 */
package ai.nordaza.mobile

interface SeguimientoJournal {
    fun guardar(value: SolicitudSeguimiento)
    fun leer(proceso: String): SolicitudSeguimiento?
    fun limpiar(proceso: String)
}
