/*
 * Saves a new puesto, throwing IllegalArgumentException when one with the same id already exists,
 * and returns the argument unchanged.
 */
package ai.nordaza.application

import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.Puesto

class CreatePuesto(
    private val repository: OperationsRepository,
) {
    operator fun invoke(puesto: Puesto): Puesto {
        if (repository.puesto(puesto.id) != null) throw IllegalArgumentException("Puesto ya existe")
        repository.savePuesto(puesto)
        return puesto
    }
}
