/*
 * Immutable state for InicioGuiado: every field is a val, so each update is a new instance made
 * through copy. The defaults start with ocupado and bienvenida true, tutorial at -1, and a perfil
 * built by InicioGuiado.vacio.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationProfile

data class InicioGuiadoState(
    val perfil: OrganizationProfile = InicioGuiado.vacio(""),
    val ocupado: Boolean = true,
    val error: String? = null,
    val bienvenida: Boolean = true,
    val tutorial: Int = -1,
    val mostrarTutorial: Boolean = true,
    val respuesta: String = "",
    val nuevaOrganizacion: Boolean = false,
    val aviso: String? = null,
    val paises: List<String> = emptyList(),
    val seleccionPaises: List<String> = emptyList(),
    val introduccion: Int = 0,
    val recorrido: List<DatoInicio> = emptyList(),
    val indice: Int = 0,
    val logoPaso: Boolean = false,
    val actividadObjetivo: String? = null
)
