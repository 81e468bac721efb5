/*
 * Converts experience levels between the stored 1..5 scale and the domain's levels.
 */
package ai.nordaza.data

import ai.nordaza.domain.NivelExperiencia

// Persisted levels are 1-based, domain levels are 0-based.
internal object EscalaExperienciaHistorica {
    fun desdePersistencia(value: Int): NivelExperiencia {
        require(value in 1..5) { "historic_experience_out_of_range" }
        return requireNotNull(NivelExperiencia.from(value - 1))
    }

    /**
     * Inverse mapping: domain value 0 is stored as 1.
     */
    fun haciaPersistencia(value: NivelExperiencia): Int = value.value + 1
}
