/*
 * Stores job description revisions (DescripcionPuestoV1) in a relational database over one shared
 * JDBC Connection, reads them back, and reads a minimal master job record. A write spreads one
 * description over a main revision row and child rows for functions, their contexts, competencies,
 * schedule blocks, their days, compensations and visa countries, all tied to a newly generated
 * description UUID. A read loads the main row into the private Main holder, runs one query per
 * child table keyed by that id, and rebuilds the domain object. Ids travel as strings and are
 * converted with UUID_TO_BIN and BIN_TO_UUID in SQL. Every other OperationsRepository method
 * throws UnsupportedOperationException.
 */
package ai.nordaza.data

import ai.nordaza.domain.AlcanceViaje
import ai.nordaza.domain.BloqueJornada
import ai.nordaza.domain.Competencia
import ai.nordaza.domain.CondicionesPuesto
import ai.nordaza.domain.DescripcionPuestoV1
import ai.nordaza.domain.DiaSemana
import ai.nordaza.domain.FuncionPrincipal
import ai.nordaza.domain.MonedaReferencia
import ai.nordaza.domain.NivelAcademico
import ai.nordaza.domain.NivelRequisito
import ai.nordaza.domain.NivelUnoACinco
import ai.nordaza.domain.ObjetivoGeneral
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.OrganizationalNode
import ai.nordaza.domain.OrganizationalNodeId
import ai.nordaza.domain.PeriodicidadSalario
import ai.nordaza.domain.Position
import ai.nordaza.domain.PositionId
import ai.nordaza.domain.Puesto
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro
import ai.nordaza.domain.PuestoMaestroEstado
import ai.nordaza.domain.RangoEdad
import ai.nordaza.domain.RequisitoLicencia
import ai.nordaza.domain.RequisitoVehiculo
import ai.nordaza.domain.RequisitoViaje
import ai.nordaza.domain.RequisitoVisa
import ai.nordaza.domain.SalarioReferencia
import ai.nordaza.domain.TipoCompensacion
import ai.nordaza.domain.TipoVehiculo
import ai.nordaza.domain.Vacancy
import ai.nordaza.domain.VacancyId
import ai.nordaza.domain.WorkContext

import java.math.BigDecimal
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import java.util.UUID

/**
 * Every method runs its statements on the injected connection and never commits, rolls back or
 * closes it, so transaction handling belongs to whoever owns the connection.
 */
