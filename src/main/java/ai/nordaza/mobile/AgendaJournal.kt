package ai.nordaza.mobile

import org.json.JSONException

/**
 * Keeps the pending agenda request of each process on the device until the server confirms it.
 */
interface AgendaJournal {
    fun leer(procesoId: String): SolicitudAgenda?

    @Throws(JSONException::class)
    fun guardar(value: SolicitudAgenda)

    fun limpiar(procesoId: String)
}
