/*
 * Builds the interview dialog by handing VideoInterviewLayout a video surface and the optional
 * interview content; the callback given to VideoSurface sets the shared accessLost state to true,
 * and the content is then dropped on the next recomposition.
 */
package ai.nordaza.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun VideoDialogInterviewContent(
  interviewContent: (@Composable () -> Unit)?, binding: VideoBinding, activa: () -> Boolean,
  api: (String, JSONObject) -> JSONObject, onClose: () -> Unit, onLogin: () -> Unit,
  onCopy: () -> Unit, onWhatsApp: () -> Unit, onInterview: () -> Unit, accessLost: MutableState<Boolean>,
) {
  // Once access is lost, the interview content is no longer shown.
  VideoInterviewLayout(
    { VideoSurface(binding, activa, api, onClose, onLogin, onCopy, onWhatsApp, onInterview = onInterview) { accessLost.value = true } },
    if (accessLost.value) null else interviewContent,
  )
}
