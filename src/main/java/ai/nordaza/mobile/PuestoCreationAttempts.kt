package ai.nordaza.mobile

import ai.nordaza.domain.PuestoId

import java.util.UUID

// Intento de creación del puesto maestro pendiente: el id se reusa mientras el
// nombre coincida, hasta que se marque como completado.
internal class PuestoCreationAttempts(
    private val read: () -> PuestoCreationAttempt? = { null },
    private val write: (PuestoCreationAttempt?) -> Unit = {},
) {
    private var pending: PuestoCreationAttempt? = read()

    @Synchronized
    fun idFor(nombre: String): PuestoId {
        // Trimming lets names that differ only in surrounding spaces reuse one id.
        val normalized = nombre.trim()
        val current = pending?.takeIf { it.nombre == normalized }
        if (current != null) return PuestoId(current.id)
        val created = PuestoCreationAttempt(normalized, UUID.randomUUID().toString())
        // Written before pending changes, so a failing write keeps the previous attempt.
        write(created)
        pending = created
        return PuestoId(created.id)
    }

    @Synchronized
    fun completed() {
        write(null)
        pending = null
    }
}
