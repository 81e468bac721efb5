/*
 * Pairs one TonoSombreadoPolo for each of two poles, A and B.
 */
package ai.nordaza.mobile

data class SombreadoPolos(
    val poloA: TonoSombreadoPolo,
    val poloB: TonoSombreadoPolo,
)
