/*
 * Orders FuncionCaptura values ascending by id, comparing the two ids with compareValues.
 */
package ai.nordaza.application

import ai.nordaza.domain.FuncionCaptura

class OrdenFuncionCapturaPorId : Comparator<FuncionCaptura> {
    override fun compare(a: FuncionCaptura, b: FuncionCaptura): Int = compareValues(a.id, b.id)
}
