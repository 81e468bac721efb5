/*
 * Pairs a plain-text description with a SombreadoPolos value for display.
 */
package ai.nordaza.mobile

data class PresentacionPerfilCompetencial(
    val descripcion: String,
    val sombreado: SombreadoPolos,
)
