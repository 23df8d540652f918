// Replacement for outside code: the error of a request that the cloud refuses as malformed.
package ai.grazie.model.cloud.exceptions

class BadRequestException(message: String) : RuntimeException(message)

fun badRequest(message: String): Nothing = throw BadRequestException(message)

inline fun requireOrBadRequest(condition: Boolean, message: () -> String) {
    if (!condition) badRequest(message())
}
