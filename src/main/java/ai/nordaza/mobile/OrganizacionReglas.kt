/*
 * Plain rules shared by the organization screens: combining the activity text, choosing a valid
 * parent for a node, validating the context form, and deciding which role may take which action.
 * accesoOrganizacion is used both when server permissions are parsed and before and during writes.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationRole
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

fun textoActividadObjetivo(
    unificado: String?,
    actividad: String,
    objetivo: String
): String {
    // A non-blank unified text is returned as it is, without trimming.
    if (!unificado.isNullOrBlank()) return unificado
    // Duplicates are compared ignoring case and runs of whitespace. "Venta  de autos" and "venta
    // de autos" keep only the first.
    return listOf(actividad.trim(), objetivo.trim())
        .filter(String::isNotBlank)
        .distinctBy { it.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ") }
        .joinToString("\n\n")
}

// Nodes that may become the parent of `actual`: everything except the node itself and its descendants.
fun padresValidos(
    nodos: List<NodoOrganizacion>,
    actual: String?
): List<NodoOrganizacion> {
    // A new node (null id) may take any node as parent.
    if (actual == null) return nodos
    val bloqueados = mutableSetOf(actual)
    // Passes repeat until nothing is added, so node order doesn't matter. With actual A and [C
    // under B, B under A], pass one blocks B, pass two blocks C and pass three stops.
    var cambiado = true
    while (cambiado) {
        cambiado = false
        nodos.forEach { nodo ->
            if (nodo.parentId in bloqueados && bloqueados.add(nodo.id)) cambiado = true
        }
    }
    return nodos.filterNot { it.id in bloqueados }
}

fun validarContexto(nombre: String, actividad: String, paises: List<String>): String? {
    if (nombre.isBlank() || nombre.length > 255) return "Escribe el nombre de la organización (hasta 255 caracteres)."
    if (actividad.isBlank() || actividad.length > 4000) {
        return "Describe la actividad y el objetivo general (hasta 4000 caracteres)."
    }
    // Countries must not be empty, blank, over 100 characters or repeated.
    if (paises.isEmpty() || paises.size > 250 || paises.any { it.isBlank() || it.length > 100 } ||
        paises.toSet().size != paises.size
    ) {
        return "Selecciona los países donde opera."
    }
    return null
}

/**
 * Without a provider in the composition, the role defaults to OWNER.
 */
val LocalOrganizationRole: ProvidableCompositionLocal<OrganizationRole> =
    staticCompositionLocalOf { OrganizationRole.OWNER }

/**
 * "leer" is always allowed, and any unlisted action is refused.
 */
fun accesoOrganizacion(role: OrganizationRole, accion: String): Boolean =
    when (accion) {
        "leer" -> true
        "vacantes", "procesos" -> role != OrganizationRole.OBSERVADOR
        "puestos", "estructura" -> role != OrganizationRole.OBSERVADOR
        "contexto", "colaboradores", "logo" -> role == OrganizationRole.OWNER
        else -> false
    }
