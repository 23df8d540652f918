// Replacement for outside code: loading of data that lives with the code.
package ai.grazie.utils.mpp

/** The root that data files are loaded from; here the class path. */
open class RootDataLoader

/** Builds a [T] from data files found through a [RootDataLoader]. */
interface FromResourceProvider<T> {
    suspend fun load(loader: RootDataLoader): T
}
