// Replacement for outside code: marker for members meant for tests only.
package ai.grazie.annotation

@Retention(AnnotationRetention.BINARY)
public annotation class TestOnly
