// Replacement for outside code: who a cloud client authenticates as.
package ai.grazie.model.cloud

enum class AuthType { User }
