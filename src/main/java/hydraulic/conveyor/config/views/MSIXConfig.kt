package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.opt
import hydraulic.config.optOr
import hydraulic.config.req

/** The MSIX package settings (app.windows.manifests.msix). */
class MSIXConfig(obj: Config) {
    /**
     * These are non-null, so these keys have no null fallback.
     */
    val identityName: String by obj.req()
    val applicationId: String by obj.req()
    val versionQuad: String by obj.req()
    /**
     * This is nullable, so an absent key stays distinct from an explicit false.
     */
    val appendPublisherIdToAppinstaller: Boolean? by obj.opt()
    /** File extension to MIME type, for the package's [Content_Types].xml. */
    val mimeTypes: Config by obj.req()
    val useUpdateEscapeHatch: Boolean by obj.req()

    // Read by MSIXManifestRenderer.
    val displayName: String by obj.req()
    val description: String by obj.req()
    /** A `#rrggbb` colour, or `transparent`. */
    val backgroundColor: String by obj.req()
    /** Raw XML added to the manifest's Properties and to the package's Extensions. */
    val additionalPropertiesXml: String? by obj.opt()
    /**
     * Optional like additionalPropertiesXml, so it is null when the key is absent.
     */
    val packageExtensionsXml: String? by obj.opt()
    /** Directories kept out of file system virtualization, as `KnownFolder\sub\path`. */
    val excludedDirectories: List<String> by obj.getConfig("virtualization").optOr(emptyList())
}
