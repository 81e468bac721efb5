/*
 * Validates a candidate photo's MIME type, encoded length and decoded size, throwing on failure,
 * and maps an origin code to its display label.
 */
package ai.nordaza.mobile

import java.util.Base64

internal fun validarFotoPerfil(foto: FotoCandidato) {
    require(foto.mime in setOf("image/png", "image/jpeg") && foto.base64.length <= 350_000)
    val bytes = Base64.getDecoder().decode(foto.base64).size
    require(bytes in 1..262_144)
}

internal fun nombreOrigenFoto(origen: String): String =
    when (origen) {
        "GOOGLE" -> "Google"
        "FACEBOOK" -> "Facebook"
        else -> "Personal"
    }
