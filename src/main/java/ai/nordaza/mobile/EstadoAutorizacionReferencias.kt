/*
 * A fixed set of five constants that can be matched exhaustively with a Kotlin when.
 */
package ai.nordaza.mobile

enum class EstadoAutorizacionReferencias {
    TODAS,
    PARCIAL,
    NINGUNA,
    SIN_REFERENCIAS,
    SIN_RESPUESTA,
}
