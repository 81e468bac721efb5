/*
 * Checks account-linking URLs and the app's return address. validarDireccion applies size,
 * URI-component and query checks in order, throwing IllegalArgumentException at the first
 * mismatch; aceptaRetorno also needs a non-null pending link whose vigentePara returns true.
 */
package ai.nordaza.mobile

import java.net.URI
import java.net.URLDecoder

object CuentasVinculadas {
    const val RETORNO = "ai.nordaza.account:/return"
    val PROVEEDORES = setOf("google", "facebook")

    /**
     * Any other provider throws IllegalStateException through error.
     */
    fun nombre(provider: String): String = when (provider) {
        "google" -> "Google"
        "facebook" -> "Facebook"
        else -> error("unsupported_account_provider")
    }

    fun validarDireccion(direccion: String, provider: String): URI {
        // The length is capped before the URI is parsed.
        require(provider in PROVEEDORES && direccion.length <= 2_048)
        val uri = URI(direccion)
        require(uri.scheme == "https" && uri.host == "auth.portal.example" && uri.port == -1 &&
            uri.userInfo == null && uri.fragment == null &&
            uri.rawPath == "/realms/portal-realm/broker/$provider/link")
        val parametros = parametros(uri.rawQuery)
        // Set equality requires exactly these four keys, in any order.
        require(parametros.keys == setOf("client_id", "redirect_uri", "nonce", "hash"))
        require(parametros["client_id"] == "YOUR_CLIENT_ID" &&
            parametros["redirect_uri"] == RETORNO)
        // Letters, digits, '_' and '-' only, 32 to 128 characters long.
        require(parametros.getValue("nonce").matches(Regex("[A-Za-z0-9_-]{32,128}")))
        require(parametros.getValue("hash").matches(Regex("[A-Za-z0-9_-]{43}")))
        return uri
    }

    fun esRetorno(direccion: String?): Boolean = direccion == RETORNO

    fun aceptaRetorno(
        direccion: String?,
        pendiente: VinculacionCuentaPendiente?,
        subject: String?,
        ahora: Long
    ): Boolean = esRetorno(direccion) && pendiente?.vigentePara(subject, ahora) == true

    /**
     * An empty query or a part without '=' fails; for "a=b=c" the name is "a" and the value is
     * "b=c".
     */
    private fun parametros(query: String?): Map<String, String> {
        require(!query.isNullOrEmpty())
        val resultado = LinkedHashMap<String, String>()
        for (parte in query.split('&')) {
            require('=' in parte)
            // URLDecoder also turns '+' into a space.
            val nombre = URLDecoder.decode(parte.substringBefore('='), "UTF-8")
            val valor = URLDecoder.decode(parte.substringAfter('='), "UTF-8")
            // Parámetros repetidos no se aceptan
            require(!resultado.containsKey(nombre))
            resultado[nombre] = valor
        }
        return resultado
    }
}
