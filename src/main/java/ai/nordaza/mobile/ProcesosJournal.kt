/*
 * Contract for saving, reading and clearing one pending process recovery record.
 */
package ai.nordaza.mobile

import org.json.JSONException

interface ProcesosJournal {
    @Throws(JSONException::class)
    fun guardar(value: RecuperacionProceso)
    fun leer(): RecuperacionProceso?
    fun limpiar()
}
