// Stand-in for the maker's utility library (hydraulic.utils.os): only the members this program calls.
package hydraulic.utils.os

import java.nio.file.Path
import java.util.Locale

/** The per-user directories an application keeps its files in, following each OS's conventions. */
class OperatingSystemPaths(
    val localCache: Path,
    val persistent: Path,
    val configuration: Path,
    val logging: Path
) {
    companion object {
        /** Lower case, with runs of anything but letters, digits, '.' and '_' turned into single dashes. */
        @JvmStatic
        fun pathify(name: String): String =
            name.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9._]+"), "-").trim('-')

        @JvmStatic
        fun current(vendor: String, app: String): OperatingSystemPaths {
            val home = Path.of(System.getProperty("user.home"))
            val os = System.getProperty("os.name").lowercase(Locale.ROOT)
            fun env(name: String, default: Path) = System.getenv(name)?.takeIf { it.isNotBlank() }?.let { Path.of(it) } ?: default
            return when {
                os.startsWith("windows") -> {
                    val local = env("LOCALAPPDATA", home.resolve("AppData/Local")).resolve(vendor).resolve(app)
                    val roaming = env("APPDATA", home.resolve("AppData/Roaming")).resolve(vendor).resolve(app)
                    OperatingSystemPaths(local.resolve("Cache"), local.resolve("Data"), roaming, local.resolve("Logs"))
                }
                os.startsWith("mac") -> {
                    val lib = home.resolve("Library")
                    val dir = "$vendor $app"
                    OperatingSystemPaths(lib.resolve("Caches").resolve(dir), lib.resolve("Application Support").resolve(dir),
                        lib.resolve("Preferences").resolve(dir), lib.resolve("Logs").resolve(dir))
                }
                else -> {
                    val sub = Path.of(pathify(vendor), pathify(app))
                    val state = env("XDG_STATE_HOME", home.resolve(".local/state")).resolve(sub)
                    OperatingSystemPaths(
                        env("XDG_CACHE_HOME", home.resolve(".cache")).resolve(sub),
                        env("XDG_DATA_HOME", home.resolve(".local/share")).resolve(sub),
                        env("XDG_CONFIG_HOME", home.resolve(".config")).resolve(sub),
                        state.resolve("logs")
                    )
                }
            }
        }
    }
}
