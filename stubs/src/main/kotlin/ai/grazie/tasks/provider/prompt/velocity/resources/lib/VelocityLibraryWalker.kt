// Replacement for outside code: where a Velocity template library lives, and its descriptor files.
package ai.grazie.tasks.provider.prompt.velocity.resources.lib

import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile

abstract class VelocityLibraryWalker {
    abstract val rootUri: URI

    /** The `.yaml` files under [folder] of the library, sorted by path. */
    fun descriptors(folder: String): List<Path> {
        val dir = Paths.get(rootUri).resolve(folder)
        if (!Files.isDirectory(dir)) return emptyList()
        return Files.walk(dir).use { s -> s.filter { it.isRegularFile() && it.extension == "yaml" }.sorted().toList() }
    }

    /** The library in the classpath resource folder [FOLDER]. */
    class Classpath : VelocityLibraryWalker() {
        override val rootUri: URI = checkNotNull(Classpath::class.java.classLoader.getResource(FOLDER)) {
            "No `$FOLDER` resource folder on the classpath"
        }.toURI().also { uri ->
            if (uri.scheme == "jar") runCatching { FileSystems.newFileSystem(uri, emptyMap<String, Any>()) }
        }
    }
}

private const val FOLDER = "velocity-library"
