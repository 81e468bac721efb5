package ai.nordaza.mobile

import java.net.URI
import java.util.UUID

// Funciones puras de validación para la videollamada en el WebView nativo.
internal const val VIDEO_ORIGIN = "https://app.portal-entrevistas.example"

internal const val VIDEO_PORTAL = "$VIDEO_ORIGIN/contratantes/index.html?vista=videollamada"

internal val videoSecret = Regex("[A-Za-z0-9_-]{43}")

/**
 * The regex enforces the 8-4-4-4-12 shape before UUID.fromString, which also accepts shorter
 * groups; toString then returns the lowercase form.
 */
internal fun videoUuid(value: String): String {
    require(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
        .matches(value))
    return UUID.fromString(value).toString()
}

/**
 * matchEntire anchors the whole URL, so any text around the portal URL and token gives null.
 */
internal fun invitacionVideo(url: String): String? =
    Regex("${Regex.escape(VIDEO_PORTAL)}#invitacion=([A-Za-z0-9_-]{43})")
        .matchEntire(url)?.groupValues?.get(1)

/**
 * Only the bare portal URL or that URL with this exact invitation fragment passes, and null never
 * does.
 */
internal fun portalVideoPermitido(url: String?, invitation: String): Boolean =
    url == VIDEO_PORTAL || url == "$VIDEO_PORTAL#invitacion=$invitation"

internal fun mensajeVideoPermitido(
    origin: String,
    mainFrame: Boolean,
    url: String?,
    invitation: String,
): Boolean = mainFrame && origin == VIDEO_ORIGIN && portalVideoPermitido(url, invitation)

internal fun origenDaily(url: String): String? = runCatching {
    val u = URI(url)
    // Port -1 means no explicit port; a parse failure or a failed require becomes null through
    // runCatching.
    require(u.scheme == "https" && u.port == -1 && u.rawUserInfo == null && u.rawQuery == null && u.rawFragment == null)
    require(u.host == "sala.daily.example")
    require(u.rawPath.matches(Regex("/ms-[0-9a-f]{32}")))
    "https://${u.host}"
}.getOrNull()

@Suppress("ReturnCount")
internal fun recursosVideoPermitidos(
    origin: String,
    currentUrl: String?,
    invitation: String,
    dailyOrigin: String?,
    resources: Set<String>,
): Boolean {
    // The page URL is checked first, then the requesting origin, then the resources.
    if (!portalVideoPermitido(currentUrl, invitation)) return false
    val media = origenMedia(origin)
    // A null media origin fails here, because it equals neither the portal origin nor a non-null
    // dailyOrigin.
    if (media != VIDEO_ORIGIN && (dailyOrigin == null || media != dailyOrigin)) return false
    // all() returns true on an empty set, so an empty request must be rejected here.
    if (resources.isEmpty()) return false
    val permitidos = setOf(
        "android.webkit.resource.VIDEO_CAPTURE",
        "android.webkit.resource.AUDIO_CAPTURE",
    )
    return resources.all(permitidos::contains)
}

internal fun origenMedia(value: String): String? = runCatching {
    val u = URI(value)
    require(u.scheme == "https" && u.port == -1 && u.rawUserInfo == null && u.rawQuery == null && u.rawFragment == null)
    require(u.rawPath == "" || u.rawPath == "/")
    require(u.host in setOf("app.portal-entrevistas.example", "sala.daily.example"))
    "https://${u.host}"
}.getOrNull()

/**
 * A null result marks an unknown action, and each set lists that action's keys.
 */
internal fun clavesVideo(action: String): Set<String>? = when (action) {
    "contexto", "rol" -> setOf("invitacion")
    "iniciar-sesion" -> setOf("invitacion")
    "solicitar" -> setOf("invitacion", "requestId")
    "estado" -> setOf("invitacion", "intentoId", "secretoIntento")
    "entrar" -> setOf("invitacion", "intentoId", "secretoIntento")
    "entrevista-iniciar" -> emptySet()
    "host-estado" -> emptySet()
    "host-preparar", "host-iniciar", "host-finalizar" -> setOf("requestId")
    "host-admitir", "host-rechazar", "host-retirar" -> setOf("requestId", "intentoId")
    else -> null
}

internal fun rutaHostVideo(base: String, action: String, intentoId: String?): String =
    when (action) {
        "host-estado" -> base
        "host-preparar" -> "$base/preparar"
        "host-iniciar" -> "$base/iniciar"
        "host-finalizar" -> "$base/finalizar"
        "host-admitir", "host-rechazar", "host-retirar" -> {
            // For "host-admitir" this yields "$base/intentos/<lowercase uuid>/admitir"; a null
            // intentoId throws IllegalArgumentException.
            val id = videoUuid(requireNotNull(intentoId))
            val sufijo = action.removePrefix("host-")
            "$base/intentos/$id/$sufijo"
        }
        else -> error("video_invalid_action")
    }

internal fun mensajeInvitacionVideo(nombre: String, url: String): String {
    require(invitacionVideo(url) != null)
    // A blank name gives "Hola, ..." and any other name is inserted untrimmed after a space.
    val saludo = nombre.ifBlank { null }?.let { " $it" } ?: ""
    return "Hola$saludo, ingresa a la videollamada de tu entrevista en Portal Entrevistas: $url. " +
        "Selecciona Candidato y espera a que el contratante te permita entrar."
}
