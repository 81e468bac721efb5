package ai.nordaza.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * The video room over the app: the call with its bound client and, beside it, the structured
 * interview of the same process and application when one is open.
 */
@Composable
internal fun MainActivity.Video(
    binding: VideoBinding,
    client: VideoHttp,
) {
    val activity = this
    // Keyed only on client, so the same reference survives binding changes.
    val ejecutarRef = remember(client) { VideoActivaRef(client) }
    // Keyed on both captured values, so the lambda is rebuilt only when client or binding changes.
    val ejecutar = remember(client, binding) {
        { action: String, body: JSONObject -> client.ejecutar(binding, action, body) }
    }
    val abrirRef = remember(activity) { CerrarVideoRef(activity) }
    val retornarYLogin = remember(activity, binding) {
        {
            // The binding is stored before the video dialog closes and the authorization intent is
            // launched; this order is kept.
            activity.videoRetorno = binding
            activity.cerrarVideo()
            activity.authorization.launch(activity.oidc.authorizationIntent())
        }
    }
    val copiar = remember(activity, binding) {
        { activity.compartirVideo(binding, VideoAccion.COPIAR) }
    }
    val whatsapp = remember(activity, binding) {
        { activity.compartirVideo(binding, VideoAccion.WHATSAPP) }
    }

    val abrirEntrevista = remember(activity, binding) {
        { activity.abrirEntrevistaVideo(binding) }
    }

    // Solo se muestra la entrevista estructurada si pertenece al mismo proceso y aplicación de la llamada.
    val state = activity.procesosState
    // Null when there is no state or the interview belongs to another process or application; no
    // interview content is passed then.
    val entrevistaEstructurada = state?.entrevistaEstructurada
        ?.takeIf { it.procesoId == binding.procesoId && it.aplicacionId == binding.aplicacionId }

    VideoDialog(
        binding = binding,
        activa = ejecutarRef,
        api = ejecutar,
        onClose = abrirRef,
        onLogin = retornarYLogin,
        onCopy = copiar,
        onWhatsApp = whatsapp,
        onInterview = abrirEntrevista,
        interviewContent = entrevistaEstructurada?.let { entrevista ->
            @Composable {
                // Editing callbacks run through gestionar, while volver and verPaso call the
                // controller directly. A null controller turns each call into a no-op.
                EntrevistaEstructuradaSurface(
                    state = entrevista,
                    onDraft = { borrador ->
                        activity.gestionar { activity.procesosController?.editarEntrevista(borrador) }
                    },
                    onSave = { materia, reparada ->
                        activity.gestionar {
                            activity.procesosController?.guardarEntrevista(materia, reparada)
                        }
                    },
                    onRetry = {
                        activity.gestionar { activity.procesosController?.reintentarEntrevista() }
                    },
                    onResolve = { conservar ->
                        activity.gestionar {
                            activity.procesosController?.resolverEntrevista(conservar)
                        }
                    },
                    onBack = { activity.procesosController?.volver() },
                    onViewStep = { activity.procesosController?.verPasoEntrevista(it) },
                    onReopen = {
                        activity.gestionar { activity.procesosController?.reabrirEntrevista() }
                    },
                    backLabel = "Volver a la videollamada"
                )
            }
        }
    )
}
