package ai.nordaza.domain

/** Requisito de vehículo: nivel; el tipo es de catálogo, con texto libre en otroTipo. */
data class RequisitoVehiculo(
    val nivel: NivelRequisito,
    val tipo: TipoVehiculo?,
    val otroTipo: String?,
)
