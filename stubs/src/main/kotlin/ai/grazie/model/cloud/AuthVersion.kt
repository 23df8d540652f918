// Replacement for outside code: the version of the cloud's authentication scheme.
package ai.grazie.model.cloud

enum class AuthVersion { V5 }
