/*
 * Supplies a new PuestoId from each call to next.
 */
package ai.nordaza.application

import ai.nordaza.domain.PuestoId

interface PuestoMaestroIdGenerator {
    fun next(): PuestoId
}
