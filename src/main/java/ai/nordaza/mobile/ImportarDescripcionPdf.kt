/*
 * Turns a server's PDF-import response into a PropuestaPdf and turns import failures into
 * user-facing Spanish messages. leerPropuestaPdf reads the response's fields and rejects
 * incomplete proposals by throwing IllegalArgumentException with the message
 * "pdf_incomplete_proposal". errorPdf maps that message, like any other cause code, to one of its
 * messages. ConImportacionPdf only forwards its arguments to ConImportacionDocumento. In errorPdf,
 * server cause codes are checked first, then exception types, then HTTP status.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.CampoTextoCaptura
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.SessionSnapshot
import androidx.compose.runtime.Composable
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * With org.json, getString and getJSONArray throw JSONException when a key is missing, so the keys
 * "relato", "objetivo", "advertencias" and "propuestas" are all required.
 * "descripcionSimplificada" is optional.
 */
internal fun leerPropuestaPdf(response: JSONObject): PropuestaPdf {
    val relato = response.getString("relato")
    val objetivo = response.getString("objetivo")
    // The length limit is checked before any proposal is parsed. For example, a relato of 8,001
    // characters is rejected, while one of exactly 8,000 is accepted.
    if (relato.length > 8_000) throw IllegalArgumentException("pdf_incomplete_proposal")
    val advertenciasJson = response.getJSONArray("advertencias")
    val propuestasJson = response.getJSONArray("propuestas")
    // Proposals are read in array order, and each one is read by CapturaJson.readPropuesta.
    val propuestas = (0 until propuestasJson.length()).map { index ->
        CapturaJson.readPropuesta(propuestasJson.getJSONObject(index))
    }
    // A proposal for the job function needs both the narrative and the objective.
    val tieneFuncion = propuestas.any { it.campo == CampoTextoCaptura.FUNCION }
    // Blank means empty or only whitespace. When no proposal targets FUNCION, a blank relato or
    // objetivo is allowed through.
    if (tieneFuncion && (relato.isBlank() || objetivo.isBlank())) {
        throw IllegalArgumentException("pdf_incomplete_proposal")
    }
    // Warnings are copied into a list by index. A missing "descripcionSimplificada" becomes false.
    return PropuestaPdf(
        relato,
        List(advertenciasJson.length(), advertenciasJson::getString),
        objetivo,
        propuestas,
        response.optBoolean("descripcionSimplificada", false),
    )
}

/**
 * Adds no behaviour of its own; it passes all four arguments straight to ConImportacionDocumento.
 */
@Composable
internal fun ConImportacionPdf(
    data: CapturaPuesto?,
    snapshot: SessionSnapshot?,
    onAccept: (PropuestaPdf) -> Unit,
    content: @Composable (onOpen: () -> Unit) -> Unit,
) = ConImportacionDocumento(data, snapshot, onAccept, content)

/**
 * The when block returns the first branch that matches, so the order of branches matters. For
 * example, an HTTP 503 whose body has the cause "pdf_invalid" gets the unreadable-PDF message
 * without the true flag, not the unavailable-service message.
 */
