// Stand-in for the maker's task framework (hydraulic.factory.jvm): only the members this program calls.
package hydraulic.factory.jvm

import hydraulic.factory.tasks.Gettable
import java.nio.file.Path

/** A JDK or runtime image on disk: where it is, its Java version, and the modules a linker can take from it. */
class JDK(val path: Path?, val javaVersion: Runtime.Version, val modulesForLinking: List<String>) : Gettable {
    override fun getPathToGet(): Path = checkNotNull(path) { "This JDK has no files on disk." }

    override fun toString(): String =
        "JDK $javaVersion at ${path ?: "<none>"}\nModules for linking: ${modulesForLinking.sorted().joinToString()}"
}