class JdbcDescripcionPuestoRepository(
    private val connection: Connection,
) : OperationsRepository {
    /**
     * Returns null when no puestos row matches the id. Otherwise it maps the id, the organization
     * and the title, and sets the state to BORRADOR whatever the row holds.
     */
    override fun puestoMaestro(id: PuestoId): PuestoMaestro? =
        connection.prepareStatement(
            """SELECT BIN_TO_UUID(puesto_id) puesto_id, BIN_TO_UUID(organizacion_id) organizacion_id,
            title FROM puestos WHERE puesto_id=UUID_TO_BIN(?)""",
        ).use { statement ->
            statement.setString(1, id.value)
            // BIN_TO_UUID in the SELECT already gives text ids here, so getString is enough;
            // read() gets binary ids instead and needs getStringUuid.
            statement.executeQuery().use { rows ->
                if (!rows.next()) {
                    null
                } else {
                    PuestoMaestro(
                        PuestoId(rows.getString("puesto_id")),
                        OrganizationId(rows.getString("organizacion_id")),
                        rows.getString("title"),
                        PuestoMaestroEstado.BORRADOR,
                    )
                }
            }
        }

    /**
     * Writes a new revision and returns the argument unchanged; version and revision come from the
     * caller, so reusing a pair simply adds another row with it. The generated description id is
     * kept only in the rows, which is why later reads look it up through puesto_id.
     */
    override fun appendDescripcionPuestoV1(descripcion: DescripcionPuestoV1): DescripcionPuestoV1 {
        // One random UUID is the key of the main row and the foreign key of every child row
        // written below, so it must exist before any insert.
        val descriptionId = UUID.randomUUID().toString()
        val condiciones = descripcion.condiciones
        connection.prepareStatement(
            """INSERT INTO descripcion_puesto_revisiones(
                descripcion_id,puesto_id,organizacion_id,version,revision,accountability,
                objetivo_texto,objetivo_nivel,nivel_academico,formaciones_aceptables,
                salario_minimo,salario_maximo,salario_moneda,salario_periodicidad,condiciones_presentes,
                viaje_nivel,viaje_alcance,viaje_detalle,visa_nivel,licencia_nivel,licencia_tipo,
                vehiculo_nivel,vehiculo_tipo,vehiculo_otro_tipo,modalidad,otras_condiciones,
                observaciones,edad_minima,edad_maxima)
                VALUES(UUID_TO_BIN(?),UUID_TO_BIN(?),UUID_TO_BIN(?),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { statement ->
            var i = 1
            // The 29 setter calls follow the column list in exactly the same order, with i
            // counting from 1 to 29; inserting or moving a column means moving its setter to the
            // same position.
            statement.setString(i++, descriptionId)
            statement.setString(i++, descripcion.puestoId.value)
            statement.setString(i++, descripcion.organizacionId.value)
            statement.setInt(i++, descripcion.version)
            statement.setInt(i++, descripcion.revision)
            // Nullable ints go through setNullableInt because setInt cannot store SQL NULL.
            statement.setNullableInt(i++, descripcion.accountability?.value)
            statement.setString(i++, descripcion.objetivo?.texto)
            // The domain level is passed through EscalaExperienciaHistorica.haciaPersistencia on
            // the way in, and read() reverses it with desdePersistencia.
            statement.setNullableInt(i++, descripcion.objetivo?.nivelRequerido?.let(EscalaExperienciaHistorica::haciaPersistencia))
            // Enums are stored by name() and read back with valueOf, so renaming a constant makes
            // older rows fail with IllegalArgumentException on read.
            statement.setString(i++, descripcion.nivelAcademico?.name)
            statement.setString(i++, descripcion.formacionesAceptables)
            statement.setBigDecimal(i++, descripcion.salario?.minimo)
            statement.setBigDecimal(i++, descripcion.salario?.maximo)
            statement.setString(i++, descripcion.salario?.moneda?.name)
            statement.setString(i++, descripcion.salario?.periodicidad?.name)
            // This flag records that a CondicionesPuesto object existed. Every condition column
            // can be null, so without it a conditions object with all fields empty would read back
            // as null conditions.
            statement.setBoolean(i++, condiciones != null)
            statement.setString(i++, condiciones?.viajes?.nivel?.name)
            statement.setString(i++, condiciones?.viajes?.alcance?.name)
            statement.setString(i++, condiciones?.viajes?.detalleFrecuenciaDuracion)
            statement.setString(i++, condiciones?.visa?.nivel?.name)
            statement.setString(i++, condiciones?.licencia?.nivel?.name)
            statement.setString(i++, condiciones?.licencia?.tipo)
            statement.setString(i++, condiciones?.vehiculo?.nivel?.name)
            statement.setString(i++, condiciones?.vehiculo?.tipo?.name)
            statement.setString(i++, condiciones?.vehiculo?.otroTipo)
            statement.setString(i++, condiciones?.modalidad)
            statement.setString(i++, condiciones?.otrasCondiciones)
            statement.setString(i++, condiciones?.observaciones)
            statement.setNullableInt(i++, condiciones?.rangoEdad?.minima)
            statement.setNullableInt(i++, condiciones?.rangoEdad?.maxima)
            statement.executeUpdate()
        }
        // Each function gets its own UUID so that its context rows can reference it; the function
        // row must be inserted before its contexts.
        descripcion.funciones.forEach { funcion ->
            val functionId = UUID.randomUUID().toString()
            connection.prepareStatement(
                """INSERT INTO descripcion_puesto_funciones(funcion_id,descripcion_id,orden,descripcion,nivel_requerido)
                    VALUES(UUID_TO_BIN(?),UUID_TO_BIN(?),?,?,?)""",
            ).use { statement ->
                statement.setString(1, functionId)
                statement.setString(2, descriptionId)
                // Function order comes from the domain object's orden field, while the contexts
                // below are numbered by list position instead.
                statement.setInt(3, funcion.orden)
                statement.setString(4, funcion.descripcion)
                statement.setInt(5, EscalaExperienciaHistorica.haciaPersistencia(funcion.nivelRequerido))
                statement.executeUpdate()
            }
            funcion.contextos.forEachIndexed { index, context ->
                connection.prepareStatement(
                    "INSERT INTO descripcion_puesto_funcion_contextos(funcion_id,orden,contexto) VALUES(UUID_TO_BIN(?),?,?)",
                ).use { statement ->
                    statement.setString(1, functionId)
                    // Context order is the 1-based list index: a list ["a","b"] is stored as orden
                    // 1 and 2, which read() uses in ORDER BY to restore the sequence.
                    statement.setInt(2, index + 1)
                    statement.setString(3, context)
                    statement.executeUpdate()
                }
            }
        }
        // Competencies keep their list order through a 1-based orden column, so the first
        // competency is stored with orden 1.
        descripcion.competencias.forEachIndexed { index, competencia ->
            connection.prepareStatement(
                "INSERT INTO descripcion_puesto_competencias(descripcion_id,orden,competencia) VALUES(UUID_TO_BIN(?),?,?)",
            ).use { statement ->
                statement.setString(1, descriptionId)
                statement.setInt(2, index + 1)
                statement.setString(3, competencia.name)
                statement.executeUpdate()
            }
        }
        // Each schedule block gets an orden from its position and a new jornada UUID that its day
        // rows point to.
        descripcion.jornada.forEachIndexed { index, bloque ->
            val scheduleId = UUID.randomUUID().toString()
            connection.prepareStatement(
                """INSERT INTO descripcion_puesto_jornadas(jornada_id,descripcion_id,orden,entrada_minuto,salida_minuto)
                    VALUES(UUID_TO_BIN(?),UUID_TO_BIN(?),?,?,?)""",
            ).use { statement ->
                statement.setString(1, scheduleId)
                statement.setString(2, descriptionId)
                statement.setInt(3, index + 1)
                statement.setInt(4, bloque.entradaMinuto)
                statement.setInt(5, bloque.salidaMinuto)
                statement.executeUpdate()
            }
            // Days are written in enum ordinal order. read() restores the order with a fixed FIELD
            // list, then collects the days into a set.
            bloque.dias.sortedBy { it.ordinal }.forEach { day ->
                connection.prepareStatement(
                    "INSERT INTO descripcion_puesto_jornada_dias(jornada_id,dia) VALUES(UUID_TO_BIN(?),?)",
                ).use { statement ->
                    statement.setString(1, scheduleId)
                    statement.setString(2, day.name)
                    statement.executeUpdate()
                }
            }
        }
        // When conditions or compensations are null, nothing is written here; when conditions
        // exist, condiciones_presentes is already true, so read() rebuilds them with an empty
        // compensation set.
        condiciones?.compensaciones?.sortedBy { it.ordinal }?.forEach { compensacion ->
            connection.prepareStatement(
                "INSERT INTO descripcion_puesto_compensaciones(descripcion_id,compensacion) VALUES(UUID_TO_BIN(?),?)",
            ).use { statement ->
                statement.setString(1, descriptionId)
                statement.setString(2, compensacion.name)
                statement.executeUpdate()
            }
        }
        // Visa countries keep list order through a 1-based orden column and are written only when
        // conditions, visa and the country list are all non-null.
        condiciones?.visa?.paises?.forEachIndexed { index, country ->
            connection.prepareStatement(
                "INSERT INTO descripcion_puesto_visa_paises(descripcion_id,orden,pais) VALUES(UUID_TO_BIN(?),?,?)",
            ).use { statement ->
                statement.setString(1, descriptionId)
                statement.setInt(2, index + 1)
                statement.setString(3, country)
                statement.executeUpdate()
            }
        }
        return descripcion
    }

    /**
     * Looks only at version 1 rows and takes the highest revision; with revisions 1, 2 and 3
     * stored, revision 3 is returned. Null means no version 1 row exists.
     */
    override fun latestDescripcionPuestoV1(puestoId: PuestoId): DescripcionPuestoV1? =
        read(
            """SELECT * FROM descripcion_puesto_revisiones WHERE puesto_id=UUID_TO_BIN(?) AND version=1
            ORDER BY revision DESC LIMIT 1""",
            puestoId.value,
            null,
        )

    /**
     * Selects one specific version 1 revision; the revision is bound as the second parameter by
     * read().
     */
    override fun descripcionPuestoV1Revision(puestoId: PuestoId, revision: Int): DescripcionPuestoV1? =
        read(
            """SELECT * FROM descripcion_puesto_revisiones WHERE puesto_id=UUID_TO_BIN(?) AND version=1
            AND revision=?""",
            puestoId.value,
            revision,
        )

    /**
     * The statement's first parameter must be the puesto id; a second one is bound only when
     * revision is non-null, which matches the two queries above.
     */
    private fun read(sql: String, puestoId: String, revision: Int?): DescripcionPuestoV1? {
        val main = connection.prepareStatement(sql).use { statement ->
            statement.setString(1, puestoId)
            if (revision != null) statement.setInt(2, revision)
            statement.executeQuery().use { rows ->
                if (!rows.next()) return null
                rows.main()
            }
        }
        // For each function row, contexts() runs a further query before the next row is read, so
        // the number of queries grows with the number of functions.
        val functions = connection.prepareStatement(
            """SELECT BIN_TO_UUID(funcion_id) funcion_id,orden,descripcion,nivel_requerido
                FROM descripcion_puesto_funciones WHERE descripcion_id=UUID_TO_BIN(?) ORDER BY orden""",
        ).use { statement ->
            statement.setString(1, main.id)
            statement.executeQuery().use { rows ->
                buildList {
                    while (rows.next()) {
                        val functionId = rows.getString("funcion_id")
                        add(
                            FuncionPrincipal(
                                descripcion = rows.getString("descripcion"),
                                orden = rows.getInt("orden"),
                                contextos = contexts(functionId),
                                nivelRequerido = EscalaExperienciaHistorica.desdePersistencia(rows.getInt("nivel_requerido")),
                                functionId,
                            ),
                        )
                    }
                }
            }
        }
        // Competency names are turned back into Competencia values in stored orden order.
        val competencies = strings(
            "SELECT competencia FROM descripcion_puesto_competencias WHERE descripcion_id=UUID_TO_BIN(?) ORDER BY orden",
            main.id,
            "competencia",
        ).map(Competencia::valueOf)
        // Each schedule block row causes a nested query for its days, mirroring how the write
        // fanned them out.
        val schedules = connection.prepareStatement(
            """SELECT BIN_TO_UUID(jornada_id) jornada_id,entrada_minuto,salida_minuto
                FROM descripcion_puesto_jornadas WHERE descripcion_id=UUID_TO_BIN(?) ORDER BY orden""",
        ).use { statement ->
            statement.setString(1, main.id)
            statement.executeQuery().use { rows ->
                buildList {
                    while (rows.next()) {
                        val jornadaId = rows.getString("jornada_id")
                        add(
                            BloqueJornada(
                                dias = strings(
                                    """SELECT dia FROM descripcion_puesto_jornada_dias WHERE jornada_id=UUID_TO_BIN(?)
                                ORDER BY FIELD(dia,'LUNES','MARTES','MIERCOLES','JUEVES','VIERNES','SABADO','DOMINGO')""",
                                    jornadaId,
                                    "dia",
                                ).map(DiaSemana::valueOf).toSet(),
                                entradaMinuto = rows.getInt("entrada_minuto"),
                                salidaMinuto = rows.getInt("salida_minuto"),
                            ),
                        )
                    }
                }
            }
        }
        // Conditions are rebuilt only when the flag written on insert is true; each
        // sub-requirement exists only when its level column is non-null.
        val conditions = if (!main.conditionsPresent) {
            null
        } else {
            CondicionesPuesto(
                compensaciones = strings(
                    "SELECT compensacion FROM descripcion_puesto_compensaciones WHERE descripcion_id=UUID_TO_BIN(?) ORDER BY compensacion",
                    main.id,
                    "compensacion",
                ).map(TipoCompensacion::valueOf).toSet(),
                viajes = main.travelLevel?.let {
                    RequisitoViaje(
                        NivelRequisito.valueOf(it),
                        main.travelScope?.let(AlcanceViaje::valueOf),
                        main.travelDetail,
                    )
                },
                visa = main.visaLevel?.let {
                    RequisitoVisa(
                        NivelRequisito.valueOf(it),
                        strings(
                            "SELECT pais FROM descripcion_puesto_visa_paises WHERE descripcion_id=UUID_TO_BIN(?) ORDER BY orden",
                            main.id,
                            "pais",
                        ),
                    )
                },
                licencia = main.licenseLevel?.let { RequisitoLicencia(NivelRequisito.valueOf(it), main.licenseType) },
                vehiculo = main.vehicleLevel?.let {
                    RequisitoVehiculo(
                        NivelRequisito.valueOf(it),
                        main.vehicleType?.let(TipoVehiculo::valueOf),
                        main.vehicleOther,
                    )
                },
                modalidad = main.modality,
                otrasCondiciones = main.otherConditions,
                observaciones = main.observations,
                rangoEdad = main.minAge?.let { RangoEdad(it, main.maxAge!!) },
            )
        }
        return DescripcionPuestoV1(
            puestoId = PuestoId(main.puestoId),
            organizacionId = OrganizationId(main.organizationId),
            version = main.version,
            revision = main.revision,
            accountability = main.accountability?.let { NivelUnoACinco.from(it)!! },
            objetivo = main.objectiveText?.let { ObjetivoGeneral(it, EscalaExperienciaHistorica.desdePersistencia(main.objectiveLevel!!)) },
            funciones = functions,
            nivelAcademico = main.academicLevel?.let(NivelAcademico::valueOf),
            formacionesAceptables = main.education,
            competencias = competencies,
            jornada = schedules,
            salario = main.salaryMin?.let {
                SalarioReferencia(
                    minimo = it,
                    maximo = main.salaryMax!!,
                    moneda = MonedaReferencia.valueOf(main.currency!!),
                    periodicidad = PeriodicidadSalario.valueOf(main.periodicity!!),
                )
            },
            condiciones = conditions,
        )
    }

    /**
     * Returns the function's contexts ordered by the 1-based orden written at insert time; a
     * function without contexts gets an empty list.
     */
    private fun contexts(functionId: String): List<String> =
        strings(
            "SELECT contexto FROM descripcion_puesto_funcion_contextos WHERE funcion_id=UUID_TO_BIN(?) ORDER BY orden",
            functionId,
            "contexto",
        )

    /**
     * Runs a query with a single string parameter and collects one column from every row, giving
     * an empty list when nothing matches.
     */
    private fun strings(sql: String, id: String, column: String): List<String> =
        connection.prepareStatement(sql).use { statement ->
            statement.setString(1, id)
            statement.executeQuery().use { rows ->
                buildList {
                    while (rows.next()) add(rows.getString(column))
                }
            }
        }

    /**
     * Raw column values of one revision row, read before any enum parsing or nesting; id is the
     * formatted descripcion_id that keys every child query.
     */
    private data class Main(
        val id: String,
        val puestoId: String,
        val organizationId: String,
        val version: Int,
        val revision: Int,
        val accountability: Int?,
        val objectiveText: String?,
        val objectiveLevel: Int?,
        val academicLevel: String?,
        val education: String?,
        val salaryMin: BigDecimal?,
        val salaryMax: BigDecimal?,
        val currency: String?,
        val periodicity: String?,
        val conditionsPresent: Boolean,
        val travelLevel: String?,
        val travelScope: String?,
        val travelDetail: String?,
        val visaLevel: String?,
        val licenseLevel: String?,
        val licenseType: String?,
        val vehicleLevel: String?,
        val vehicleType: String?,
        val vehicleOther: String?,
        val modality: String?,
        val otherConditions: String?,
        val observations: String?,
        val minAge: Int?,
        val maxAge: Int?,
    )

    /**
     * SELECT * returns the UUID columns as raw binary, so they are formatted with getStringUuid
     * instead of getString.
     */
    private fun ResultSet.main() = Main(
        id = getStringUuid("descripcion_id"),
        puestoId = getStringUuid("puesto_id"),
        organizationId = getStringUuid("organizacion_id"),
        version = getInt("version"),
        revision = getInt("revision"),
        accountability = nullableInt("accountability"),
        objectiveText = getString("objetivo_texto"),
        objectiveLevel = nullableInt("objetivo_nivel"),
        academicLevel = getString("nivel_academico"),
        education = getString("formaciones_aceptables"),
        salaryMin = getBigDecimal("salario_minimo"),
        salaryMax = getBigDecimal("salario_maximo"),
        currency = getString("salario_moneda"),
        periodicity = getString("salario_periodicidad"),
        conditionsPresent = getBoolean("condiciones_presentes"),
        travelLevel = getString("viaje_nivel"),
        travelScope = getString("viaje_alcance"),
        travelDetail = getString("viaje_detalle"),
        visaLevel = getString("visa_nivel"),
        licenseLevel = getString("licencia_nivel"),
        licenseType = getString("licencia_tipo"),
        vehicleLevel = getString("vehiculo_nivel"),
        vehicleType = getString("vehiculo_tipo"),
        vehicleOther = getString("vehiculo_otro_tipo"),
        modality = getString("modalidad"),
        otherConditions = getString("otras_condiciones"),
        observations = getString("observaciones"),
        minAge = nullableInt("edad_minima"),
        maxAge = nullableInt("edad_maxima"),
    )

    // Formats a 16-byte binary UUID column as the canonical 8-4-4-4-12 hex string.
    private fun ResultSet.getStringUuid(column: String): String {
        // Each byte becomes two lowercase hex digits; a negative byte such as -1 becomes "ff". The
        // !! throws on a NULL column.
        val hex = getBytes(column)!!.joinToString("") { "%02x".format(it) }
        // Splits the 32 hex digits at 8, 12, 16 and 20, so 00112233445566778899aabbccddeeff
        // becomes 00112233-4455-6677-8899-aabbccddeeff.
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull tells a stored 0, which stays 0, from a NULL
     * column, which becomes null.
     */
    private fun ResultSet.nullableInt(column: String): Int? =
        getInt(column).takeUnless { wasNull() }

    /**
     * Types.INTEGER gives the driver the SQL type of the null parameter.
     */
    private fun PreparedStatement.setNullableInt(index: Int, value: Int?) {
        if (value == null) setNull(index, Types.INTEGER) else setInt(index, value)
    }

    /**
     * Every remaining repository operation throws, so a caller that reaches any of them through
     * this class fails at runtime.
     */
    override fun organization(id: OrganizationId): Organization = unsupported()
    override fun saveContext(context: WorkContext): Unit = unsupported()
    override fun currentContext(): WorkContext? = unsupported()
    override fun saveOrganizationProfile(organizationId: OrganizationId, profile: OrganizationProfile): Unit = unsupported()
    override fun organizationProfile(organizationId: OrganizationId): OrganizationProfile? = unsupported()
    override fun saveOrganizationalNode(node: OrganizationalNode): Unit = unsupported()
    override fun organizationalNode(id: OrganizationalNodeId): OrganizationalNode? = unsupported()
    override fun organizationalNodes(organizationId: OrganizationId): List<OrganizationalNode> = unsupported()
    override fun savePuestoMaestro(puesto: PuestoMaestro): PuestoMaestro = unsupported()
    override fun puestosMaestros(organizationId: OrganizationId): List<PuestoMaestro> = unsupported()
    override fun savePuesto(puesto: Puesto): Unit = unsupported()
    override fun puesto(id: PuestoId): Puesto? = unsupported()
    override fun puestoVersions(id: PuestoId): List<Puesto> = unsupported()
    override fun savePosition(position: Position): Unit = unsupported()
    override fun position(id: PositionId): Position? = unsupported()
    override fun saveVacancy(vacancy: Vacancy): Unit = unsupported()
    override fun vacancy(id: VacancyId): Vacancy? = unsupported()

    /**
     * The generic return type lets one throwing helper match every override's return type, because
     * throw has type Nothing.
     */
    private fun <T> unsupported(): T =
        throw UnsupportedOperationException("operation_out_of_scope")
}
