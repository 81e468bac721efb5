@file:JvmName("AgendaEntrevistasControllerKt")

package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException

/**
 * Error codes in the message are checked first, and the first match wins. So a 409 carrying
 * interview_timezone_fixed gets its specific text, not a generic one.
 */
fun errorAgenda(error: Throwable) = when {
    (error.message ?: "").contains("interview_vacancy_timezone_unavailable") ->
        "No se pudo determinar la zona horaria de la vacante. Revisa su ubicación antes de programar entrevistas."
    (error.message ?: "").contains("interview_timezone_fixed") ->
        "La zona horaria corresponde a la ubicación de la vacante. Actualizamos la agenda para que la revises."
    (error.message ?: "").contains("interview_plan_version_conflict") ->
        "Otra persona actualizó la agenda. Revisa los horarios actuales antes de guardar tus cambios."
    (error.message ?: "").contains("interview_capacity_insufficient") ->
        "Agrega más horarios para todos los candidatos preseleccionados."
    (error.message ?: "").contains("interview_reserved_slot_removed") ->
        "No puedes quitar un horario que ya tiene una entrevista reservada."
    (error.message ?: "").contains("interview_reserved_plan_immutable") ->
        "Ya hay reservas. Conserva duración, zona, modalidad y dirección; puedes actualizar el enlace virtual y agregar horarios."
    (error.message ?: "").contains("interview_range_past") ->
        "Uno de los horarios ya pasó. Selecciona horarios futuros."
    (error.message ?: "").contains("interview_time_ambiguous") ->
        "El cambio de horario de verano afecta ese rango. Selecciona otro horario."
    (error.message ?: "").contains("interview_ranges_overlap") ->
        "Los rangos no pueden superponerse."
    // Status codes only decide the text when the message carries none of the codes above.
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
