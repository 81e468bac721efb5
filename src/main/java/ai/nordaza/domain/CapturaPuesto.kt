package ai.nordaza.domain

/**
 * Borrador de la captura de un puesto.
 */
data class CapturaPuesto @JvmOverloads constructor(
    val puestoId: String = "",
    val organizacionId: String = "",
    val revision: Long = 0L,
    val nombre: String = "",
    val contexto: ContextoCaptura = ContextoCaptura(),
    val objetivo: String = "",
    val experienciaObjetivo: Int? = null,
    val responsabilidad: Int? = null,
    val funciones: List<FuncionCaptura> = emptyList(),
    val formacion: FormacionCaptura = FormacionCaptura(),
    val jornada: List<BloqueJornadaDraft> = emptyList(),
    val salario: SalarioCaptura = SalarioCaptura(),
    val condiciones: CondicionesPuesto = CondicionesPuesto(),
    val camposEditadosManualmente: Set<String> = emptySet(),
    val fuentesTexto: List<FuenteTextoCaptura> = emptyList(),
    val relato: String = "",
    val flujo: FlujoCaptura = FlujoCaptura(),
    val jornadaTentativa: Boolean = false,
    val minutosSemanalesContrato: Int? = null,
    val versionCaptura: Int = 1,
    val frecuenciaViajes: FrecuenciaViajes? = null,
    val horasExtra: FrecuenciaHorasExtra? = null,
    val horasExtraDetalle: String = "",
    /** Imagen de portada seleccionada. */
    val heroImage: HeroImageSeleccion? = null,
    val duracionViajes: DuracionViajes? = null,
    val descripcionSimplificada: Boolean = false,
    val formatoAnterior: Int? = null
)
