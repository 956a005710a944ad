/*
 * Gathers the Mac signing material derived from an AppConfig. canNotarizeQuick is computed at
 * construction. codeSigningKey, sparkleSigningKey and sparklePublicKeyAsString are lazy, so keys
 * are loaded or derived only when first read. Reading the public key string reads
 * sparkleSigningKey and so forces its derivation.
 */
package hydraulic.conveyor.mac

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.cryptography.CurvePoints
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError
import java.security.cert.X509Certificate
import java.security.interfaces.EdECPublicKey
import java.util.Base64
import kotlin.io.path.exists

@BaseScope
class MacKeys(appConfig: AppConfig) {
    companion object {
        private val INSTALLER_OIDS = hashSetOf(
            "1.2.840.113635.100.4.9",
            "1.2.840.113635.100.4.13"
        )

        /**
         * Only the first certificate in the list is checked, and an empty list throws. A null
         * extended key usage yields false, as does one that contains neither OID in the set.
         */
        fun isMacInstallerCert(certs: List<X509Certificate>) =
            certs[0].extendedKeyUsage?.any(INSTALLER_OIDS::contains) == true
    }

    private val macConfig = appConfig.mac

    /**
     * This is false whenever the app is not targeting Mac. When it is, macConfig!! throws if the
     * config has no mac section.
     */
    val canNotarizeQuick: Boolean = appConfig.targetingMac && macConfig!!.run {
        // Externally signed or notarized apps always qualify.
        if (isExternallyNotarized || isExternallySigned) return@run true

        // Otherwise a certificate file or a key store file on disk is needed.
        if (signingKey.derived && !isSelfSigned)
            if (certificateAsPath.exists()) return@run true
            if (signingKey.keyStoreOrDriver?.path?.exists() == true) return@run true

        return@run false
    }

    /**
     * This is null when not targeting Mac. The cast throws if loadFrom returns something other
     * than an X509SigningKey. UserError.verify rejects a key whose leading certificate passes
     * isMacInstallerCert.
     */
    val codeSigningKey: X509SigningKey? by lazy { if (!appConfig.targetingMac) null else
        macConfig!!.run { CodeSigningKey.loadFrom(this, appConfig.signingKey, CodeSigningKey.Type.APPLE,
                appConfig.passphrase
        ) as X509SigningKey }.also { signingKey ->
            UserError.verify(!isMacInstallerCert(signingKey.certificates),
                "Your macOS signing certificate must be a Developer ID Application certificate, not a Mac Installer certificate.")
        }
    }

    val sparkleSigningKey: EdDSASigningKey by lazy { loadSparkleSigningKey(appConfig) }

    val sparklePublicKeyAsString: String by lazy {
        // The raw public key bytes from CurvePoints are encoded with the standard Base64 alphabet.
        Base64.getEncoder().encodeToString(CurvePoints.encodeRaw(sparkleSigningKey.keyPair.public as EdECPublicKey))
    }
}

/** The key Sparkle update archives and appcasts are signed with, derived from the root key. */
fun loadSparkleSigningKey(appConfig: AppConfig): EdDSASigningKey =
    EdDSASigningKey(appConfig.signingKey.deriveKeyPair(RootEntropy.Purpose.SPARKLE))
