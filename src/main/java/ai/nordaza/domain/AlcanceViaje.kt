/*
 * Enumerates travel scope: inside the country, outside it, or both.
 */
package ai.nordaza.domain

enum class AlcanceViaje {
    DENTRO_DEL_PAIS,
    FUERA_DEL_PAIS,
    AMBOS,
}
