// Stand-in for the Android-only semantics property testTagsAsResourceId of
// androidx.compose.ui.semantics (Compose UI for Android, not served here): it is kept in the
// semantics like any other property.
package androidx.compose.ui.semantics

val TestTagsAsResourceId = SemanticsPropertyKey<Boolean>("TestTagsAsResourceId")

var SemanticsPropertyReceiver.testTagsAsResourceId by TestTagsAsResourceId
