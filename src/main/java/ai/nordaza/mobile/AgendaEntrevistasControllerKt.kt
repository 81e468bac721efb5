@file:JvmName("AgendaEntrevistasControllerKt")

package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException

/**
 * Error codes in the response body (or, for other failures, the message) are checked first, and
 * the first match wins. So a 409 carrying interview_timezone_fixed gets its specific text, not a
 * generic one.
 */
fun errorAgenda(error: Throwable): String {
    val codigo = (error as? CapturaHttpException)?.response ?: error.message.orEmpty()
    return when {
        codigo.contains("interview_vacancy_timezone_unavailable") ->
            "No se pudo determinar la zona horaria de la vacante. Revisa su ubicación antes de programar entrevistas."
        codigo.contains("interview_timezone_fixed") ->
            "La zona horaria corresponde a la ubicación de la vacante. Actualizamos la agenda para que la revises."
        codigo.contains("interview_plan_version_conflict") ->
            "Otra persona actualizó la agenda. Revisa los horarios actuales antes de guardar tus cambios."
        codigo.contains("interview_capacity_insufficient") ->
            "Agrega más horarios para todos los candidatos preseleccionados."
        codigo.contains("interview_reserved_slot_removed") ->
            "No puedes quitar un horario que ya tiene una entrevista reservada."
        codigo.contains("interview_reserved_plan_immutable") ->
            "Ya hay reservas. Conserva duración, zona, modalidad y dirección; puedes actualizar el enlace virtual y agregar horarios."
        codigo.contains("interview_range_past") ->
            "Uno de los horarios ya pasó. Selecciona horarios futuros."
        codigo.contains("interview_time_ambiguous") ->
            "El cambio de horario de verano afecta ese rango. Selecciona otro horario."
        codigo.contains("interview_ranges_overlap") ->
            "Los rangos no pueden superponerse."
        // Status codes only decide the text when the body carries none of the codes above.
        error is CapturaHttpException && error.status == 401 ->
            "Tu sesión venció. Inicia sesión para continuar."
        error is CapturaHttpException && error.status in setOf(403, 404) ->
            "No tienes acceso a esta agenda o el proceso ya no está disponible."
        // A 422 with no recognised code falls back to a general prompt to review every field.
        error is CapturaHttpException && error.status == 422 ->
            "Revisa la zona horaria, fechas, horas y lugar de las entrevistas."
        else -> "No pudimos confirmar los horarios. Reintenta para recuperar la misma " +
            "operación sin duplicarla."
    }
}
