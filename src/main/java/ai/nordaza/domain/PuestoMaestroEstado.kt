package ai.nordaza.domain

/** Estado del puesto maestro; arranca en borrador. */
enum class PuestoMaestroEstado { BORRADOR }
