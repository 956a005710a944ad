package hydraulic.conveyor.tasks

import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.cached.CachedBuildTask
import java.nio.file.Path

/**
 * A cached task whose result is a program directory with one entry point: the directory is found in the cache entry
 * by [getRootFromCacheEntry], and its entry point in it by [getEntryPointFromRoot].
 */
abstract class ExecutableProgramDirectoryTask<E : ExecutableProgramDirectory.EntryPoint>(build: BuildContext, version: Int) :
    CachedBuildTask<ExecutableProgramDirectory<E>>(build, version) {

    /**
     * Defaults to the cache entry itself; override it when the program sits inside a subdirectory
     * of the entry.
     */
    open fun getRootFromCacheEntry(cacheEntry: Path): Path = cacheEntry

    abstract fun getEntryPointFromRoot(root: Path): Path

    override fun loadFrom(cacheEntry: Path): ExecutableProgramDirectory<E> {
        val root = getRootFromCacheEntry(cacheEntry)
        val entryPoint = object : ExecutableProgramDirectory.EntryPoint {
            override val entryPointPath: Path = getEntryPointFromRoot(root)
        }
        // Generics are erased, so the cast never fails at runtime, even though the object
        // implements only EntryPoint.
        @Suppress("UNCHECKED_CAST")
        return ExecutableProgramDirectory(root, listOf(entryPoint as E))
    }
}
