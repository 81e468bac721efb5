/*
 * Runs a guided setup for an organization profile. It decides whether to start after organizations
 * load, finds which fields are still missing, stores each trimmed answer within a per-field length
 * cap, and fills the three description fields from one another before saving. The current question
 * is the saved route's entry at the state's index, or else the first missing field. Answers go
 * through responder, and paraGuardar or recuperar prepare the profile for storage.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationLoadResult
import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.SessionSnapshot
import java.util.UUID

object InicioGuiado {
    /**
     * Starts the guide when there are no organizations, or when the ready list contains the
     * session's selected organization. Any other result, or no selection, gives false.
     */
    fun iniciarTrasInventario(resultado: OrganizationLoadResult, sesion: SessionSnapshot): Boolean =
        when (resultado) {
            OrganizationLoadResult.Empty -> true
            is OrganizationLoadResult.Ready -> {
                val organizacion = sesion.selectedOrganizationId
                organizacion != null &&
                    resultado.organizations.any { it.id == organizacion }
            }
            else -> false
        }

    /**
     * Builds a name-based UUID from the subject and the organization id joined by a NUL character,
     * so the same pair always yields the same key. A null id is replaced by "inicio".
     */
    fun clave(subject: String, organizationId: String?): String =
        UUID.nameUUIDFromBytes(
            "$subject\u0000${organizationId ?: "inicio"}".toByteArray(Charsets.UTF_8),
        ).toString()

    fun limite(dato: DatoInicio): Int =
        when (dato) {
            DatoInicio.NOMBRE, DatoInicio.ACTIVIDAD -> 255
            DatoInicio.PROPOSITO -> 1000
            DatoInicio.PAIS -> 100
        }

    /**
     * Activity answers for a new organization may run to 4000 characters instead of 255.
     */
    fun limite(state: InicioGuiadoState, dato: DatoInicio): Int =
        if (state.nuevaOrganizacion && dato == DatoInicio.ACTIVIDAD) 4000 else limite(dato)

    fun vacio(nombre: String): OrganizationProfile =
        OrganizationProfile(nombre, "", "", null, emptyList(), emptyList(), null, null)

    /**
     * Purpose is never reported missing. Activity counts as present when any one of the three
     * description fields is non-blank.
     */
    fun faltantes(p: OrganizationProfile): List<DatoInicio> = buildList {
        if (p.organizationName.isBlank()) add(DatoInicio.NOMBRE)
        if (descripcion(p).isBlank()) add(DatoInicio.ACTIVIDAD)
        if (p.countryOrTerritory.isNullOrBlank()) add(DatoInicio.PAIS)
    }

    /**
     * Missing fields make setup pending even when completo is true. Otherwise a pending sign-up
     * does, and a started guide counts only when a non-blank saved route exists.
     */
    fun configuracionPendiente(
        perfil: OrganizationProfile,
        completo: Boolean,
        iniciado: Boolean,
        recorridoGuardado: String?,
        altaPendiente: Boolean,
    ): Boolean {
        if (faltantes(perfil).isNotEmpty()) return true
        if (completo) return false
        if (altaPendiente) return true
        return iniciado && !recorridoGuardado.isNullOrBlank()
    }

    /**
     * Falls back to a one-element list with the profile's own non-blank country only when values
     * is empty.
     */
    fun paises(p: OrganizationProfile, values: List<String>): List<String> =
        values.ifEmpty { listOfNotNull(p.countryOrTerritory?.takeIf(String::isNotBlank)) }

    fun valor(p: OrganizationProfile, dato: DatoInicio): String =
        when (dato) {
            DatoInicio.NOMBRE -> p.organizationName
            DatoInicio.ACTIVIDAD -> descripcion(p)
            DatoInicio.PROPOSITO -> p.generalPurpose.orEmpty()
            DatoInicio.PAIS -> p.countryOrTerritory.orEmpty()
        }

    /**
     * An index past the route makes getOrNull return null, so the first missing field is used. A
     * null result means nothing is left to ask.
     */
    fun datoActual(state: InicioGuiadoState): DatoInicio? =
        state.recorrido.getOrNull(state.indice)
            ?: faltantes(state.perfil).firstOrNull()

    fun responder(p: OrganizationProfile, dato: DatoInicio, texto: String): OrganizationProfile {
        // A blank answer makes require throw IllegalArgumentException.
        require(texto.isNotBlank())
        val limpio = texto.trim().take(limite(dato))
        return when (dato) {
            DatoInicio.NOMBRE -> p.copy(organizationName = limpio)
            // Also copies the answer into shortDescription and generalPurpose unless they hold
            // their own non-blank text. A value equal to the old activity counts as derived and is
            // overwritten. For example, activity "A" with purpose "A" and a new answer "B" gives
            // purpose "B".
            DatoInicio.ACTIVIDAD -> p.copy(
                primaryActivity = limpio,
                shortDescription = p.shortDescription?.takeIf {
                    it.isNotBlank() && it != p.primaryActivity
                } ?: limpio,
                generalPurpose = p.generalPurpose?.takeIf {
                    it.isNotBlank() && it != p.primaryActivity
                } ?: limpio,
            )
            DatoInicio.PROPOSITO -> p.copy(generalPurpose = limpio)
            DatoInicio.PAIS -> p.copy(countryOrTerritory = limpio)
        }
    }

    /**
     * Prefers activity, then short description, then purpose, and gives an empty string when all
     * are blank or null.
     */
    private fun descripcion(p: OrganizationProfile): String =
        p.primaryActivity?.takeIf(String::isNotBlank)
            ?: p.shortDescription?.takeIf(String::isNotBlank)
            ?: p.generalPurpose.orEmpty()

    /**
     * The activity and short description fallbacks are cut to 255 characters, but generalPurpose
     * receives the full fallback text.
     */
    fun paraGuardar(p: OrganizationProfile): OrganizationProfile {
        val actividad = descripcion(p)
        return p.copy(
            primaryActivity = p.primaryActivity?.takeIf(String::isNotBlank) ?: actividad.take(255),
            shortDescription = p.shortDescription?.takeIf(String::isNotBlank) ?: actividad.take(255),
            generalPurpose = p.generalPurpose?.takeIf(String::isNotBlank) ?: actividad,
        )
    }

    /**
     * Only blank profile fields take stored answers, trimmed and capped as in limite. The result
     * then passes through paraGuardar so the description fields get filled.
     */
    fun recuperar(
        p: OrganizationProfile,
        respuestas: Map<DatoInicio, String>,
    ): OrganizationProfile = paraGuardar(
        p.copy(
            organizationName =
                if (p.organizationName.isBlank()) {
                    // A missing name answer leaves the name empty here.
                    respuestas[DatoInicio.NOMBRE].orEmpty().trim().take(255)
                } else {
                    p.organizationName
                },
            primaryActivity =
                if (p.primaryActivity.isNullOrBlank()) {
                    respuestas[DatoInicio.ACTIVIDAD].orEmpty().trim().take(255)
                } else {
                    p.primaryActivity
                },
            generalPurpose =
                p.generalPurpose?.takeIf(String::isNotBlank)
                    ?: respuestas[DatoInicio.PROPOSITO]?.trim()?.take(1000),
            countryOrTerritory =
                p.countryOrTerritory?.takeIf(String::isNotBlank)
                    ?: respuestas[DatoInicio.PAIS]?.trim()?.take(100),
        ),
    )
}
