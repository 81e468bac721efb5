/*
 * Reads, uploads, fetches and shows an organization's logo. prepararLogoOrganizacion turns a
 * picked PNG or JPEG into a size-limited base64 FotoCandidato. solicitarLogoOrganizacion sends a
 * GET, or a PUT when writing, to the logo endpoint and parses the returned version and logo.
 * LogoOrganizacionRuntime keeps a LogoOrganizacionEstado and a LogoOrganizacionController per
 * bearer and organization, launches the system picker and reports busy and logo-present status
 * upward. It draws LogoOrganizacionEditor when editing is allowed, or only the image otherwise.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.SessionSnapshot
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Upper bound in bytes on the compressed logo before base64 encoding; 262,144 bytes is 256 KiB.
 */
private const val LOGO_ORG_MAX = 262_144

/**
 * Upper bound on raw bytes read from the picked file (10 MiB); reading fails as soon as it would
 * be exceeded.
 */
private const val LOGO_ORG_RAW = 10_485_760

/**
 * Any failure is rethrown as IllegalArgumentException("logo_invalid"), so callers see a single
 * error. That includes a null stream, an oversized file, a type other than PNG or JPEG, an
 * undecodable image, a failed validation or no size fitting.
 */
internal fun prepararLogoOrganizacion(context: Context, uri: Uri): FotoCandidato {
    try {
        val raw =
            context.contentResolver.openInputStream(uri)!!.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing, so the buffer never exceeds LOGO_ORG_RAW; a file one
                    // byte over the limit throws.
                    require(output.size() + read <= LOGO_ORG_RAW)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        val bounds = BitmapFactory.Options()
        // A bounds-only pass reads the MIME type and dimensions without allocating pixels.
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        require(bounds.outMimeType in setOf("image/png", "image/jpeg") && bounds.outWidth > 0 && bounds.outHeight > 0)
        var sample = 1
        // Picks a power-of-two subsample with integer division. For 5000x3000: 5000/1 and
        // 5000/2=2500 exceed 2048, 5000/4=1250 does not, so sample is 4.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        val optionsLocal = BitmapFactory.Options()
        optionsLocal.inSampleSize = sample
        // The decoder returns null for data it cannot decode; requireNotNull turns that into a
        // failure.
        val decoded = requireNotNull(BitmapFactory.decodeByteArray(raw, 0, raw.size, optionsLocal))
        try {
            for (maxSide in intArrayOf(1_024, 512, 256, 128)) {
                // Scale is capped at 1 so small images are never enlarged. For a 1250x750 decode
                // at maxSide 1024: scale 0.8192, giving 1024x614.
                val scale = min(1f, maxSide.toFloat() / max(decoded.width, decoded.height))
                val bitmap =
                    Bitmap.createScaledBitmap(
                        decoded,
                        (decoded.width * scale).roundToInt().coerceAtLeast(1),
                        (decoded.height * scale).roundToInt().coerceAtLeast(1),
                        true
                    )
                try {
                    // PNG input is re-encoded as PNG and everything else as JPEG. The quality
                    // value 85 only affects JPEG, since PNG is lossless.
                    val keepPng = bounds.outMimeType == "image/png"
                    val output = ByteArrayOutputStream()
                    check(
                        bitmap.compress(
                            if (keepPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                            85,
                            output
                        )
                    )
                    // Sides are tried from largest to smallest, so the first encoding that fits
                    // the limit is the largest one kept.
                    if (output.size() <= LOGO_ORG_MAX) {
                        // The result must also pass validarFotoPerfil; if that throws, the outer
                        // catch reports logo_invalid.
                        return@prepararLogoOrganizacion FotoCandidato(
                            mime = if (keepPng) "image/png" else "image/jpeg",
                            base64 =
                                Base64.getEncoder()
                                    .encodeToString(output.toByteArray())
                        ).also(::validarFotoPerfil)
                    }
                } finally {
                    // createScaledBitmap can return the source itself when the size is unchanged.
                    // Recycling it here would break later iterations, and decoded is recycled in
                    // the outer finally.
                    if (bitmap !== decoded) bitmap.recycle()
                }
            }
            // Reached when even the 128-pixel version is over LOGO_ORG_MAX.
            error("logo_too_large")
        } finally {
            decoded.recycle()
        }
    } catch (e: Exception) {
        throw IllegalArgumentException("logo_invalid")
    }
}

/**
 * Read-only fetch: no photo and no clearing, so the request is a GET.
 */
internal fun consultarLogoOrganizacion(organizationId: String, bearer: String): LogoOrganizacionEstado {
    return solicitarLogoOrganizacion(organizationId, bearer)
}

/**
 * Sends a PUT when a photo is given or clearing is true, otherwise a GET. With clearing and no
 * photo, the body carries "logo": null. The returned state always has cargando false.
 */
internal fun solicitarLogoOrganizacion(
    organizationId: String,
    bearer: String,
    photo: FotoCandidato? = null,
    clearing: Boolean = false,
    expectedVersion: Long = 0
): LogoOrganizacionEstado {
    // Limits the id to letters, digits, underscore and hyphen, so it cannot add path separators or
    // dots to the resolved URL.
    require(organizationId.matches(Regex("[A-Za-z0-9_-]+")))
    val write = photo != null || clearing
    val connection =
        (
            URI("https://api.example")
                .resolve("/api/h04/organizaciones/$organizationId/logo")
                .toURL()
                .openConnection() as HttpURLConnection
        )
    try {
        // Redirects are not followed, so a 3xx response is treated like any other non-2xx status
        // below.
        connection.instanceFollowRedirects = false
        connection.requestMethod = if (write) "PUT" else "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Authorization", "Bearer $bearer")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        if (write) {
            connection.doOutput = true
            // Each write carries a fresh random requestId and the caller's expectedVersion.
            val request =
                JSONObject()
                    .put("requestId", UUID.randomUUID().toString())
                    .put("expectedVersion", expectedVersion)
                    .put(
                        "logo",
                        photo?.let { JSONObject().put("mime", it.mime).put("base64", it.base64) } ?: JSONObject.NULL
                    )
            connection.outputStream.use { it.write(request.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        // Any status outside 200..299 throws with that status and an empty message; the error body
        // is not read.
        if (status !in 200..299) throw CapturaHttpException(status, "")
        val response =
            JSONObject(
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The response body is capped at 400,000 bytes; a larger body throws
                        // IllegalStateException.
                        check(output.size() + read <= 400_000)
                        output.write(buffer, 0, read)
                    }
                    output.toString(Charsets.UTF_8.name())
                }
            )
        // The version must be present and non-negative; a missing or null "logo" yields a null
        // logo.
        val version = response.getLong("version")
        require(version >= 0)
        val logo =
            response.optJSONObject("logo")?.let {
                // A logo received from the server goes through the same validarFotoPerfil check as
                // one being uploaded.
                FotoCandidato(it.getString("mime"), it.getString("base64")).also(::validarFotoPerfil)
            }
        return LogoOrganizacionEstado(version = version, logo = logo, cargando = false)
    } finally {
        // The connection is released in every case, including thrown exceptions.
        connection.disconnect()
    }
}

@Composable
internal fun LogoOrganizacionEditor(
    state: LogoOrganizacionEstado,
    onPick: () -> Unit,
    onClear: () -> Unit,
    onRetry: () -> Unit
) {
    // Decoding runs off the main thread and restarts whenever state.logo changes; the image stays
    // null until decoding finishes.
    val image =
        produceState<ImageBitmap?>(null, state.logo) {
            value = withContext(Dispatchers.Default) { decodificarFotoCandidato(state.logo) }
        }
    Column(
        Modifier.fillMaxWidth().testTag("organizacion-logo-editor"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        image.value?.let {
            Image(
                it,
                contentDescription = "Logo de tu organización",
                Modifier.fillMaxWidth().height(110.dp).testTag("organizacion-logo-imagen"),
                contentScale = ContentScale.Fit
            )
        }
        if (state.cargando) Text("Consultando el logo…")
        if (state.guardando) Text("Guardando el logo…")
        // Picking and clearing are both disabled while loading or saving, so only one request is
        // started from this editor at a time.
        OutlinedButton(
            onClick = onPick,
            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("organizacion-logo-elegir"),
            enabled = !state.cargando && !state.guardando
        ) { Text(if (state.logo == null) "Agregar logo (opcional)" else "Cambiar logo") }
        if (state.logo != null) {
            TextButton(
                onClick = onClear,
                Modifier.testTag("organizacion-logo-quitar"),
                enabled = !state.cargando && !state.guardando
            ) { Text("Quitar logo opcional") }
        }
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            // Retry stays enabled during a load and is disabled only while saving.
            TextButton(onClick = onRetry, enabled = !state.guardando, modifier = Modifier.testTag("organizacion-logo-reintentar")) { Text("Reintentar con el último logo válido") }
        }
        state.aviso?.let { Text(it) }
    }
}

@Composable
internal fun LogoOrganizacionRuntime(
    snapshot: SessionSnapshot?,
    canEdit: Boolean = true,
    onLogo: (Boolean) -> Unit = {},
    onBusy: (Boolean) -> Unit = {}
) {
    // Nothing is shown without a session subject or a selected organization; the subject is sent
    // as the bearer token.
    val bearer = snapshot?.session?.subject ?: return
    val organizationId = snapshot.selectedOrganizationId ?: return
    val localContext = LocalContext.current
    // State, controller and picking are all keyed on bearer and organization, so switching either
    // starts from a fresh LogoOrganizacionEstado.
    var state by remember(bearer, organizationId) { mutableStateOf(LogoOrganizacionEstado()) }
    val controller =
        remember(bearer, organizationId) {
            // The controller publishes each new state through this callback.
            LogoOrganizacionController(localContext, bearer, organizationId.value) { state = it }
        }
    // Records which bearer and organization launched the picker. A result that arrives after a
    // switch, or after editing is no longer allowed, is dropped.
    var picking by remember(bearer, organizationId) { mutableStateOf<String?>(null) }
    val currentKey = "$bearer:$organizationId"
    // rememberUpdatedState lets the picker callback read the current canEdit instead of the value
    // from its first composition.
    val currentCanEdit = rememberUpdatedState(canEdit)
    val picker =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null && picking == currentKey && currentCanEdit.value) controller.subir(uri)
            picking = null
        }
    // Loading starts when the controller is created. Disposal closes it and clears the busy flag,
    // so a parent is not left marked busy.
    DisposableEffect(controller) {
        controller.cargar()
        onDispose {
            controller.close()
            onBusy(false)
        }
    }
    LaunchedEffect(state.guardando) { onBusy(state.guardando) }
    // Logo presence is reported only in an idle, error-free state, so an in-flight or failed
    // request never changes what the parent sees.
    LaunchedEffect(state.logo, state.cargando, state.guardando, state.error) {
        if (!state.cargando && !state.guardando && state.error == null) onLogo(state.logo != null)
    }
    if (canEdit) {
        LogoOrganizacionEditor(
            state = state,
            onPick = {
                picking = currentKey
                picker.launch("image/*")
            },
            onClear = controller::quitar,
            onRetry = controller::cargar
        )
    } else {
        // In read-only mode only the image is shown, with no status text, buttons or error.
        val image =
            produceState<ImageBitmap?>(null, state.logo) {
                value = withContext(Dispatchers.Default) { decodificarFotoCandidato(state.logo) }
            }
        image.value?.let { Image(it, "Logo de la organización", Modifier.fillMaxWidth().height(110.dp), contentScale = ContentScale.Fit) }
    }
}
