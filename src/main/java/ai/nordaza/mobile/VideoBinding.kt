package ai.nordaza.mobile

data class VideoBinding(
    val subject: String,
    val organizacionId: String,
    val procesoId: String,
    val aplicacionId: String,
    val invitacionUrl: String,
    val videoId: String,
    val reservaId: String,
    val slotId: String,
    val telefonoWhatsApp: String? = null,
    val nombreCandidato: String = ""
) {
    /**
     * Construction throws IllegalArgumentException if invitacionVideo returns null. copy()
     * reruns every check.
     */
    val invitacion: String = requireNotNull(invitacionVideo(invitacionUrl)).also {
        // Each identifier is checked as a UUID when the binding is built
        videoUuid(organizacionId)
        videoUuid(procesoId)
        videoUuid(aplicacionId)
        videoUuid(videoId)
        videoUuid(reservaId)
        videoUuid(slotId)
        // A blank subject also fails, but only after the identifier checks pass.
        require(subject.isNotBlank())
    }
    /**
     * Rebuilt from the stored identifiers on every read.
     */
    val hostPath: String get() = "/api/h06/organizaciones/$organizacionId/procesos/$procesoId/candidatos/$aplicacionId/video"
}
