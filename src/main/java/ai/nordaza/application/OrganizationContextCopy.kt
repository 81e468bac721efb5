/*
 * Maps an error cause code to a Spanish message for the user. Known codes get specific text, and
 * any other code is shown inside a generic failure message.
 */
package ai.nordaza.application

object OrganizationContextCopy {
    /**
     * For example, cross_organization falls to the else branch and appears in parentheses.
     */
    fun error(cause: String): String =
        when (cause) {
            "f01_organization_name_blank" -> "Escribe el nombre de la organización."
            "f01_primary_activity_blank" -> "Escribe la actividad principal."
            "f01_short_description_blank" -> "Escribe una descripción breve."
            "f01_optional_text_blank" -> "Los campos opcionales deben tener contenido o quedar vacíos."
            "node_name_blank" -> "Escribe el nombre del nodo."
            "node_name_duplicate_for_type" -> "Ya existe un nodo de ese tipo con ese nombre."
            "h03_session_required" -> "Inicia sesión de nuevo para continuar."
            "h03_organization_required" -> "Selecciona una organización para continuar."
            else -> "No se pudo completar la operación ($cause)."
        }
}
