/*
 * Two constants, MINIMO and MAXIMO, that RangoFormularioEdicion uses to tag its texto.
 */
package ai.nordaza.mobile

enum class RangoFormularioExtremo { MINIMO, MAXIMO }
