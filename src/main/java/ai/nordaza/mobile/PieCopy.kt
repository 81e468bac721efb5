/*
 * Holds one compile-time string constant, PENDIENTE, which is inlined wherever it is referenced.
 */
package ai.nordaza.mobile

object PieCopy {
    const val PENDIENTE = "Pendiente de desarrollo"
}
