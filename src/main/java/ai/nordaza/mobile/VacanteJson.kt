/*
 * Converts vacancy data between JSON and the app's models in both directions. Server payloads are
 * read into summaries, saved vacancies, nodes and locations, and a form is turned into a request
 * body whose shape depends on the contract version. The draft form also round-trips through
 * form(f) and form(p) so it can be stored locally. Location objects are shared by all paths
 * through geoBase, with separate writers for the request and for local storage.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationalNodeType
import org.json.JSONArray
import org.json.JSONObject

object VacanteJson {
	/**
	 * Each element becomes a node; its location is parsed only when the "ubicacion" object is
	 * present.
	 */
	fun nodos(array: JSONArray): List<NodoVacante> = array.objects().map {
		NodoVacante(
			it.getString("id"),
			it.getString("name"),
			it.getString("type"),
			it.optJSONObject("ubicacion")?.let { u -> geo(u) }
		)
	}

	/**
	 * When "versionContrato" is absent, the contract version falls back to 1.
	 */
	fun resumen(p: JSONObject): VacanteResumen = VacanteResumen(
		p.getString("vacanteId"),
		p.getString("puestoId"),
		p.getString("nombrePuesto"),
		p.getInt("plazas"),
		p.getString("tipoContrato"),
		nodos(p.getJSONArray("nodos")),
		p.getString("createdAt"),
		p.stringOrNull("modalidad")?.let(ModalidadTrabajo::valueOf),
		p.optInt("versionContrato", 1)
	)

	fun guardada(p: JSONObject): VacanteGuardada {
		// Only PREPARACION and INACTIVA vacancies can be loaded here; any other state throws
		// before anything else is parsed.
		if (p.getString("estado") !in setOf("PREPARACION", "INACTIVA")) throw IllegalStateException("vacante_state_invalid")
		// Duration becomes readable text: cantidad 6 with unidad "MESES" gives "6 meses".
		return VacanteGuardada(
			resumen(p),
			p.getLong("revisionConfirmada"),
			CapturaJson.read(p.getJSONObject("descripcion")),
			p.optJSONObject("duracion")?.let { "${it.getInt("cantidad")} ${it.getString("unidad").lowercase()}" },
			p.stringOrNull("fechaIncorporacion"),
			p.optString("condicionesParticulares", "")
		)
	}

	/**
	 * Builds the request body; requireNotNull throws on incomplete input, so plazas "3" sends 3
	 * while "tres" fails the whole build. Node ids are sorted so the same selection always
	 * serializes in the same order.
	 */
	fun solicitud(s: SolicitudVacante): JSONObject {
		val f = s.formulario
		return JSONObject()
			.put("requestId", s.requestId)
			.put("puestoId", s.puestoId)
			.put("revisionConfirmada", s.revisionConfirmada)
			.put("nodoIds", JSONArray(f.nodoIds.sorted()))
			.put(
				"nuevaUbicacion",
				if (s.versionContrato == 1 && f.agregarUbicacion)
					JSONObject().put("nombre", f.nuevaUbicacion.trim())
				else
					JSONObject.NULL
			)
			.apply {
				// From version 2 on, nuevaUbicacion stays null, and the added node goes under
				// nuevoNodo with a required node type plus optional geodata. Modalidad becomes
				// mandatory.
				if (s.versionContrato >= 2) {
					put("versionContrato", s.versionContrato)
					put("modalidad", requireNotNull(f.modalidad).name)
					put(
						"nuevoNodo",
						if (f.agregarUbicacion)
							JSONObject()
								.put("nombre", f.nuevaUbicacion.trim())
								.put("tipo", requireNotNull(f.tipoNuevoNodo).name)
								.put("ubicacion", f.ubicacion?.geo(s.versionContrato) ?: JSONObject.NULL)
						else
							JSONObject.NULL
					)
					// Once a new node is being added, its location travels inside nuevoNodo, so
					// this field is null to avoid sending it twice.
					put("ubicacionNodo", if (f.agregarUbicacion) JSONObject.NULL else f.ubicacion?.geo(s.versionContrato) ?: JSONObject.NULL)
				}
			}
			.put("plazas", requireNotNull(f.plazas.toIntOrNull()))
			.put("tipoContrato", requireNotNull(f.tipoContrato).name)
			.put(
				"duracion",
				if (f.tipoContrato == TipoContratoVacante.TEMPORAL)
					JSONObject()
						.put("cantidad", requireNotNull(f.duracion.toIntOrNull()))
						.put("unidad", f.unidadDuracion.name)
				else
					JSONObject.NULL
			)
			.put("fechaIncorporacion", f.fechaIncorporacion.takeIf(String::isNotBlank) ?: JSONObject.NULL)
			.put("condicionesParticulares", f.condicionesParticulares.trim())
	}

	/**
	 * Writes every editable field for local storage, with JSON null for unset enums; form(p) reads
	 * this same shape back.
	 */
	fun form(f: FormularioVacante): JSONObject = JSONObject()
		.put("nodoIds", JSONArray(f.nodoIds.toList()))
		.put("agregarUbicacion", f.agregarUbicacion)
		.put("nuevaUbicacion", f.nuevaUbicacion)
		.put("plazas", f.plazas)
		.put("tipoContrato", f.tipoContrato?.name ?: JSONObject.NULL)
		.put("duracion", f.duracion)
		.put("unidadDuracion", f.unidadDuracion.name)
		.put("fechaIncorporacion", f.fechaIncorporacion)
		.put("condicionesParticulares", f.condicionesParticulares)
		.put("modalidad", f.modalidad?.name ?: JSONObject.NULL)
		.put("tipoNuevoNodo", f.tipoNuevoNodo?.name ?: JSONObject.NULL)
		.put("paisUbicacion", f.paisUbicacion)
		.put("ciudadUbicacion", f.ciudadUbicacion?.let { ciudad(it) } ?: JSONObject.NULL)
		.put("ubicacion", f.ubicacion?.let { geo(it) } ?: JSONObject.NULL)

	/**
	 * paisUbicacion is read with a default of "", so stored forms without it still load.
	 */
	fun form(p: JSONObject): FormularioVacante = FormularioVacante(
		nodoIds = p.getJSONArray("nodoIds").strings().toSet(),
		agregarUbicacion = p.getBoolean("agregarUbicacion"),
		nuevaUbicacion = p.getString("nuevaUbicacion"),
		plazas = p.getString("plazas"),
		tipoContrato = p.stringOrNull("tipoContrato")?.let(TipoContratoVacante::valueOf),
		duracion = p.getString("duracion"),
		unidadDuracion = UnidadDuracionVacante.valueOf(p.getString("unidadDuracion")),
		fechaIncorporacion = p.getString("fechaIncorporacion"),
		condicionesParticulares = p.getString("condicionesParticulares"),
		modalidad = p.stringOrNull("modalidad")?.let(ModalidadTrabajo::valueOf),
		tipoNuevoNodo = p.stringOrNull("tipoNuevoNodo")?.let(OrganizationalNodeType::valueOf),
		paisUbicacion = p.optString("paisUbicacion", ""),
		ciudadUbicacion = p.optJSONObject("ciudadUbicacion")?.let { ciudad(it) },
		ubicacion = p.optJSONObject("ubicacion")?.let { geo(it) }
	)

	private fun UbicacionVacante.geoBase(): JSONObject = JSONObject()
		.put("pais", pais)
		.put("ciudad", ciudad)
		.put("region", region)
		.put("latitud", latitud)
		.put("longitud", longitud)

	// Precision and city id are only sent from contract version 3 on
	private fun UbicacionVacante.geo(version: Int): JSONObject = geoBase().apply {
		// At version 3 or above, a missing precision is sent as EXACTA, and ciudadId is added only
		// when set.
		if (version >= 3) {
			put("precision", (precision ?: PrecisionUbicacion.EXACTA).name)
			ciudadId?.let { put("ciudadId", it) }
		}
	}

	/**
	 * Storage variant: precision and ciudadId are written only when present, with no default, so
	 * reading back with geo(p) keeps them null.
	 */
	fun geo(g: UbicacionVacante): JSONObject {
		val o = g.geoBase()
		g.precision?.let { o.put("precision", it.name) }
		g.ciudadId?.let { o.put("ciudadId", it) }
		return o
	}

	fun geo(p: JSONObject): UbicacionVacante = UbicacionVacante(
		p.getString("pais"),
		p.getString("ciudad"),
		p.getString("region"),
		p.getDouble("latitud"),
		p.getDouble("longitud"),
		p.stringOrNull("precision")?.let(PrecisionUbicacion::valueOf),
		p.stringOrNull("ciudadId")
	)

	/**
	 * Mirrors ciudad(p) field for field, so a stored city round-trips unchanged.
	 */
	fun ciudad(c: CiudadVacante): JSONObject = JSONObject()
		.put("id", c.id)
		.put("paisCodigo", c.paisCodigo)
		.put("nombre", c.nombre)
		.put("region", c.region)
		.put("latitud", c.latitud)
		.put("longitud", c.longitud)

	fun ciudad(p: JSONObject): CiudadVacante = CiudadVacante(
		id = p.getString("id"),
		paisCodigo = p.getString("paisCodigo"),
		nombre = p.getString("nombre"),
		region = p.getString("region"),
		latitud = p.getDouble("latitud"),
		longitud = p.getDouble("longitud")
	)
}
