package ai.nordaza.mobile

// Elección del usuario sobre la ubicación de un puesto en la jerarquía.
data class EleccionJerarquia(
    val accion: AccionJerarquia,
    val superiorId: String? = null,
    /** Sin superior: ¿es la cima de la jerarquía?  */
    val raizDeclarada: Boolean = false,
    /** Puestos existentes que quedan colgando de este puesto.  */
    val subordinadosIds: List<String> = emptyList(),
    /** Puestos nuevos a crear bajo este mismo puesto.  */
    val nuevosPuestos: List<NuevoPuestoJerarquia> = emptyList()
)
