package ai.nordaza.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
internal fun VideoDialogContent(
    binding: VideoBinding1042,
    client: VideoHttp1042,
    activity: MainActivity
) {
    // Keyed only on client, so the same reference survives binding changes.
    val ejecutarRef = remember(client) { VideoFunctionReference1(client) }
    // Keyed on both captured values, so the lambda is rebuilt only when client or binding changes.
    val ejecutar = remember(client, binding) {
        { action: String, body: JSONObject -> client.ejecutar(binding, action, body) }
    }
    val abrirRef = remember(activity) { VideoFunctionReference3(activity) }
    val retornarYLogin = remember(activity, binding) {
        {
            // The binding is stored before the video dialog closes and the authorization intent is
            // launched; this order is kept.
            activity.videoRetorno1042 = binding
            activity.cerrarVideo1042()
            activity.authorization.launch(activity.oidc.authorizationIntent())
        }
    }
    val copiar = remember(activity, binding) {
        { activity.compartirVideo1042(binding, VideoAccion1042.COPIAR) }
    }
    val whatsapp = remember(activity, binding) {
        { activity.compartirVideo1042(binding, VideoAccion1042.WHATSAPP) }
    }

    val abrirEntrevista = remember(activity, binding) {
        { activity.abrirEntrevistaVideo1048(binding) }
    }

    // Solo se muestra la entrevista estructurada si pertenece al mismo proceso y aplicación de la llamada.
    val state = activity.procesosState
    // Null when there is no state or the interview belongs to another process or application; no
    // interview content is passed then.
    val entrevistaEstructurada = state?.entrevistaEstructurada
        ?.takeIf { it.procesoId == binding.procesoId && it.aplicacionId == binding.aplicacionId }

    VideoDialog1042(
        binding = binding,
        ejecutarRef = ejecutarRef,
        ejecutar = ejecutar,
        abrirRef = abrirRef,
        retornarYLogin = retornarYLogin,
        copiar = copiar,
        whatsapp = whatsapp,
        abrirEntrevista = abrirEntrevista,
        entrevistaEstructurada = entrevistaEstructurada?.let { entrevista ->
            @Composable {
                // Editing callbacks run through gestionar1039, while volver and verPaso call the
                // controller directly. A null controller turns each call into a no-op.
                EntrevistaEstructuradaSurface(
                    state = entrevista,
                    editar = { borrador ->
                        activity.gestionar1039 { activity.procesosController?.editarEntrevista(borrador) }
                    },
                    guardar = { materia, reparada ->
                        activity.gestionar1039 {
                            activity.procesosController?.guardarEntrevista(materia, reparada)
                        }
                    },
                    reintentar = {
                        activity.gestionar1039 { activity.procesosController?.reintentarEntrevista() }
                    },
                    resolver = { conservar ->
                        activity.gestionar1039 {
                            activity.procesosController?.resolverEntrevista(conservar)
                        }
                    },
                    volver = { activity.procesosController?.volver() },
                    verPaso = { activity.procesosController?.verPasoEntrevista(it) },
                    reabrir = {
                        activity.gestionar1039 { activity.procesosController?.reabrirEntrevista() }
                    },
                    modoOriginal = "Volver a la videollamada"
                )
            }
        }
    )
}
