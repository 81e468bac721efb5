/*
 * Enumerates the three shading tones a pole takes in SombreadoPolos.
 */
package ai.nordaza.mobile

enum class TonoSombreadoPolo {
    BLANCO,
    METRO_BISCAY_100,
    METRO_BISCAY_300,
}
