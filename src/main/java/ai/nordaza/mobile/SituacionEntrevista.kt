/*
 * Lists seven interview situations, each paired with a Spanish text label; no transition rules
 * between them are defined here.
 */
package ai.nordaza.mobile

enum class SituacionEntrevista(val etiqueta: String) {
    CITA_PENDIENTE("Cita pendiente"),
    CITA_CONFIRMADA("Cita confirmada"),
    NO_LOGRADO("No logrado"),
    NO_SE_PRESENTO("No se presentó"),
    REAGENDADO("Reagendado"),
    NO_ATENDIO("No atendió"),
    FINALIZADA("Entrevista finalizada")
}
