// Stand-in for the maker's Kotlin utility library (hydraulic.kotlin.utils): only the members this program calls.
package hydraulic.kotlin.utils

import hydraulic.utils.error.UserError
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.stream.Collectors

/** Copies the resource [name] of [clazz] (relative to its package unless it starts with '/') to [dest]. */
fun copyResourceTo(clazz: Class<*>, name: String, dest: Path): Path {
    val input = clazz.getResourceAsStream(name) ?: throw IllegalStateException("Resource $name of ${clazz.name} is missing")
    dest.toAbsolutePath().parent?.let { Files.createDirectories(it) }
    input.use { Files.copy(it, dest, StandardCopyOption.REPLACE_EXISTING) }
    return dest
}

fun Path.readToByteBuffer(): ByteBuffer = ByteBuffer.wrap(Files.readAllBytes(this))

fun Path.verifyExists(message: String): Path {
    UserError.verify(Files.exists(this), "$this does not exist: $message")
    return this
}

fun Path.verifyIsExistingFile(): Path {
    UserError.verify(Files.isRegularFile(this), "$this does not exist or is not a file.")
    return this
}

fun Path.verifyIsExistingDirectory(): Path {
    UserError.verify(Files.isDirectory(this), "$this does not exist or is not a directory.")
    return this
}

/** The only entry of this directory. */
fun Path.getSingleEntry(): Path = Files.list(this).use { it.collect(Collectors.toList()) }.single()

/** Copies the rest of this stream to [out] through a large buffer; returns the number of bytes. */
fun InputStream.fasterTransferTo(out: OutputStream): Long {
    val buf = ByteArray(1 shl 20)
    var total = 0L
    while (true) {
        val n = read(buf)
        if (n < 0) return total
        out.write(buf, 0, n)
        total += n
    }
}

fun checkNonBlank(s: String): String {
    check(s.isNotBlank()) { "Unexpected blank value" }
    return s
}
