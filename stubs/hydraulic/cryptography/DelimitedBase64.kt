// Stand-in for the maker's cryptography library (hydraulic.cryptography): only the members this program calls.
package hydraulic.cryptography

import java.util.Base64

/** Bytes as PEM text: Base64 in lines of 64 characters between `-----BEGIN label-----` and `-----END label-----`. */
class DelimitedBase64(val label: String, val bytes: ByteArray) {
    fun toASCII(): String =
        "-----BEGIN $label-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(bytes) + "\n-----END $label-----\n"
}
