// Stand-in for the maker's utility library (hydraulic.utils.hashing): only the members this program calls.
package hydraulic.utils.hashing

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** The SHA-256 of the file's contents, in hex. */
fun Path.fingerprint(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(this).use { input ->
        val buffer = ByteArray(65536)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
