// Replacement for outside code: media types of content.
package ai.grazie.model.cloud

sealed class ContentType(val mime: String) {
    sealed class Image(mime: String) : ContentType(mime) {
        data object PNG : Image("image/png")
        data object JPEG : Image("image/jpeg")
        data object WebP : Image("image/webp")
    }
}
