package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.opt
import hydraulic.config.req

/** The MSIX package settings (app.windows.manifests.msix). */
class MSIXConfig(obj: Config) {
    val identityName: String by obj.req()
    val applicationId: String by obj.req()
    val versionQuad: String by obj.req()
    val appendPublisherIdToAppinstaller: Boolean? by obj.opt()
    /** File extension to MIME type, for the package's [Content_Types].xml. */
    val mimeTypes: Config by obj.req()
    val useUpdateEscapeHatch: Boolean by obj.req()
}
