/*
 * Exposes the Windows settings as properties delegated to the config object through req, opt and
 * their convert and default variants. Nested classes cover the store identity, signing scripts,
 * update policy, installer and manifests. Signing state is derived from these settings. Any sign
 * value asks for signing, and an MSIX script in it marks the package as externally signed, which
 * also stops it from counting as self-signed. ExeManifest turns two settings into the application
 * manifest XML.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigValue
import hydraulic.config.ConfigReaders
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.optAndConvertOr
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import java.nio.file.Path

/** The Windows settings (app.windows). */
class WindowsConfig(private val obj: Config) : KeyConfig {
    /**
     * The raw config value goes through SigningKeyConfig.fromConfigValue, so it need not be a
     * string.
     */
    override val signingKey: SigningKeyConfig by obj.reqAndConvert { value: ConfigValue -> SigningKeyConfig.fromConfigValue(value) }
    override val certificate: String by obj.req()
    override val signingKeyAlias: String? by obj.opt()
    /**
     * Worked out by ConfigReaders from the same certificate key on every access, not held by a
     * delegate.
     */
    override val certificateAsPath: Path get() = ConfigReaders.getFilePath(obj, "certificate")
    /**
     * Narrows KeyConfig's prefix test. For example, a certificate of "self signed" together with
     * sign.scripts.msix gives false.
     */
    override val isSelfSigned: Boolean get() = super.isSelfSigned && !isExternallySigned

    /** Set to false to turn signing off, or to an object to sign with user scripts. */
    val sign: SigningConfig? by obj.optAndConvert { config: Config -> SigningConfig(config) }
    /**
     * True for any sign object, even one without scripts; an absent key, or a value optAndConvert
     * maps to null, gives false.
     */
    val signingRequested: Boolean get() = sign != null
    /**
     * Only the MSIX script counts, so a binary script alone leaves this false.
     */
    val isExternallySigned: Boolean get() = sign?.scripts?.msix != null
    val timestampingServer: String by obj.req()
    val verifyCertificateChain: Boolean by obj.req()

    /**
     * UpdatesParser converts a present value; an absent key gives null.
     */
    val updates: Updates? by obj.optAndConvert(UpdatesParser)
    val overrideIcon: Boolean by obj.req()
    /** Null means the launcher works it out. */
    val console: Boolean? by obj.opt()
    val startOnLogin: Boolean by obj.req()
    /**
     * parseFileAssociations converts a present value; an absent key gives an empty list, never
     * null.
     */
    val fileAssociations: List<FileAssociation> by obj.optAndConvertOr(emptyList(), ::parseFileAssociations)
    val exeInstallerBasename: String by obj.req()
    val installer: Installer by obj.req()
    val manifests: Manifests by obj.req()
    /** The identity that Partner Center gives an app in the Microsoft Store. */
    val store: Store by obj.req()

    /**
     * Read from the store object, where only publisher is required.
     */
    class Store(obj: Config) {
        val publisher: String by obj.req()
        val publisherDisplayName: String? by obj.opt()
        val identityName: String? by obj.opt()
    }

    /**
     * Holds only optional scripts, so an empty sign object still counts as signingRequested.
     */
    class SigningConfig(obj: Config) {
        val scripts: SigningScripts? by obj.opt()
    }

    /** Commands that sign; $MSIX and $FILE stand for the file to sign. */
    class SigningScripts(obj: Config) {
        val msix: String? by obj.opt()
        val binary: String? by obj.opt()

        override fun toString() = """
            MSIX signing script: ${renderUserDefinedScript(msix)}
            Binary signing script: ${renderUserDefinedScript(binary)}
        """.trimIndent()
    }

    /**
     * Implemented by a config-backed form and two fixed presets, both of which leave blockStart
     * null.
     */
    interface Updates {
        val aggressive: Boolean
        val blockStart: Boolean?
    }

    class UpdatesImpl(obj: Config) : Updates {
        /**
         * A missing key defaults to false, the same as BackgroundUpdates.
         */
        override val aggressive: Boolean by obj.optOr(false)
        override val blockStart: Boolean? by obj.opt()
    }

    class BackgroundUpdates : Updates {
        override val aggressive = false
        override val blockStart: Boolean? = null
    }

    class AggressiveUpdates : Updates {
        override val aggressive = true
        override val blockStart: Boolean? = null
    }

    class Installer(obj: Config) {
        val theme: String? by obj.opt()

        /**
         * Prints "Theme: null" when no theme is set.
         */
        override fun toString() = "Theme: $theme"
    }

    class Manifests(obj: Config) {
        val exe: ExeManifest by obj.req()
        /** Whether the MSIX manifest is checked against its schemas. */
        val validate: Boolean by obj.req()
        /**
         * The MSIX package settings, read into MSIXConfig.
         */
        val msix: MSIXConfig by obj.req()
    }

    /** The application manifest put into EXEs. */
    class ExeManifest(obj: Config) {
        val requestedExecutionLevel: String by obj.req()
        val dpiAwareness: String by obj.req()

        /**
         * Both settings are inserted verbatim, with no escaping. trimIndent strips the shared
         * indentation, so the XML declaration starts the first line.
         */
        fun render(): String = """
            <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
            <assembly xmlns="urn:schemas-microsoft-com:asm.v1" manifestVersion="1.0">
              <trustInfo xmlns="urn:schemas-microsoft-com:asm.v3">
                <security>
                  <requestedPrivileges>
                    <requestedExecutionLevel level="$requestedExecutionLevel" uiAccess="false"/>
                  </requestedPrivileges>
                </security>
              </trustInfo>
              <application xmlns="urn:schemas-microsoft-com:asm.v3">
                <windowsSettings>
                  <dpiAwareness xmlns="http://schemas.microsoft.com/SMI/2016/WindowsSettings">$dpiAwareness</dpiAwareness>
                </windowsSettings>
              </application>
            </assembly>
        """.trimIndent()
    }
}
