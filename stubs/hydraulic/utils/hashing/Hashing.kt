// Stand-in for the maker's utility library (hydraulic.utils.hashing): only the members this program calls.
package hydraulic.utils.hashing

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.stream.Collectors
import net.openhft.hashing.LongHashFunction

/**
 * A hex SHA-256 fingerprint of a file's contents. For a directory it covers every entry below it: relative paths,
 * kinds, link targets and file contents, in sorted order.
 */
fun fingerprint(path: Path): String {
    val digest = MessageDigest.getInstance("SHA-256")
    fun addFile(p: Path) = Files.newInputStream(p).use { input ->
        val buf = ByteArray(65536)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
        }
    }
    if (Files.isDirectory(path)) {
        val entries = Files.walk(path).use { s -> s.collect(Collectors.toList()) }.sortedBy { path.relativize(it).toString() }
        for (p in entries) {
            digest.update((path.relativize(p).toString().replace('\\', '/') + "\u0000").toByteArray())
            when {
                Files.isSymbolicLink(p) -> digest.update(("L" + Files.readSymbolicLink(p)).toByteArray())
                Files.isDirectory(p) -> digest.update("D".toByteArray())
                else -> addFile(p)
            }
        }
    } else {
        addFile(path)
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

@JvmName("fingerprintOf")
fun Path.fingerprint(): String = fingerprint(this)

/** The 64-bit xxHash (seed 0) of these bytes. */
fun ByteArray.xxhash64(): Long = LongHashFunction.xx().hashBytes(this)
