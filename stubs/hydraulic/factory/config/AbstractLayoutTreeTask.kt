// Stand-in for the maker's task framework (hydraulic.factory.config): only the members this program calls.
package hydraulic.factory.config

import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.shell.Archives
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.security.MessageDigest
import java.util.stream.Collectors
import kotlin.io.path.name

/**
 * A cached tree laid out from imported files: local files and directories, or downloads, with archives (zip, tar,
 * tar.gz, tar.xz, tar.bz2) unpacked. Subclasses say what to import in [calculateImports]; the imports are part of the
 * cache key, local files by their names, sizes and times.
 */
abstract class AbstractLayoutTreeTask(build: BuildContext, schemaVersion: Int) : CachedTreeTask(build, schemaVersion) {
    private class Import(val url: URI, val remap: List<String>, val cache: Boolean, val extract: Boolean, val to: String?) {
        val isLocal get() = url.scheme == "file"

        override fun toString() = buildString {
            append(url)
            if (to != null) append(" to $to")
            if (remap.isNotEmpty()) append(" remapped by ${remap.joinToString(", ")}")
            if (!extract) append(" (not unpacked)")
        }
    }

    /** Whether a build that imports no files at all fails. */
    var zeroImportsAreAnError: Boolean = true

    private val pending = ArrayList<Import>()

    private val imports: List<Import> by lazy {
        calculateImports()
        pending.toList()
    }

    /** Says what the tree holds, by calling [importURL] or [importFromInputDefinitions]. */
    protected abstract fun calculateImports()

    /**
     * Imports [archiveURL]: a file, a directory, or an archive that is unpacked unless [extract] is false, with
     * [remap] applied to the paths inside. A download is kept in the disk cache when [cache] is true.
     */
    protected fun importURL(archiveURL: URI, remap: List<String> = emptyList(), cache: Boolean = true, extract: Boolean = true) {
        pending += Import(archiveURL, remap, cache, extract, null)
    }

    /** Imports what each definition names, relative to the build's origin directory. */
    protected fun importFromInputDefinitions(definitions: List<InputDefinition>) {
        val base = buildContext.originDirectory
        for (definition in definitions)
            for (url in definition.expandToURLs(base))
                pending += Import(url, definition.remap, true, true, definition.to)
    }

    override val cacheKey: String
        get() = imports.joinToString("\n", prefix = "## Imports\n\n") { i ->
            "- $i" + if (i.isLocal) " [${localStamp(Path.of(i.url))}]" else ""
        }

    /** Names, sizes and modification times of everything at [path], hashed. */
    private fun localStamp(path: Path): String {
        if (!Files.exists(path)) return "missing"
        val digest = MessageDigest.getInstance("SHA-256")
        val all = if (Files.isDirectory(path)) Files.walk(path).use { it.collect(Collectors.toList()) }.sorted() else listOf(path)
        for (p in all) {
            val attrs = Files.readAttributes(p, java.nio.file.attribute.BasicFileAttributes::class.java, NOFOLLOW_LINKS)
            digest.update("${path.relativize(p)}|${attrs.size()}|${attrs.lastModifiedTime().toMillis()}|${Archives.modeOf(p)}\n".toByteArray())
        }
        return digest.digest().take(12).joinToString("") { "%02x".format(it) }
    }

    override fun build(shell: Shell) {
        var count = 0
        for (import in imports) {
            val dest = shell.dir().resolve(import.to ?: "").normalize()
            val rules = RemapRules(import.remap)
            val source = fetch(shell, import)
            count += when {
                Files.isDirectory(source) -> copyTree(source, dest, rules)
                import.extract && Archives.isArchive(source.name) -> Archives.extract(source, dest, rules::map)
                else -> {
                    val name = rules.map(source.name)
                    if (name == null) 0 else { shell.cp(source, dest.resolve(name)); 1 }
                }
            }
        }
        if (count == 0 && zeroImportsAreAnError)
            throw UserError("No files were imported for $taskDisplayName" +
                if (imports.isEmpty()) "." else " from:\n" + imports.joinToString("\n") { "• ${it.url}" })
    }

    /** The local file or directory for an import, downloading it first if it is remote. */
    private fun fetch(shell: Shell, import: Import): Path {
        if (import.isLocal) {
            val p = Path.of(import.url)
            if (!Files.exists(p)) throw UserError("Input ${import.url.path} does not exist.")
            return p
        }
        if (!import.cache) return shell.wget(import.url, shell.mktmp().resolve(import.url.path.substringAfterLast('/').ifEmpty { "download" }))
        return cacheGet("Download of ${import.url}") { dir ->
            Shell.at(dir).use { it.trackProgressWith(shell.progressTracker).wget(import.url) }
        }.use { it.directory.getSingleEntry() }
    }

    private fun copyTree(source: Path, dest: Path, rules: RemapRules): Int {
        var count = 0
        val entries = Files.walk(source).use { it.collect(Collectors.toList()) }
        for (from in entries) {
            if (from == source) continue
            val name = rules.map(source.relativize(from).joinToString("/") { it.name }) ?: continue
            val to = dest.resolve(name)
            if (Files.isDirectory(from, NOFOLLOW_LINKS)) {
                Files.createDirectories(to)
                continue
            }
            Files.createDirectories(to.parent)
            Files.deleteIfExists(to)
            if (Files.isSymbolicLink(from)) Files.createSymbolicLink(to, Files.readSymbolicLink(from))
            else Files.copy(from, to, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES)
            count++
        }
        return count
    }
}
