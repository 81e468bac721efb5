package ai.nordaza.mobile

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

interface VacanteRepository {
    fun puestos(): List<PuestoParaVacante>
    fun listar(): List<VacanteResumen>
    fun preparar(puestoId: String): PreparacionVacante
    /**
     * Only crear declares IOException and JSONException, so Java callers must catch them there;
     * the other methods declare none.
     */
    @Throws(IOException::class, JSONException::class)
    fun crear(solicitud: SolicitudVacante): VacanteGuardada
    fun recuperar(vacanteId: String): VacanteGuardada
}

/**
 * isNull is true for a missing key or JSON null, so both give null instead of throwing. The
 * objects(), strings() and stringOrNull() helpers come from CapturaPuestoRepositoryKt.
 */
internal fun JSONObject.longOrNull(key: String) = if (isNull(key)) null else getLong(key)
