package ai.nordaza.mobile

/**
 * Host response ids differ from the binding; errorVideo reports 409.
 */
class VideoScopeChanged : IllegalStateException("video_scope_changed")
