/*
 * Holds one immutable capture-conversation result: its kind, user-facing texts, proposals,
 * schedule blocks and spelling corrections, tied to a post, an organization and a base revision.
 */
package ai.nordaza.domain

data class ResultadoConversacionCaptura @JvmOverloads constructor(
    val puestoId: String = "",
    val organizacionId: String = "",
    val revisionBase: Long = 0L,
    val tipoResultado: TipoResultadoConversacionCaptura = TipoResultadoConversacionCaptura.ACLARAR,
    val mensaje: String = "",
    val preguntas: List<String> = emptyList(),
    val resumen: String = "",
    val objetivo: String = "",
    val propuestas: List<PropuestaTextoCaptura> = emptyList(),
    val jornada: List<BloqueJornadaDraft> = emptyList(),
    val minutosSemanalesContrato: Int? = null,
    val correcciones: List<CorreccionOrtografica> = emptyList(),
    val huellaOrtografia: String = "",
    val horarioVigente: String = "",
    val horarioPorDefecto: Boolean = false,
    val incluirOrganizacionEnRevision: Boolean = false,
    val revisionOrganizacionId: String = "",
    val descripcionSimplificada: Boolean = false,
)
