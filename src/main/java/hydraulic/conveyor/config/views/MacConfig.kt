/*
 * Exposes the macOS section of the build configuration as typed Kotlin properties, read from a
 * Typesafe Config object that the constructor receives. Most properties are delegated readers:
 * required keys use req, optional ones use opt or optOr, and reqAndConvert or optAndConvert build
 * nested wrappers from sub-objects or raw values. Per-architecture data for amd64 and aarch64
 * (Info.plist fragments and bundle extras) is read eagerly when the object is constructed. Derived
 * flags combine signing and notarization settings, so that configured external scripts take
 * precedence over built-in self-signing and notarization.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigReaders
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.optAndConvertOr
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.factory.config.InputDefinition
import hydraulic.utils.error.UserError
import java.nio.file.Path

class MacConfig(private val obj: Config) : KeyConfig {
    override val signingKey by obj.reqAndConvert { value: ConfigValue -> SigningKeyConfig.fromConfigValue(value) }
    override val certificate by obj.req<String>()
    override val signingKeyAlias: String? by obj.opt()
    inner class InfoPlist {
        // Typesafe's getObject throws when the path is absent, and InfoPlist is created during
        // MacConfig construction, so a config without both architecture keys fails immediately.
        val amd64: ConfigObject = obj.getObject("amd64.info-plist")
        val aarch64: ConfigObject = obj.getObject("aarch64.info-plist")
    }
    val infoPlist = InfoPlist()
    val updates by obj.optOr(AppConfig.UpdatesMode.NONE)
    val sign: SigningConfig? by obj.optAndConvert { config: Config -> SigningConfig(config) }
    class SigningConfig(obj: Config) {
        val scripts: SigningScripts? by obj.opt()
    }
    class SigningScripts(obj: Config) {
        val app: String? by obj.opt()
        val binary: String? by obj.opt()

        override fun toString() = """
            App signing script: ${renderUserDefinedScript(app)}            
            Binary signing script: ${renderUserDefinedScript(binary)}
        """.trimIndent()
    }
    val entitlementsPlist by obj.req<ConfigObject>()
    val sparkleOptions by obj.req<ConfigObject>()
    val checkBinaryVersions by obj.req<Boolean>()
    val deltas by obj.req<Int>()
    /**
     * Like infoPlist, this is built eagerly, so InputDefinition parsing errors for either
     * architecture surface when the config is constructed.
     */
    val bundleExtras = BundleExtras()
    val injectSparkleLoader by obj.req<Boolean>()
    /**
     * Each credential kind is chosen only by whether its marker key exists, so several can be
     * non-null at once: a block with both issuer-id and apple-id yields both an API key and legacy
     * credentials. NotarizationControl is always created, even when no credentials are present.
     */
    val notarization: NotarizationConfig? by obj.optAndConvert { config: Config ->
        NotarizationConfig(
            if (config.hasPath("issuer-id")) AppStoreConnectApiKey(config) else null,
            if (config.hasPath("apple-id")) Notarization(config) else null,
            if (config.hasPath("external")) ExternalNotarization(config.getConfig("external")) else null,
            NotarizationControl(config)
        )
    }
    /**
     * When the key is absent the result is an empty list. Otherwise each element is parsed
     * independently, and a single bad element throws for the whole list.
     */
    val fileAssociations: List<FileAssociation> by obj.optAndConvertOr(emptyList()) { values: List<ConfigValue> ->
        values.map { FileAssociation.fromConfigValue(it) }
    }

    override val certificateAsPath: Path get() = ConfigReaders.getFilePath(obj, "certificate")
    /**
     * The inherited self-signed result is overridden by external signing: if an app signing script
     * is set, this is false whatever the key settings are.
     */
    override val isSelfSigned get() = super.isSelfSigned && !isExternallySigned
    val signingRequested: Boolean get() = sign != null
    /**
     * Only the app script counts here. A config with only a binary script is not treated as
     * externally signed.
     */
    val isExternallySigned: Boolean get() = sign?.scripts?.app != null
    val isExternallyNotarized: Boolean get() = notarization?.external?.script != null

    class NotarizationControl(obj: Config) {
        val timeoutSeconds: Int? by obj.opt()
        val bestEffortStapling by obj.optOr(false)
    }

    class ExternalNotarization(obj: Config) {
        val script by obj.req<String>()
    }

    class Notarization(obj: Config) {
        val appSpecificPassword by obj.req<String>()
        val teamID by obj.req<String>()
        val appleID by obj.req<String>()
    }

    class AppStoreConnectApiKey(obj: Config) {
        val issuerId by obj.req<String>()
        val keyId by obj.req<String>()
        val privateKey by obj.req<Path>()
    }

    class NotarizationConfig(
        val appStoreConnectApiKey: AppStoreConnectApiKey?,
        val legacy: Notarization?,
        val external: ExternalNotarization?,
        val control: NotarizationControl
    )

    inner class BundleExtras {
        val amd64: List<InputDefinition> = InputDefinition.fromConfig("amd64.bundle-extras", obj)
        val aarch64: List<InputDefinition> = InputDefinition.fromConfig("aarch64.bundle-extras", obj)
    }

    data class FileAssociation(val extensions: List<String>, val mimeType: String?, val uti: String?) {
        /**
         * Extends the platform-independent association reader, so extensions and mimeType come
         * from the parent and only uti is read here.
         */
        private class FileAssociationConfig(obj: Config) : hydraulic.conveyor.config.views.FileAssociation.FileAssociationConfig(obj) {
            val uti: String? by obj.opt()

            fun toMacData(): FileAssociation {
                return FileAssociation(
                    this.extensions,
                    this.mimeType,
                    this.uti
                )
            }
        }

        companion object {
            fun fromConfigValue(value: ConfigValue): FileAssociation {
                // An object value can carry a uti. A plain string is delegated to the shared
                // parser, and the uti is left null.
                return if (value.valueType() == ConfigValueType.OBJECT) {
                    val config = (value as ConfigObject).toConfig()
                    FileAssociationConfig(config).toMacData()
                } else if (value.valueType() == ConfigValueType.STRING) {
                    // Reuse the platform-independent parser; macOS adds only the UTI on top of it.
                    val platformIndependentData = hydraulic.conveyor.config.views.FileAssociation.fromConfigValue(value)
                    FileAssociation(platformIndependentData.extensions, platformIndependentData.mimeType, null)
                } else {
                    // Any other value type, such as a number or a list, is rejected with a
                    // user-facing error.
                    throw UserError("A file association must be either a string or an object.")
                }
            }
        }
    }
}
