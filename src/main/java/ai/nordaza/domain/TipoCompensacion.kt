/*
 * Compensation type categories; their declaration order sets each ordinal and the enum's natural
 * ordering.
 */
package ai.nordaza.domain

enum class TipoCompensacion {
    FIJO,
    BASE,
    VARIABLE,
    COMISIONES,
    BONIFICACIONES,
}
