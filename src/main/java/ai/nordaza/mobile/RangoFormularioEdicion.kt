/*
 * Pairs a RangoFormularioExtremo value with a String texto in one immutable record.
 */
package ai.nordaza.mobile

data class RangoFormularioEdicion(
    val extremo: RangoFormularioExtremo,
    val texto: String
)
