/*
 * Four constants with no fields; each is identified only by its name and ordinal.
 */
package ai.nordaza.mobile

enum class EstadoCumplimiento {
    CUMPLE,
    NO_CUMPLE,
    NO_APLICA,
    SIN_RESPUESTA,
}
