/*
 * Derives the MSIX package identity strings from a publisher certificate subject and the
 * configured MSIX names. The derived values are lazy and chained: publisher feeds publisherId,
 * which feeds packageFamilyName, then appUserModelID, then startURL. Because of this, the
 * principal supplier runs only when one of them is first read. The injected constructor wires that
 * supplier to the Windows signing certificate and takes the names and version from config.
 * packageFullName joins the version and CPU name with the same pieces.
 */
package hydraulic.conveyor.win

import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.cryptography.HashShortcuts
import hydraulic.cryptography.getSubjectNameComponentOrNull
import jakarta.inject.Inject
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils
import java.math.BigInteger
import javax.security.auth.x500.X500Principal

@WindowsOsScope
class MSIXPackageIdentity(
    val x500Principal: () -> X500Principal,
    val identityName: String,
    val applicationId: String,
    val versionQuad: String,
    private val dummy: Int,
) {
    @Inject
    constructor(
        keys: WindowsKeys,
        windowsConfig: WindowsConfig
    ) : this(
        { keys.certificate.subjectX500Principal },
        windowsConfig.manifests.msix.identityName,
        windowsConfig.manifests.msix.applicationId,
        windowsConfig.manifests.msix.versionQuad,
        -1
    )

    val publisher: String by lazy {
        formatX500NameForWindows(this.x500Principal())
    }
    val publisherId: String by lazy {
        computeMSIXPublisherId(publisher)
    }

    val packageFamilyName: String by lazy { "${identityName}_${publisherId}" }
    val appUserModelID: String by lazy { "${packageFamilyName}!${applicationId}" }

    val startURL: String by lazy { "shell:appsFolder\\$appUserModelID" }
    fun packageFullName(cpu: CPUArchitecture) : String {
        // The double underscore leaves an empty field between the architecture and the publisher
        // ID.
        return "${identityName}_${versionQuad}_${cpu.microsoftName}__${publisherId}"
    }

    companion object {
        private const val x500EscapeChars = ",+=\"/<>#;"
        fun formatX500NameForWindows(publisherX500Name: X500Principal) : String {
            // Writes the RDNs in the reverse of their encoded order.
            val style = object : BCStyle() {
                override fun toString(name: X500Name): String {
                    val buf = StringBuffer()
                    for ((index, rdn) in name.rdNs.reversed().withIndex()) {
                        if (index > 0) buf.append(", ")
                        IETFUtils.appendRDN(buf, rdn, defaultSymbols)
                    }
                    return buf.toString()
                }
            }
            // Re-parses the DER encoding so BouncyCastle renders it with the reversed-order style,
            // so a subject encoded as C, O, CN comes out as CN=..., O=..., C=....
            return X500Name.getInstance(style, ASN1InputStream(publisherX500Name.encoded).readObject()).toString()
        }

        // Base32 encoding of the first 8 bytes of the SHA-256 of the UTF-16LE publisher name.
        fun computeMSIXPublisherId(x500: String) : String {
            // Eight hash bytes give 64 bits, and the left shift pads them to 65, exactly 13 groups
            // of 5.
            var bits = BigInteger(1, x500.toByteArray(Charsets.UTF_16LE).let {HashShortcuts.sha256(it) }.sliceArray(0..7)).shiftLeft(1)
            val mask = BigInteger.valueOf(31)
            // 32 symbols, with I, L, O and U left out.
            val targetBase = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
            val result =  buildString {
                repeat(13) {
                    // Takes the lowest 5 bits first, so digits come out least significant first
                    // and are reversed at the end.
                    append(targetBase[bits.and(mask).toInt()])
                    bits = bits.shiftRight(5)
                }
            }
            // All 65 bits must be used up after the 13 groups.
            check(bits == BigInteger.ZERO)
            return result.lowercase().reversed()
        }
        fun publisherDisplayNameFromPrincipal(publisherX500Name: X500Principal) : String? {
            val x500Name = X500Name.getInstance(publisherX500Name.encoded)
            // Null when the subject has no O component.
            return getSubjectNameComponentOrNull(x500Name, "O")
        }
    }

}
