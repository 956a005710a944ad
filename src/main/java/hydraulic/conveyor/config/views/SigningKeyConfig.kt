/*
 * Turns a signing-key setting into a SigningKeyConfig that holds exactly one key source.
 * fromConfigValue accepts either a string, meaning the derived key or a key store or driver path,
 * or an object that SigningConfigView reads through delegated properties into nested views. The
 * init check enforces the single-source rule on both paths, and the object path rethrows its
 * failure with the shared message. Callers then branch on isCloudSigning, toString and
 * isHardwareKey, and only toString and isHardwareKey look at the local file source.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigReaders
import hydraulic.config.opt
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path

/// Derived key config
const val DERIVED = "derived"

/// Error shown when not exactly one signing key option is set
internal const val SIGNING_KEY_CONFIG_ERROR_MESSAGE =
    "Exactly one of [$DERIVED, file, ssl-esigner, aws, digi-cert-one, azure-key-vault] must be set."

/**
 * A signing key as configured in the build configuration: either derived, a key store or HSM driver file,
 * or one of the supported cloud signing services.
 * */
data class SigningKeyConfig(
    val derived: Boolean = false,
    val keyStoreOrDriver: KeyStoreOrDriver? = null,
    val sslEsigner: SSLEsignerView? = null,
    val aws: AWSView? = null,
    val digiCertOne: DigiCertONEView? = null,
    val azureKeyVault: AzureKeyVaultView? = null,
) {

    init {
        // Counts the true flags among the six sources; derived = true plus an aws view gives 2 and
        // fails, and the all-default constructor gives 0 and fails too.
        require(listOf(derived, keyStoreOrDriver != null, sslEsigner != null, aws != null, digiCertOne != null, azureKeyVault != null).count { it } == 1) {
            SIGNING_KEY_CONFIG_ERROR_MESSAGE
        }
    }

    /**
     * Given the init rule, true means exactly one of the four cloud views is set.
     */
    val isCloudSigning = !derived && keyStoreOrDriver == null

    /**
     * Cloud sources append nothing, so the result is an empty string for them.
     */
    override fun toString() = buildString {
        if (derived) { append("derived") }
        else if (keyStoreOrDriver != null) { append(keyStoreOrDriver.path.toString()) }
    }
    /**
     * Returns false for cloud or derived keys and for a path that does not exist; otherwise
     * matches native library extensions as substrings of the lower-cased file name, so Signer.DLL
     * gives true and keystore.p12 gives false.
     */
    fun isHardwareKey(): Boolean {
        if (keyStoreOrDriver == null) return false else keyStoreOrDriver.let {
            if (Files.notExists(it.path)) {
                return false
            }
            val fileName = it.path.fileName.toString().lowercase()
            return fileName.contains(".so") or fileName.contains(".dylib") or fileName.contains(".dll")
        }
    }

    data class KeyStoreOrDriver(
        val path: Path,
        val password: String?,
        val driverConfig: Map<String, String>,
    ) {
        companion object {
            /**
             * Passes null through, so an absent file key stays absent and does not count as a
             * source.
             */
            fun fromView(view: KeyStoreOrHSMDriver?): KeyStoreOrDriver? {
                return view?.let {
                    KeyStoreOrDriver(it.path, it.password, it.driverConfig)
                }
            }
        }
    }

    companion object {
        fun fromConfigValue(value: ConfigValue): SigningKeyConfig {
            return when (value.valueType()) {
                ConfigValueType.STRING -> {
                    // Only the exact string derived selects the derived key; any other string is
                    // resolved by ConfigReaders.getFilePath into a key store or driver path with
                    // no password and no driver settings.
                    when (value.unwrapped() as String) {
                        DERIVED -> SigningKeyConfig(derived = true)
                        else -> SigningKeyConfig(
                            keyStoreOrDriver = KeyStoreOrDriver(
                                path = ConfigReaders.getFilePath(value),
                                password = null,
                                driverConfig = emptyMap()
                            )
                        )
                    }
                }
                ConfigValueType.OBJECT -> {
                    // The OBJECT branch guarantees the value is a ConfigObject; the view's
                    // delegated properties then read nested keys from this Config.
                    val config = (value as ConfigObject).toConfig()
                    val view = SigningKeyConfig.SigningConfigView(config)
                    try {
                        SigningKeyConfig(
                            derived = view.derived,
                            keyStoreOrDriver = KeyStoreOrDriver.fromView(view.file),
                            sslEsigner = view.sslEsigner,
                            aws = view.aws,
                            digiCertOne = view.digiCertOne,
                            azureKeyVault = view.azureKeyVault
                        )
                    } catch (ex: IllegalArgumentException) {
                        // The require in init throws IllegalArgumentException when zero or several
                        // sources are set; this rethrows it as a plain Exception with the same
                        // message, which names the config keys a user writes.
                        throw Exception(SIGNING_KEY_CONFIG_ERROR_MESSAGE)
                    }
                }
                else -> throw UserError("A signing-key must be either a string or an object")
            }
        }
    }

    class SSLEsignerView(obj: Config) {
        val username: String by req(obj)
        val password: String by req(obj)
        val totpSecret: String by req(obj)

        val url: String? by opt(obj)
    }

    class DigiCertONEView(obj: Config) {
        val apiKey: String by req(obj)
        val authCertificate: Path by req(obj)
        val password: String by req(obj)
    }

    class AWSView(obj: Config) {
        val region: String by req(obj)
        val accessKeyId: String by req(obj)
        val secretAccessKey: String by req(obj)
        val sessionToken: String? by opt(obj)
    }

    class KeyStoreOrHSMDriver(obj: Config) {
        val path: Path by req(obj)
        val password: String? by opt(obj)
        /**
         * Falls back to an empty map, the same driver config that the string form of
         * fromConfigValue supplies.
         */
        val driverConfig: Map<String, String> by optOr(obj, emptyMap<String, String>())
    }

    class SigningConfigView(obj: Config) {
        /**
         * Each property maps to one of the keys named in SIGNING_KEY_CONFIG_ERROR_MESSAGE; derived
         * defaults to false when absent, which lets the init count see a missing source.
         */
        val derived: Boolean by optOr(obj, false)
        val file: KeyStoreOrHSMDriver? by opt(obj)
        val sslEsigner: SSLEsignerView? by opt(obj)
        val aws: AWSView? by opt(obj)
        val digiCertOne: DigiCertONEView? by opt(obj)
        val azureKeyVault: AzureKeyVaultView? by opt(obj)
    }

    class AzureKeyVaultView(obj: Config) {
        val vaultName: String by req(obj)
        val apiAccessToken: String by req(obj)
    }
}
