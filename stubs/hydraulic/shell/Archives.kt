// Stand-in for the maker's shell library (hydraulic.shell): the archive formats behind Shell.tar, ArchiveTask and
// AbstractLayoutTreeTask, written with Apache Commons Compress.
package hydraulic.shell

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.util.stream.Collectors
import kotlin.io.path.name
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream

internal object Archives {
    private val tarSuffixes = listOf(".tar", ".tar.gz", ".tgz", ".tar.xz", ".txz", ".tar.bz2", ".tbz2")

    fun isArchive(name: String): Boolean = name.lowercase().let { n -> n.endsWith(".zip") || tarSuffixes.any { n.endsWith(it) } }

    /** Unix mode bits of a file, or 0 where the file system has none. */
    fun modeOf(p: Path): Int = try {
        Files.getPosixFilePermissions(p, NOFOLLOW_LINKS).sumOf { 1 shl (8 - it.ordinal) }
    } catch (e: UnsupportedOperationException) {
        if (Files.isDirectory(p)) "755".toInt(8) else "644".toInt(8)
    }

    fun setMode(p: Path, mode: Int) {
        if (mode == 0 || Files.isSymbolicLink(p)) return
        runCatching { Files.setPosixFilePermissions(p, PosixFilePermission.values().filter { mode and (1 shl (8 - it.ordinal)) != 0 }.toSet()) }
    }

    /** The entries under [root], sorted, each with its path relative to [root] in '/' form. */
    private fun entries(root: Path, followLinks: Boolean): List<Pair<Path, String>> {
        val options = if (followLinks) arrayOf(java.nio.file.FileVisitOption.FOLLOW_LINKS) else arrayOf()
        return Files.walk(root, *options).use { s -> s.filter { it != root }.collect(Collectors.toList()) }
            .map { it to root.relativize(it).joinToString("/") { p -> p.name } }
            .sortedBy { it.second }
    }

    /** Writes the contents of [srcDir] as a tar archive, compressed as [dest]'s name says (.gz, .xz, .bz2). */
    fun writeTar(srcDir: Path, dest: Path, options: Shell.TarOptions, followLinks: Boolean, dotPrefix: Boolean) {
        val prefix = if (dotPrefix) "./" else ""
        compressed(dest).use { raw ->
            TarArchiveOutputStream(raw).use { tar ->
                tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
                tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
                val all = entries(srcDir, followLinks).let { if (dotPrefix) listOf(srcDir to "") + it else it }
                for ((path, rel) in all) {
                    val isLink = !followLinks && Files.isSymbolicLink(path)
                    val isDir = !isLink && Files.isDirectory(path)
                    val name = prefix + rel + if (isDir && rel.isNotEmpty()) "/" else ""
                    val entry = if (isLink) TarArchiveEntry(name, TarConstants.LF_SYMLINK).also {
                        it.linkName = Files.readSymbolicLink(path).toString()
                    } else TarArchiveEntry(name)
                    entry.mode = when {
                        isLink -> "120777".toInt(8)
                        isDir -> "40000".toInt(8) or modeOf(path)
                        else -> "100000".toInt(8) or modeOf(path)
                    }
                    if (!isDir && !isLink) entry.size = Files.size(path)
                    entry.setModTime(options.mtime?.let { FileTime.from(it) } ?: Files.getLastModifiedTime(path, NOFOLLOW_LINKS))
                    options.userID?.let { entry.setUserId(it) }
                    options.groupID?.let { entry.setGroupId(it) }
                    options.userName?.let { entry.userName = it }
                    options.groupName?.let { entry.groupName = it }
                    tar.putArchiveEntry(entry)
                    if (!isDir && !isLink) Files.newInputStream(path).use { it.transferTo(tar) }
                    tar.closeArchiveEntry()
                }
            }
        }
    }

