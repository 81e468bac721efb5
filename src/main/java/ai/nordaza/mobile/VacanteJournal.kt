/*
 * Stores a single vacancy recovery draft: read it, save it, clear it.
 */
package ai.nordaza.mobile

import org.json.JSONException

interface VacanteJournal {
    fun leer(): VacanteRecuperacion?

    @Throws(JSONException::class)
    fun guardar(value: VacanteRecuperacion)

    fun limpiar()
}