internal fun errorPdf(error: Exception): ErrorImportacionPdf {
    val http = error as? CapturaHttpException
    // Prefer the server's "cause" code; fall back to the exception message.
    val causa = if (http != null) {
        // optString returns an empty string for a missing key, and ifBlank turns that into null. A
        // body that is not JSON makes runCatching yield null. In both cases the cause falls back
        // to the exception message, which is how the "pdf_incomplete_proposal" thrown by
        // leerPropuestaPdf reaches the branch for incomplete output.
        runCatching { JSONObject(http.response).optString("cause").ifBlank { null } }.getOrNull() ?: error.message
    } else {
        error.message
    }
    return when {
        causa == "pdf_invalid" || causa == "pdf_unreadable" ->
            ErrorImportacionPdf(
                "No pude leer este PDF. Prueba con una copia legible y sin contraseña, o continúa escribiendo tu descripción.",
            )
        causa == "pdf_encrypted" ->
            ErrorImportacionPdf("El documento está protegido. Selecciona una copia sin contraseña.")
        causa == "version_conflict" ->
            ErrorImportacionPdf(
                "El puesto cambió mientras preparaba el documento. Vuelve a intentar para revisar la versión actual.",
                true,
            )
        causa == "assistant_not_configured" || causa == "provider_unavailable" ->
            ErrorImportacionPdf(
                "El servicio para leer documentos no está disponible en este momento. Tu descripción sigue intacta. Vuelve a intentar en un momento.",
                true,
            )
        causa == "pdf_provider_rejected" ->
            ErrorImportacionPdf(
                "El servicio no pudo procesar este PDF. Puedes volver a intentar; si se repite, prueba con una copia legible y sin contraseña. Tu descripción sigue intacta.",
                true,
            )
        causa in setOf(
            "pdf_output_incomplete",
            "pdf_output_invalid",
            "pdf_incomplete_proposal",
        ) ->
            ErrorImportacionPdf(
                "No pude completar una propuesta válida con el documento. Puedes volver a intentar con este PDF o continuar escribiendo. Tu descripción sigue intacta.",
                true,
            )
        causa == "session_required" || causa == "h03_session_required" ->
            ErrorImportacionPdf(
                "Tu sesión ya no permite leer el documento. Vuelve a iniciar sesión. La importación no ha cambiado tu descripción.",
            )
        causa == "assistant_busy" || causa == "assistant_rate_limited" ->
            ErrorImportacionPdf(
                "El asistente está ocupado. Puedes volver a intentar en un momento.",
                true,
            )
        causa == "pdf_too_large" ->
            ErrorImportacionPdf("El PDF debe pesar como máximo 5 MB. Puedes guardar una copia con sólo la descripción del puesto.")
        causa == "pdf_pages_limit" ->
            ErrorImportacionPdf("Selecciona un PDF de hasta 20 páginas con la descripción del puesto.")
        // A timeout is recognised in any of three ways: the cause code, the exception type, or an
        // HTTP status of 504 or 408.
        causa == "assistant_timeout" ||
            error is SocketTimeoutException ||
            http?.status == 504 ||
            http?.status == 408 ->
            ErrorImportacionPdf(
                "La lectura tardó más de lo esperado. Tu descripción sigue intacta. Puedes volver a intentar con este PDF.",
                true,
            )
        // Connection failures are not CapturaHttpException, so http is null here and only the
        // exception type can identify them.
        error is UnknownHostException || error is ConnectException ->
            ErrorImportacionPdf(
                "No pude conectar con el servicio. Revisa tu conexión y vuelve a intentar con este PDF. Tu descripción sigue intacta.",
                true,
            )
        // Status checks are reached only when no cause code matched. For errors that are not HTTP,
        // http?.status is null and every comparison with it is false.
        http?.status == 413 ->
            ErrorImportacionPdf("El servidor no pudo recibir este archivo por su tamaño. Prueba con una copia más ligera, de hasta 5 MB. Tu descripción sigue intacta.")
        http?.status == 422 ->
            ErrorImportacionPdf("El documento no se pudo procesar. Prueba con otra copia legible y sin contraseña, o continúa escribiendo. Tu descripción sigue intacta.")
        http?.status == 503 || http?.status == 502 ->
            ErrorImportacionPdf(
                "El servicio para leer documentos no está disponible en este momento. Tu descripción sigue intacta. Vuelve a intentar en un momento.",
                true,
            )
        http?.status == 429 ->
            ErrorImportacionPdf(
                "El asistente está ocupado. Puedes volver a intentar en un momento.",
                true,
            )
        // A status of 401 or 403 gets the session message without the flag. Every unmatched error
        // falls through to the generic message, which carries true.
        http?.status == 401 || http?.status == 403 ->
            ErrorImportacionPdf("Tu sesión ya no permite leer el documento. Vuelve a iniciar sesión. La importación no ha cambiado tu descripción.")
        else -> ErrorImportacionPdf(
            "No pude preparar el documento ahora. Tu descripción sigue intacta; puedes volver a intentar con este PDF o continuar escribiendo.",
            true,
        )
    }
}
