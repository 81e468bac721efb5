/*
 * Orders jornada block drafts ascending by entradaMinuto, so earlier entries sort first.
 */
package ai.nordaza.application

import ai.nordaza.domain.BloqueJornadaDraft

class OrdenBloqueJornadaPorEntrada : Comparator<BloqueJornadaDraft> {
    override fun compare(a: BloqueJornadaDraft, b: BloqueJornadaDraft): Int = compareValues(a.entradaMinuto, b.entradaMinuto)
}
