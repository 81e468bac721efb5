/*
 * Normalizes organization names and finds the one administered organization that matches a name.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.Organization
import java.text.Normalizer

internal object OrganizacionNombre {
    /**
     * After NFKC, each whitespace run collapses to one space, so "  Acme   Ltd " becomes "Acme
     * Ltd".
     */
    fun visible(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC).replace(Regex("[\\s\\p{Z}]+"), " ").trim()

    fun equivalente(value: String): String =
        visible(value).lowercase()

    fun propiaConNombre(
        opciones: List<OrganizacionOpcion>,
        nombre: String,
    ): Organization? {
        val coincidencias = opciones.filter {
            it.administradora && equivalente(it.organizacion.name) == equivalente(nombre)
        }
        // Null when no administered option matches, or when more than one does.
        return coincidencias.singleOrNull()?.organizacion
    }
}
