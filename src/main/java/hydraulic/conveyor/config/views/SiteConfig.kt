package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.factory.config.InputDefinition
import hydraulic.utils.grabbag.UserInput
import java.net.URI

/** The download site (app.site). */
class SiteConfig(obj: Config) : DownloadSiteInfo {
    /**
     * Read in the constructor rather than through a delegate.
     */
    val inputs: List<InputDefinition> = InputDefinition.fromConfig("inputs", obj)
    /**
     * Normalised so that paths resolved against the base stay under it rather than replacing its
     * last segment.
     */
    override val baseURL: URI by obj.reqAndConvert { url: String -> normaliseBaseURL(url) }
    override val copyTo: String? by obj.opt()
    override val github: DownloadSiteInfo.GitHub? by obj.opt()
    override val s3: DownloadSiteInfo.S3? by obj.opt()
    override val consistencyChecks: ConsistencyCheckMode by obj.req()
    val ignoreConnectionIssuesForHosts: List<String> by obj.req()
    val displayName: String by obj.req()
    /**
     * Read from the download-page sub-object, not from app.site itself.
     */
    val languages: List<String> by obj.getConfig("download-page").req()
    val webServer: WebServer by obj.req()
    val extraHeaderHTML: String by obj.req()
    val showConveyorBadge: Boolean by obj.req()
    val theme: String? by obj.opt()
    /** Config keys copied into metadata.properties. */
    val exportKeys: List<String> by obj.req()
    /** The site the app moves away from, whose users are sent to this one. */
    val moveFrom: DownloadSiteInfo? by obj.optAndConvert { c: Config -> MoveFrom(c) }

    /** What to do when checking the published site fails. */
    enum class ConsistencyCheckMode { ERROR, WARN }

    /** APACHE2 sites get one page per language, chosen by MultiViews. */
    enum class WebServer { APACHE2, OTHER }

    /**
     * This is inner so that it can reach the enclosing site's consistencyChecks.
     */
    private inner class MoveFrom(obj: Config) : DownloadSiteInfo {
        /**
         * The same normalisation as the current site, so both bases end in a slash.
         */
        override val baseURL: URI by obj.reqAndConvert { url: String -> normaliseBaseURL(url) }
        override val copyTo: String? by obj.opt()
        override val github: DownloadSiteInfo.GitHub? by obj.opt()
        override val s3: DownloadSiteInfo.S3? by obj.opt()
        /**
         * The old site follows the current site's mode rather than reading one from its own
         * config.
         */
        override val consistencyChecks get() = this@SiteConfig.consistencyChecks
    }
}

/**
 * Appends a slash unless one is there: "…/dl" and "…/dl/" both become "…/dl/".
 */
private fun normaliseBaseURL(url: String): URI = UserInput.url(url.removeSuffix("/") + "/")
