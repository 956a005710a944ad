// Stand-in for the maker's task framework (hydraulic.factory.tasks.std): only the members this program calls.
package hydraulic.factory.tasks.std

import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Archives
import hydraulic.shell.Shell
import java.nio.file.Path

/**
 * Packs what [input] produces into one archive named [fileName]: a zip, or a tar compressed as the name says
 * (.tar.gz, .tar.xz, .tar.bz2). The entries are the contents of the input's directory, in sorted order.
 */
abstract class ArchiveTask(build: BuildContext, private val input: Gettable, version: Int = 1) : CachedBuildTask<Path>(build, version) {
    abstract val fileName: String

    override val cacheKey: String get() = "Archive: $fileName"

    override fun build(shell: Shell) {
        val dest = shell.path(fileName)
        if (fileName.lowercase().endsWith(".zip")) Archives.writeZip(input.pathToGet, dest)
        else Archives.writeTar(input.pathToGet, dest, shell.tarOptions, followLinks = false, dotPrefix = false)
    }

    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve(fileName)

    override fun getPathToGet(): Path = result
}
