/*
 * Works out a position's hierarchy status, collects every transitive subordinate of a position,
 * and records either a position's current superior or its direct subordinates for a given action.
 */
package ai.nordaza.mobile

/**
 * An incomplete description wins over everything else; a position with no superior counts as
 * complete only when it is declared a root.
 */
internal fun JerarquiaPuesto.estado(): EstadoJerarquia =
    if (!descripcionCompleta) {
        EstadoJerarquia.INCOMPLETO
    } else if (superiorId == null && !raizDeclarada) {
        EstadoJerarquia.POR_JERARQUIZAR
    } else {
        EstadoJerarquia.COMPLETO
    }

internal fun JerarquiaGrafo.descendientes(id: String): Set<String> {
    val resultado = linkedSetOf<String>()
    val cola = ArrayDeque<String>()
    cola.add(id)
    while (cola.isNotEmpty()) {
        val actual = cola.removeFirst()
        puestos.filter { it.superiorId == actual }.forEach {
            // Skipping the starting id and queuing only newly added ids keeps a cycle from looping
            // forever.
            if (it.puestoId != id && resultado.add(it.puestoId)) cola.add(it.puestoId)
        }
    }
    return resultado
}

internal fun JerarquiaGrafo.omitir(puestoId: String, accion: AccionJerarquia): EleccionJerarquia {
    val actual = puestos.firstOrNull { it.puestoId == puestoId }
    return if (accion == AccionJerarquia.SUPERIOR) {
        EleccionJerarquia(accion, actual?.superiorId, actual?.raizDeclarada == true)
    } else {
        EleccionJerarquia(
            accion = accion,
            subordinadosIds = puestos.filter { it.superiorId == puestoId }.map { it.puestoId },
        )
    }
}
