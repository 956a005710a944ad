package hydraulic.conveyor.tasks.electron

import hydraulic.diskcache.DiskCache
import hydraulic.kotlin.utils.verifyIsExistingDirectory
import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.shell.Shell
import java.nio.file.Path
import kotlin.io.path.exists

// Runs npm packages without requiring them to be installed inside the user's app.
// A hidden npm project is created in a cache and node_modules are installed there. Then, when
// invoking npx, we pass the `--prefix` flag to indicate to run the npm package from the hidden project (cached) that
// we created.
// It supports installing more than one package in the same directory.
class NPXRunner(dir: Path, private val installIfMissing: Boolean = true) {
    private val directory = dir.toAbsolutePath()
    init {
        // Fail fast if the directory doesn't exist.
        directory.verifyIsExistingDirectory()
        val packageJson = directory.resolve("package.json")
        if (!packageJson.exists()) {
            if (installIfMissing) {
                Shell.at(directory).use {
                    with(it) {
                        invoke("npm init -y --silent  >log:info")
                        touch("index.js") // Required for npm to install dependencies.
                    }
                }
            } else {
                throw IllegalArgumentException("No 'package.json' found at $directory")
            }
        }
    }

    private fun Shell.ensureInstalled(pkg: String) {
        var nodeName = pkg.substringBeforeLast("@")
        if (nodeName.isBlank()) nodeName = pkg
        if ((directory / "node_modules/$nodeName/package.json").exists()) return
        if (installIfMissing) {
            invoke("npm --silent --prefix '$directory' i $pkg >log:info")
            return
        }
        throw IllegalArgumentException("Package '$nodeName' not installed at $directory")
    }

    /**
     * This picks the first shell word without "=", so a leading assignment such as "X=1 pkg args"
     * is skipped.
     */
    private fun packageName(cmd: String): String =
        cmd.splitQuoted().map { it.unquotedWord }.first { "=" !in it }

    fun Shell.npx(cmd: String): String {
        val pkg = packageName(cmd)
        ensureInstalled(pkg)
        // The package is rewritten as an npx call using the part after the last "/", so
        // "@electron/asar p ..." runs "npx ... asar p ...". This relies on the installed package
        // exposing a binary under that name.
        val pkgName = pkg.substringAfterLast("/")
        return cmd.replaceFirst(pkg, "npx --silent --prefix '$directory' $pkgName") + " >log:info"
    }

    companion object {
        private const val CACHE_VERSION = 2 // Change this if the structure of the cache ever changes.

        fun with(cache: DiskCache, vararg packages: String, block: NPXRunner.() -> Unit) {
            // The cache key covers the version constant and the ordered package list, so a new
            // package version gets a fresh directory. The block only fills a missing entry.
            cache.get("NPXRunner (v$CACHE_VERSION) with ${packages.joinToString(", ")}") { dir ->
                Shell.at(dir).use {
                    with(it) {
                        invoke("npm init --silent -y  >log:info")
                        touch("index.js")
                        for (pkg in packages) {
                            invoke("npm --silent i $pkg  >log:info")
                        }
                    }
                }
            }.use {
                // Installation already happened when the cache entry was filled, so a package
                // missing here is an error rather than a fresh install.
                NPXRunner(it.directory, false).block()
            }
        }
    }
}
