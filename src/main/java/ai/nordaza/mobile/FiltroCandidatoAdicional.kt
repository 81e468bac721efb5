/*
 * Three filter modes that siguiente steps through in declaration order, wrapping from the last
 * back to the first.
 */
package ai.nordaza.mobile

enum class FiltroCandidatoAdicional {
    SIN_FILTRO,
    VERDE_NARANJA,
    SOLO_VERDE;

    /**
     * Wraps with modulo, so SOLO_VERDE (ordinal 2) gives (2 + 1) % 3 = 0, which is SIN_FILTRO.
     */
    fun siguiente(): FiltroCandidatoAdicional = entries[(ordinal + 1) % entries.size]
}
