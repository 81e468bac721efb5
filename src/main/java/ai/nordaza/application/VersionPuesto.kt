/*
 * Bumps a puesto's version by one and saves it.
 */
package ai.nordaza.application

import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.Puesto
import ai.nordaza.domain.PuestoId

/**
 * A missing id throws; for example, version 3 is saved and returned as 4.
 */
class VersionPuesto(private val repository: OperationsRepository) { operator fun invoke(id: PuestoId): Puesto { val current = requireNotNull(repository.puesto(id)) { "Puesto inexistente" }; val next = current.copy(version=current.version + 1); repository.savePuesto(next); return next } }