    /** Writes the contents of [srcDir] as a zip archive, keeping Unix modes and symbolic links. */
    fun writeZip(srcDir: Path, dest: Path) {
        ZipArchiveOutputStream(dest).use { zip ->
            for ((path, rel) in entries(srcDir, false)) {
                val isLink = Files.isSymbolicLink(path)
                val isDir = !isLink && Files.isDirectory(path)
                val entry = ZipArchiveEntry(rel + if (isDir) "/" else "")
                entry.unixMode = (if (isLink) "120000".toInt(8) else if (isDir) "40000".toInt(8) else "100000".toInt(8)) or
                    (if (isLink) "777".toInt(8) else modeOf(path))
                entry.lastModifiedTime = Files.getLastModifiedTime(path, NOFOLLOW_LINKS)
                zip.putArchiveEntry(entry)
                when {
                    isLink -> zip.write(Files.readSymbolicLink(path).toString().toByteArray())
                    !isDir -> Files.newInputStream(path).use { it.transferTo(zip) }
                }
                zip.closeArchiveEntry()
            }
        }
    }

    /**
     * Unpacks [archive] into [destDir]. [mapName] gives each entry's path in the destination, or null to leave it
     * out. Returns the number of files and links written.
     */
    fun extract(archive: Path, destDir: Path, mapName: (String) -> String?): Int {
        var count = 0
        fun target(name: String): Path? {
            val mapped = mapName(name.removePrefix("./").trimEnd('/')) ?: return null
            return if (mapped.isEmpty()) null else destDir.resolve(mapped).normalize()
        }
        fun place(dest: Path, mode: Int, link: String?, content: InputStream?) {
            Files.createDirectories(dest.parent)
            if (Files.exists(dest, NOFOLLOW_LINKS) && !Files.isDirectory(dest, NOFOLLOW_LINKS)) Files.delete(dest)
            if (link != null) Files.createSymbolicLink(dest, Path.of(link))
            else {
                Files.copy(content!!, dest, REPLACE_EXISTING)
                setMode(dest, mode and "7777".toInt(8))
            }
            count++
        }
        if (archive.name.lowercase().endsWith(".zip")) {
            ZipFile.builder().setPath(archive).get().use { zip ->
                for (entry in zip.entries) {
                    val dest = target(entry.name) ?: continue
                    when {
                        entry.isDirectory -> Files.createDirectories(dest)
                        entry.isUnixSymlink -> place(dest, 0, zip.getUnixSymlink(entry), null)
                        else -> zip.getInputStream(entry).use { place(dest, entry.unixMode.takeIf { it != 0 } ?: "644".toInt(8), null, it) }
                    }
                }
            }
        } else {
            TarArchiveInputStream(decompressed(archive)).use { tar ->
                while (true) {
                    val entry = tar.nextEntry ?: break
                    val dest = target(entry.name) ?: continue
                    when {
                        entry.isDirectory -> Files.createDirectories(dest)
                        entry.isSymbolicLink -> place(dest, 0, entry.linkName, null)
                        entry.isLink -> {
                            val from = target(entry.linkName) ?: continue
                            Files.newInputStream(from).use { place(dest, modeOf(from), null, it) }
                        }
                        entry.isFile -> place(dest, entry.mode, null, tar)
                    }
                }
            }
        }
        return count
    }

    private fun compressed(dest: Path): OutputStream {
        val out = Files.newOutputStream(dest).buffered()
        val n = dest.name.lowercase()
        return when {
            n.endsWith(".gz") || n.endsWith(".tgz") -> GzipCompressorOutputStream(out)
            n.endsWith(".xz") || n.endsWith(".txz") -> XZCompressorOutputStream(out)
            n.endsWith(".bz2") || n.endsWith(".tbz2") -> BZip2CompressorOutputStream(out)
            else -> out
        }
    }

    private fun decompressed(src: Path): InputStream {
        val input = Files.newInputStream(src).buffered()
        val n = src.name.lowercase()
        return when {
            n.endsWith(".gz") || n.endsWith(".tgz") -> GzipCompressorInputStream(input)
            n.endsWith(".xz") || n.endsWith(".txz") -> XZCompressorInputStream(input)
            n.endsWith(".bz2") || n.endsWith(".tbz2") -> BZip2CompressorInputStream(input)
            else -> input
        }
    }
}
