/*
 * Specifies the capture rules of ReglasCapturaPuesto. It covers which questions are still pending
 * and in what order, and how a batch of text proposals drawn from the user's story is applied or
 * rejected. It also covers which draft errors validarBorrador reports, how the spelling
 * fingerprint is formed, and which candidate questions generarPreguntas builds from a complete
 * capture. Most tests start from completa() or nueva() and change one field with copy, so each
 * assertion isolates one rule.
 */
package ai.nordaza.application

import ai.nordaza.domain.AlcanceViaje
import ai.nordaza.domain.BloqueJornadaDraft
import ai.nordaza.domain.CampoTextoCaptura
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.CondicionesPuesto
import ai.nordaza.domain.ContextoCaptura
import ai.nordaza.domain.DiaSemana
import ai.nordaza.domain.DuracionViajes
import ai.nordaza.domain.FlujoCaptura
import ai.nordaza.domain.FormacionCaptura
import ai.nordaza.domain.FrecuenciaHorasExtra
import ai.nordaza.domain.FrecuenciaViajes
import ai.nordaza.domain.FuenteTextoCaptura
import ai.nordaza.domain.FuncionCaptura
import ai.nordaza.domain.HeroImageSeleccion
import ai.nordaza.domain.NivelAcademico
import ai.nordaza.domain.NivelRequisito
import ai.nordaza.domain.PeriodicidadSalario
import ai.nordaza.domain.PropuestaTextoCaptura
import ai.nordaza.domain.PropuestasCaptura
import ai.nordaza.domain.RequisitoLicencia
import ai.nordaza.domain.RequisitoVehiculo
import ai.nordaza.domain.RequisitoViaje
import ai.nordaza.domain.SalarioCaptura
import ai.nordaza.domain.TipoCompensacion
import ai.nordaza.domain.TipoVehiculo
import java.math.BigDecimal
import java.security.MessageDigest
import java.util.HexFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ReglasCapturaPuestoTest {
    private val reglas = ReglasCapturaPuesto()
    private val puestoId = "0b4c6f1e-7d2a-4c55-9d1e-2f6a8b3c9e01"
    private val organizacionId = "5f0e2d4c-1b3a-4e6f-8a9b-0c1d2e3f4a5b"
    /**
     * Function ids; generated questions use them as their referencia, and function proposals
     * target a function through them.
     */
    private val f1 = "11111111-1111-4111-8111-111111111111"
    private val f2 = "22222222-2222-4222-8222-222222222222"
    private val f3 = "33333333-3333-4333-8333-333333333333"
    private val lunesAViernes = setOf(DiaSemana.LUNES, DiaSemana.MARTES, DiaSemana.MIERCOLES, DiaSemana.JUEVES, DiaSemana.VIERNES)

    /** A version 7 capture with every answer given and the spelling review confirmed. */
    private fun completa(): CapturaPuesto {
        // Times are minutes from midnight: 480 to 1020 reads as 8:00 a. m. to 5:00 p. m. on
        // weekdays and 480 to 720 as 8:00 a. m. to 12:00 p. m. on Saturday, as the schedule text
        // assertion shows.
        val borrador = CapturaPuesto(
            puestoId = puestoId,
            organizacionId = organizacionId,
            revision = 3,
            versionCaptura = 7,
            nombre = "Repartidor",
            contexto = ContextoCaptura(
                nombreOrganizacion = "Distribuidora Caribe",
                pais = "República Dominicana",
                paises = listOf("República Dominicana"),
                actividadObjetivo = "Distribuimos alimentos a colmados",
            ),
            objetivo = "Entregar los pedidos a tiempo",
            experienciaObjetivo = 2,
            responsabilidad = 2,
            funciones = listOf(
                FuncionCaptura(f1, "Repartir pedidos", "motocicleta", 3),
                FuncionCaptura(f2, "Cobrar facturas", "", 1),
                FuncionCaptura(f3, "Cuidar la mercancía", "", 2),
            ),
            formacion = FormacionCaptura(NivelAcademico.ELEMENTAL, NivelAcademico.SECUNDARIA_COMPLETA),
            jornada = listOf(
                BloqueJornadaDraft(lunesAViernes, 480, 1020),
                BloqueJornadaDraft(setOf(DiaSemana.SABADO), 480, 720),
            ),
            salario = SalarioCaptura(BigDecimal("25000"), BigDecimal("30000"), "DOP", PeriodicidadSalario.MENSUAL),
            condiciones = CondicionesPuesto(
                compensaciones = setOf(TipoCompensacion.FIJO),
                viajes = RequisitoViaje(NivelRequisito.INDISPENSABLE, AlcanceViaje.DENTRO_DEL_PAIS, null),
                licencia = RequisitoLicencia(NivelRequisito.INDISPENSABLE, "Categoría 2"),
                vehiculo = RequisitoVehiculo(NivelRequisito.INDISPENSABLE, TipoVehiculo.MOTOCICLETA, null),
                observaciones = "Disponibilidad inmediata",
            ),
            frecuenciaViajes = FrecuenciaViajes.MENSUAL_1_A_3,
            duracionViajes = DuracionViajes.DIAS_1_A_3,
            horasExtra = FrecuenciaHorasExtra.UNA_VEZ_AL_MES,
            flujo = FlujoCaptura(observacionesRevisadas = true, heroImageRevisada = true),
        )
        // The fingerprint is taken from the finished draft, so it matches its texts and ORTOGRAFIA
        // is not pending; any later text change breaks that match.
        return borrador.copy(
            flujo = borrador.flujo.copy(ortografiaRevisada = true, huellaOrtografia = reglas.huellaOrtografia(borrador)),
        )
    }

    /**
     * Revision 4 matches the default revisionBase of lote, so proposals made against it are not
     * stale.
     */
    private fun nueva() = CapturaPuesto(puestoId = puestoId, organizacionId = organizacionId, revision = 4, versionCaptura = 7)

    // --- pendientes ---

    @Test
    fun freshCaptureAsksEveryQuestionInOrder() {
        val pendientes = reglas.pendientes(nueva())

        // Twenty-two fields for an empty capture, starting with the organization and ending with
        // the hero image and the spelling check.
        assertEquals(
            listOf(
                "NOMBRE_ORGANIZACION", "ACTIVIDAD_PRINCIPAL", "PAIS", "NOMBRE", "OBJETIVO", "EXPERIENCIA_OBJETIVO",
                "RESPONSABILIDAD", "FUNCIONES", "FORMACION_MINIMO", "FORMACION_MAXIMO", "JORNADA", "MONEDA",
                "PERIODICIDAD", "SALARIO_MINIMO", "SALARIO_MAXIMO", "COMPOSICION_SALARIO", "HORAS_EXTRA", "VIAJES",
                "LICENCIA", "OBSERVACIONES", "HERO_IMAGE", "ORTOGRAFIA",
            ),
            pendientes.map { it.campo },
        )
        assertEquals("¿Cómo se llama tu organización?", pendientes.first().pregunta)
        assertEquals("¿En este puesto es requerido viajar?", pendientes.single { it.campo == "VIAJES" }.pregunta)
    }

    @Test
    fun filledCaptureHasNothingPending() {
        assertEquals(emptyList<Any>(), reglas.pendientes(completa()))
    }

    @Test
    fun editingATextAfterTheSpellingReviewReopensIt() {
        val editada = completa().copy(objetivo = "Entregar los pedidos completos")

        // The ortografiaRevisada flag stays true, yet the stored fingerprint no longer matches the
        // edited objective, so only the spelling check comes back.
        assertEquals(listOf("ORTOGRAFIA"), reglas.pendientes(editada).map { it.campo })
    }

    // --- aplicarPropuestas ---

    private val relato = "Necesitamos a alguien que reparta pedidos en moto por el barrio"

    /**
     * Wraps proposals in a batch for the fixed puesto, organization and story; revisionBase is the
     * capture revision the batch was made against.
     */
    private fun lote(vararg propuestas: PropuestaTextoCaptura, revisionBase: Long = 4) =
        PropuestasCaptura(puestoId, organizacionId, revisionBase, relato, propuestas.toList())

    @Test
    fun appliedProposalSetsTheTrimmedTextAndRecordsItsSource() {
        // The fragment occurs in the story; the applied text is trimmed, and the source entry
        // records field, proposal id, final text and fragment.
        val resultado = reglas.aplicarPropuestas(
            nueva(),
            lote(PropuestaTextoCaptura("p1", CampoTextoCaptura.OBJETIVO, "  Repartir pedidos en moto ", "reparta pedidos en moto")),
        )

        assertNull(resultado.error)
        assertEquals(listOf("p1"), resultado.aplicadas)
        assertEquals(emptyList<String>(), resultado.rechazadas)
        assertEquals("Repartir pedidos en moto", resultado.captura.objetivo)
        assertEquals(
            listOf(FuenteTextoCaptura("OBJETIVO", "p1", "Repartir pedidos en moto", "reparta pedidos en moto")),
            resultado.captura.fuentesTexto,
        )
    }

    @Test
    fun staleRevisionRejectsTheWholeBatch() {
        val captura = nueva()
        val resultado = reglas.aplicarPropuestas(
            captura,
            lote(PropuestaTextoCaptura("p1", CampoTextoCaptura.OBJETIVO, "Repartir", "reparta"), revisionBase = 3),
        )

        // A revisionBase of 3 against capture revision 4 rejects the batch as a whole: an error,
        // the very same capture instance and nothing applied.
        assertEquals("propuesta_revision_desactualizada", resultado.error)
        assertSame(captura, resultado.captura)
        assertTrue(resultado.aplicadas.isEmpty())
    }

    @Test
    fun invalidItemsAreRejectedOneByOneWhileTheRestApply() {
        // NOMBRE is marked as edited by hand, so proposals for it are refused.
        val captura = nueva().copy(camposEditadosManualmente = setOf("NOMBRE"))
        val resultado = reglas.aplicarPropuestas(
            captura,
            lote(
                PropuestaTextoCaptura("p1", CampoTextoCaptura.OBJETIVO, "Vender seguros", "vende seguros"),
                PropuestaTextoCaptura("p2", CampoTextoCaptura.NOMBRE, "Repartidor", "reparta pedidos"),
                PropuestaTextoCaptura("p3", CampoTextoCaptura.DETALLE_FUNCION, "Moto", "moto", f1),
                PropuestaTextoCaptura("p4", CampoTextoCaptura.FUNCION, "Repartir pedidos", "reparta pedidos", f1),
            ),
        )

        assertNull(resultado.error)
        // Rejections keep batch order as id:reason. The p1 fragment is not in the story, and p2
        // targets the protected name. p3 details f1, which the capture does not yet have, and it
        // fails even though p4 later in the same batch adds f1.
        assertEquals(
            listOf("p1:fuente_ausente_del_relato", "p2:edicion_manual_protegida", "p3:funcion_inexistente"),
            resultado.rechazadas,
        )
        assertEquals(listOf("p4"), resultado.aplicadas)
        // Because p1 was rejected, the objective stays at its empty default.
        assertEquals("", resultado.captura.objetivo)
        // A FUNCION proposal carrying an id creates the function under that id.
        assertEquals(listOf(FuncionCaptura(f1, "Repartir pedidos")), resultado.captura.funciones)
    }

    // --- validarBorrador ---

    @Test
    fun completeDraftIsValid() {
        assertEquals(emptyList<String>(), reglas.validarBorrador(completa()))
    }

    @Test
    fun moreThanFiveFunctionsIsRejected() {
        // Six functions without ids give exactly one error, for the count alone.
        val seis = (1..6).map { FuncionCaptura(texto = "Función $it", nivel = 1) }

        assertEquals(listOf("maximo_cinco_funciones"), reglas.validarBorrador(completa().copy(funciones = seis)))
    }

    @Test
    fun overlappingScheduleBlocksAreRejectedButTouchingOnesAreNot() {
        val base = completa()
        // Friday 960 to 1080 overlaps the weekday block that ends at 1020, and the error names
        // index 2, the added block. A block starting at 1020 only touches that end and passes.
        val solapada = base.copy(jornada = base.jornada + BloqueJornadaDraft(setOf(DiaSemana.VIERNES), 960, 1080))
        val contigua = base.copy(jornada = base.jornada + BloqueJornadaDraft(setOf(DiaSemana.VIERNES), 1020, 1080))

        assertEquals(listOf("jornada_superpuesta:2"), reglas.validarBorrador(solapada))
        assertEquals(emptyList<String>(), reglas.validarBorrador(contigua))
    }

    @Test
    fun heroImageFieldsAreChecked() {
        val buena = HeroImageSeleccion(
            catalogImageId = "7c9e6679-7425-40de-944b-e07fc1f90ae7",
            provider = "unsplash",
            providerAssetId = "photo-123_ab.c",
            previewUrl = "https://images.example/preview.jpg",
            sourceUrl = "https://images.example/source",
            description = "Repartidor en moto",
            credit = "Foto: Ana",
            contextHash = "a".repeat(64),
            confirmedAt = "2025-03-01T10:15:30Z",
        )
        // Each changed field yields one error, reported in field order: non-UUID id, provider with
        // a symbol, http preview URL, uppercase hash, unparseable date.
        val mala = buena.copy(
            catalogImageId = "imagen-1",
            provider = "Unsplash!",
            previewUrl = "http://images.example/preview.jpg",
            contextHash = "A".repeat(64),
            confirmedAt = "ayer",
        )

        assertEquals(emptyList<String>(), reglas.validarBorrador(completa().copy(heroImage = buena)))
        // An all-uppercase provider passes, so case alone does not fail the provider check.
        assertEquals(emptyList<String>(), reglas.validarBorrador(completa().copy(heroImage = buena.copy(provider = "SHUTTERSTOCK"))))
        assertEquals(
            listOf(
                "hero_image_id_invalido", "hero_image_proveedor_invalido", "hero_image_url_invalida",
                "hero_image_contexto_invalido", "hero_image_fecha_invalida",
            ),
            reglas.validarBorrador(completa().copy(heroImage = mala)),
        )
    }

    @Test
    fun spellingFingerprintMustBeLowercaseSha256Hex() {
        val captura = completa()
        val huella = captura.flujo.huellaOrtografia
        // The same digest in uppercase; only its form is wrong.
        val mayusculas = captura.copy(flujo = captura.flujo.copy(huellaOrtografia = huella.uppercase()))

        assertTrue(huella, huella.matches(Regex("[0-9a-f]{64}")))
        assertEquals(listOf("huella_ortografia_invalida"), reglas.validarBorrador(mayusculas))
    }

    @Test
    fun spellingFingerprintHashesEachTextWithItsLength() {
        val captura = CapturaPuesto(puestoId = puestoId, organizacionId = organizacionId, versionCaptura = 2, nombre = "Ab")
        // Each text enters as its length, a colon and the field name, then its length, a colon and
        // the value. Here NOMBRE gives 6:NOMBRE and Ab gives 2:Ab, hashed with SHA-256 and written
        // as lowercase hex. Texts left at their defaults add nothing.
        val esperado = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("6:NOMBRE2:Ab".toByteArray()))

        assertEquals(esperado, reglas.huellaOrtografia(captura))
    }

    // --- generarPreguntas ---

    @Test
    fun questionsCoverCapabilitiesAndConditions() {
        val formulario = reglas.generarPreguntas(completa())
        val preguntas = formulario.preguntas
        fun texto(referencia: String) = preguntas.single { it.referencia == referencia }.texto

        assertEquals(ReglasCapturaPuesto.VERSION_REGLAS_7, formulario.versionReglas)
        // The objective comes first, then each function in list order with three questions apiece,
        // then six condition questions. f1 to f3 keep their list order although their levels are
        // 3, 1 and 2.
        assertEquals(
            listOf("OBJETIVO", f1, f2, f3).flatMap { listOf(it, it, it) } +
                listOf("JORNADA", "HORAS_EXTRA", "VIAJES", "LICENCIA", "VEHICULO", "OBSERVACIONES"),
            preguntas.map { it.referencia },
        )
        // Each triple is experience, free text and yes/no; observations close as an acceptance
        // rather than a yes/no.
        assertEquals(
            listOf("EXPERIENCIA", "TEXTO", "SI_NO").let { it + it + it + it } +
                listOf("SI_NO", "SI_NO", "SI_NO", "SI_NO", "SI_NO", "ACEPTACION"),
            preguntas.map { it.tipo },
        )
        // Monday to Friday share hours and run on, so they merge into one range, and separate
        // groups are joined with a semicolon.
        assertEquals(
            "¿Está usted en disposición de trabajar en el horario de " +
                "lunes a viernes, de 8:00 a. m. a 5:00 p. m.; sábado, de 8:00 a. m. a 12:00 p. m.?",
            texto("JORNADA"),
        )
        // Travel scope, frequency and duration are combined into one question.
        assertEquals(
            "¿Está usted en disposición de realizar viajes dentro del país de una a tres veces por mes, " +
                "con una duración de uno a tres días por viaje?",
            texto("VIAJES"),
        )
        assertEquals("¿Está usted en disposición de trabajar horas extra una vez al mes?", texto("HORAS_EXTRA"))
        assertEquals("¿Cuenta usted con licencia de conducir de tipo: Categoría 2?", texto("LICENCIA"))
        assertEquals("¿Cuenta usted con el vehículo solicitado: motocicleta?", texto("VEHICULO"))
        assertEquals(
            "El contratante de este puesto ha especificado como requerimiento adicional: Disponibilidad inmediata",
            texto("OBSERVACIONES"),
        )
    }

    @Test
    fun capabilityQuestionCarriesLevelAndGatesItsFollowUps() {
        val preguntas = reglas.generarPreguntas(completa()).preguntas.filter { it.referencia == f1 }
        // Exactly three questions refer to f1, destructured in generated order.
        val (experiencia, origen, referencia) = preguntas

        // The function's context text is appended after utilizando.
        assertEquals(
            "¿Cuenta usted con experiencia o conocimientos iguales o similares en: Repartir pedidos utilizando motocicleta?",
            experiencia.texto,
        )
        assertEquals(3, experiencia.nivelRequerido)
        assertEquals(ReglasCapturaPuesto.OPCIONES_EXPERIENCIA, experiencia.opciones)
        listOf(origen, referencia).forEach {
            // Both follow-ups are shown only when the experience answer is at least 1.
            assertEquals(experiencia.id, it.condicionPreguntaId)
            assertEquals(1, it.condicionMinimo)
        }
        assertEquals(3, preguntas.map { it.id }.toSet().size)
    }

    @Test
    fun questionsAreNotGeneratedForAnIncompleteCapture() {
        // An incomplete capture throws instead of returning a partial form.
        val error = assertThrows(IllegalArgumentException::class.java) { reglas.generarPreguntas(nueva()) }
        assertEquals("captura_incompleta_o_invalida", error.message)
    }

    @Test
    fun scheduleDescriptionGroupsOnlyConsecutiveDaysWithTheSameHours() {
        // Monday and Wednesday share hours, but Tuesday between them differs, so they are not
        // merged; days print in weekday order, not block order.
        val captura = completa().copy(
            jornada = listOf(
                BloqueJornadaDraft(setOf(DiaSemana.LUNES, DiaSemana.MIERCOLES), 420, 780),
                BloqueJornadaDraft(setOf(DiaSemana.MARTES), 480, 1020),
            ),
        )

        // descripcionJornada is an extension declared inside ReglasCapturaPuesto, so it is reached
        // through with(reglas).
        assertEquals(
            "lunes, de 7:00 a. m. a 1:00 p. m.; martes, de 8:00 a. m. a 5:00 p. m.; miércoles, de 7:00 a. m. a 1:00 p. m.",
            with(reglas) { captura.descripcionJornada() },
        )
    }
}
