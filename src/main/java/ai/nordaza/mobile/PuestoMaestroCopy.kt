/*
 * Turns an errorCause code into Spanish text: two known codes get their own message, and any other
 * code is embedded in a generic one.
 */
package ai.nordaza.mobile

object PuestoMaestroCopy {
    fun error(cause: String): String = when (cause) {
        "puesto_master_name_blank" -> "Escriba el nombre del puesto."
        "h03_session_required" -> "Inicie sesión de nuevo para continuar."
        else -> "No se pudo completar la operación ($cause)."
    }
}
