/*
 * Remote operations for the selector: listing organizations and creating one by name, failing with
 * IO or JSON errors.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.Organization
import java.io.IOException
import org.json.JSONException

internal interface OrganizacionSelectorRepository {
    @Throws(IOException::class, JSONException::class)
    fun listar(): List<OrganizacionOpcion>

    @Throws(IOException::class, JSONException::class)
    fun crear(nombre: String): Organization
}
