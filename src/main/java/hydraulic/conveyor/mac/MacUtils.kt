package hydraulic.conveyor.mac

import hydraulic.kotlin.utils.verifyIsExistingFile

import java.io.OutputStream
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import java.text.Normalizer
import kotlin.io.path.inputStream

fun Path.digestToByteArray(algorithm: String): ByteArray {
    verifyIsExistingFile()
    return DigestInputStream(inputStream().buffered(), MessageDigest.getInstance(algorithm)).use { dis ->
        dis.copyTo(OutputStream.nullOutputStream())
        dis.messageDigest.digest()
    }
}

fun String.digestToByteArray(algorithm: String): ByteArray =
    DigestInputStream(byteInputStream().buffered(), MessageDigest.getInstance(algorithm)).use { dis ->
        dis.copyTo(OutputStream.nullOutputStream())
        // The string's bytes come from byteInputStream, which encodes with UTF-8 by default.
        dis.messageDigest.digest()
    }

/**
 * Decomposes each character of the path to Unicode NFD, except characters in the ranges U+2000..U+2FFF and
 * U+F900..U+FAFF, which are kept unchanged. Backslashes are turned into forward slashes.
 */
@Suppress("NAME_SHADOWING")
fun Path.normalizeForHFSPlus(): String {
    return buildString {
        this@normalizeForHFSPlus.toString().forEach { chr ->
            when {
                // The high byte of the UTF-16 code unit picks the range, so 0x20..0x2f covers
                // U+2000..U+2FFF and 0xf9..0xfa covers U+F900..U+FAFF.
                chr.code.shr(8) in 0x20..0x2f ||
                chr.code.shr(8) in 0xf9..0xfa
                -> append(chr)

                // Decomposition works on one char at a time, so a surrogate pair is normalized as
                // two separate halves.
                chr == '\\' -> append('/')

                else -> append(Normalizer.normalize(chr.toString(), Normalizer.Form.NFD))
            }
        }
    }
}
