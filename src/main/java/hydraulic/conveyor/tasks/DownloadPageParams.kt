package hydraulic.conveyor.tasks

import java.net.URI

/**
 * What the download page shows. [downloads] maps a kind of download (such as "exe", "debianAmd64" or "macAarch64")
 * to its link; [iconFile] is the logo's file name in the site, shown at [iconSize] pixels.
 */
data class DownloadPageParams(
    val displayName: String,
    val version: String,
    val downloads: Map<String, Download>,
    val iconFile: String?,
    val iconSize: Int,
    val siteLanguages: List<String>,
    val baseURL: URI,
    val extraHeaderHTML: String,
    val htmlTitle: String,
    val showConveyorBadge: Boolean,
    val theme: String,
) {
    /**
     * The link stays a plain string, unlike baseURL, which is a URI.
     */
    data class Download(val url: String)
}
