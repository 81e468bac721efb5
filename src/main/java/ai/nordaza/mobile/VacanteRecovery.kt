/*
 * Keeps one in-progress vacancy draft per subject and organization as a JSON string in private
 * SharedPreferences. leer returns null when nothing is stored, guardar overwrites the draft and
 * limpiar deletes it. Writes use commit and throw when it reports failure.
 */
package ai.nordaza.mobile

import android.content.Context
import org.json.JSONObject

class VacanteRecovery(context: Context, organizationId: String, subject: String) : VacanteJournal {
	private val preferences = context.applicationContext.getSharedPreferences("nordaza_vacante_recovery", Context.MODE_PRIVATE)
	/**
	 * Subject and organization together form the key, so drafts for different accounts or
	 * organizations never overwrite each other.
	 */
	private val key = "$subject:$organizationId"

	override fun leer(): VacanteRecuperacion? {
		val raw = preferences.getString(key, null) ?: return null
		val json = JSONObject(raw)
		// pasoConversacion is stored at the top level because form(f) omits it, and it is put back
		// with copy. A missing value becomes "", and a missing versionContrato becomes 1.
		return VacanteRecuperacion(
			json.getString("puestoId"),
			json.getLong("revisionConfirmada"),
			VacanteJson.form(json.getJSONObject("formulario")).copy(pasoConversacion = json.optString("pasoConversacion", "")),
			if (json.isNull("requestId")) null else json.getString("requestId"),
			json.optInt("versionContrato", 1),
			if (json.isNull("destino")) null else DestinoVacanteGuardada.valueOf(json.getString("destino"))
		)
	}

	/**
	 * commit writes synchronously and returns false on failure, and the exception tells the caller
	 * the draft was not saved.
	 */
	override fun guardar(value: VacanteRecuperacion) {
		if (
			!preferences.edit().putString(
				key,
				JSONObject()
					.put("puestoId", value.puestoId)
					.put("revisionConfirmada", value.revisionConfirmada)
					.put("formulario", VacanteJson.form(value.formulario))
					.put("requestId", value.requestId ?: JSONObject.NULL)
					.put("versionContrato", value.versionContrato)
					.put("destino", value.destino?.name ?: JSONObject.NULL)
					.put("pasoConversacion", value.formulario.pasoConversacion)
					.toString()
			).commit()
		) throw IllegalStateException("vacante_recovery_failed")
	}

	override fun limpiar() {
		if (!preferences.edit().remove(key).commit()) throw IllegalStateException("vacante_recovery_failed")
	}
}
