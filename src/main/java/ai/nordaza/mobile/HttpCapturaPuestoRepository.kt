/*
 * Implements CapturaPuestoRepository over an HTTP transport for a fixed organization and puesto,
 * turning each operation into a JSON request and parsing the reply through CapturaJson and
 * HeroImagenJson. Every call goes through request, which hands method, ids, path suffix and body
 * text to the transport and parses the answer as a JSONObject. The cached contexto base is the
 * shared state: cargar, guardar, confirmar and confirmarHero replace it from server responses, and
 * guardar sends it when the caller supplies none. Write calls carry the caller's revision as
 * expectedVersion.
 */
package ai.nordaza.mobile

import ai.nordaza.data.HttpCapturaTransport
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.ContextoCaptura
import ai.nordaza.domain.EtapaConversacionCaptura
import ai.nordaza.domain.FormularioPreguntasCaptura
import ai.nordaza.domain.OpcionExperienciaCaptura
import ai.nordaza.domain.PreguntaCaptura

import org.json.JSONArray
import org.json.JSONObject

internal class HttpCapturaPuestoRepository(
    private val transport: HttpCapturaTransport,
    private val organizationId: String,
    private val puestoId: String,
) : CapturaPuestoRepository {
    @Volatile private var base: ContextoCaptura? = null

    override fun contextoBase() = base
    override fun restaurarContextoBase(value: ContextoCaptura?) { base = value }

    /**
     * A null json sends a null body; a reply that is not a JSON object makes the JSONObject
     * constructor throw JSONException.
     */
    private fun request(method: String, suffix: String = "", json: JSONObject? = null) =
        JSONObject(transport.request(method, organizationId, puestoId, suffix, json?.toString()))

    override fun cargar(): CapturaGuardada {
        val response = request("GET")
        // Prefers the top-level contextoActual; when it is absent the nested data.contexto is
        // used, and if that is missing too getJSONObject throws before base is touched.
        val contexto = response.optJSONObject("contextoActual")
            ?: response.getJSONObject("data").getJSONObject("contexto")
        base = CapturaJson.readContexto(contexto)
        return CapturaJson.guardada(response)
    }

    override fun guardar(
        data: CapturaPuesto,
        requestId: String,
        contextoBase: ContextoCaptura?,
    ): CapturaGuardada {
        // When contextoBase is null the cached base is used; if both are null the key is still
        // sent, holding JSON null.
        val body = JSONObject()
            .put("expectedVersion", data.revision)
            .put("requestId", requestId)
            // The contexto is serialised through an otherwise empty CapturaPuesto to reuse its JSON shape
            .put("contextoBase", (contextoBase ?: base)?.let { CapturaJson.write(CapturaPuesto(contexto = it)) }?.getJSONObject("contexto") ?: JSONObject.NULL)
            .put("data", CapturaJson.write(data))
        val saved = CapturaJson.guardada(request("PUT", json = body))
        // Reached only after the PUT returns and parses, so a failing request leaves base at its
        // previous value; contextoActual wins over the saved data's own contexto.
        base = saved.contextoActual ?: saved.data.contexto
        return saved
    }

    override fun confirmar(revision: Long, requestId: String): CapturaGuardada {
        val result = request("POST", "/confirmar", JSONObject()
            .put("expectedVersion", revision)
            .put("requestId", requestId))
        // Same base refresh as guardar, applied to the confirmed result.
        return CapturaJson.guardada(result).also { base = it.contextoActual ?: it.data.contexto }
    }

    override fun asistir(revision: Long, relato: String) =
        CapturaJson.propuestas(request("POST", "/asistente", JSONObject()
            .put("expectedVersion", revision)
            .put("relato", relato)))

    override fun conversar(revision: Long, etapa: EtapaConversacionCaptura, texto: String) =
        CapturaJson.conversacion(request("POST", "/conversacion", JSONObject()
            .put("expectedVersion", revision)
            .put("etapa", etapa.name)
            .put("texto", texto)))

    /**
     * Returns null when the response has no seleccion object rather than failing.
     */
    override fun imagenHero() = request("GET", "/hero-image").optJSONObject("seleccion")?.let(HeroImagenJson::seleccion)

    /**
     * Older form of the candidates call: it sends no requestId or sessionId, and null anchors are
     * written as JSON null so the keys are always present.
     */
    override fun candidatosHero(
        revision: Long,
        anchorBatchId: String?,
        anchorCatalogImageId: String?,
        vistos: Set<String>,
        reset: Boolean,
    ) = HeroImagenJson.lote(request("POST", "/hero-image/candidatos", JSONObject()
        .put("expectedVersion", revision)
        .put("anchorBatchId", anchorBatchId ?: JSONObject.NULL)
        .put("anchorCatalogImageId", anchorCatalogImageId ?: JSONObject.NULL)
        .put("excludeCatalogImageIds", JSONArray(vistos.toList()))
        .put("reset", reset)))

    /**
     * Same endpoint as the overload above, with every field taken from the request object and the
     * revision read from its vigencia.
     */
    override fun candidatosHero(request: SolicitudHeroImagen): HeroImagenLote =
        HeroImagenJson.lote(request("POST", "/hero-image/candidatos", JSONObject()
            .put("expectedVersion", request.vigencia.revision)
            .put("requestId", request.requestId)
            .put("sessionId", request.sessionId ?: JSONObject.NULL)
            .put("anchorBatchId", request.anchorBatchId ?: JSONObject.NULL)
            .put("anchorCatalogImageId", request.anchorCatalogImageId ?: JSONObject.NULL)
            .put("excludeCatalogImageIds", JSONArray(request.vistos.toList()))
            .put("reset", request.reset)))

    override fun historialHero() = HeroImagenJson.historial(request("GET", "/hero-image/historial"))

    /**
     * Like guardar, a successful confirmation replaces base with the returned contexto.
     */
    override fun confirmarHero(request: ConfirmacionHeroImagen) =
        CapturaJson.guardada(request("PUT", "/hero-image", JSONObject()
            .put("expectedVersion", request.revision)
            .put("requestId", request.requestId)
            .put("batchId", request.batchId)
            .put("catalogImageId", request.catalogImageId)
        )).also { base = it.contextoActual ?: it.data.contexto }

    /**
     * Builds the form straight from the payload: puestoId, revision, versionReglas, preguntas and
     * each opciones array are required and throw JSONException when missing, while nivelRequerido
     * and both condicion fields become null when absent.
     */
    override fun preguntas(revision: Long): FormularioPreguntasCaptura {
        val payload = request("POST", "/preguntas", JSONObject().put("expectedVersion", revision))
        return FormularioPreguntasCaptura(payload.getString("puestoId"), payload.getLong("revision"),
            payload.getString("versionReglas"), payload.getJSONArray("preguntas").objects().map {
                PreguntaCaptura(
                    id = it.getString("id"),
                    referencia = it.getString("referencia"),
                    tipo = it.getString("tipo"),
                    texto = it.getString("texto"),
                    nivelRequerido = it.intOrNull("nivelRequerido"),
                    opciones = it.getJSONArray("opciones").objects().map { opcion ->
                        OpcionExperienciaCaptura(opcion.getInt("valor"), opcion.getString("etiqueta"))
                    },
                    condicionPreguntaId = it.stringOrNull("condicionPreguntaId"),
                    condicionMinimo = it.intOrNull("condicionMinimo"),
                )
            })
    }
}
