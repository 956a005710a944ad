package hydraulic.conveyor.config.views

import hydraulic.utils.grabbag.UserInput
import java.util.Locale

// How AppConfigAssembler works out the default of one key from another.

/** The vendor's fsname before the app's: "acme" and "app" give "acme-app". */
fun String.vendorFsnameToLongFsname(fsname: String) = "$this-$fsname"

/** As a directory: "acme/app". */
fun String.vendorFsnameToLongFsnameDir(fsname: String) = "$this/$fsname"

/** Without a vendor, the fsname alone. */
fun String.fsnameToLongFsname() = this
/**
 * Without a vendor the directory is the fsname alone.
 */
fun String.fsnameToLongFsnameDir() = this

/** A GitHub repository's releases: https://github.com/o/r gives https://github.com/o/r/releases/latest/download. */
fun String.vcsUrlToBaseUrl(): String {
    val url = UserInput.url(this)
    val repo = url.path.trim('/').removeSuffix(".git").split('/')
    // Other hosts, or extra path segments such as /o/r/tree/main, throw IllegalArgumentException.
    require(url.host == "github.com" && repo.size == 2) { "Only GitHub repositories give a default for app.site.base-url; set it explicitly." }
    return "https://github.com/${repo[0]}/${repo[1]}/releases/latest/download"
}

/** GitHub release sites are published with github:owner/repo; other sites have no default. */
fun String.baseUrlToCopyTo(): String? {
    val url = UserInput.url(this)
    val path = url.path.trim('/').split('/')
    return if (url.host == "github.com" && path.size >= 2 && url.path.contains("/releases/")) "github:${path[0]}/${path[1]}" else null
}

/**
 * Only the host is kept; port and path are dropped.
 */
fun String.baseUrlToSiteHost(): String = UserInput.url(this).host

/** A site given by its host alone is served over HTTPS from its root. */
fun String.siteHostToBaseUrl() = "https://$this/"

/** The site's host reversed, then the fsname: https://downloads.example.com and "app" give com.example.downloads.app. */
fun String.baseUrlToRdnsName(fsname: String): String =
    (UserInput.url(this).host.lowercase(Locale.ROOT).removePrefix("www.").split('.').reversed() + fsname).joinToString(".")

/** The escape hatch is used when reinstalling is allowed and the site is a real HTTPS one. */
fun String.msixUseUpdateEscapeHatch(https: Boolean, localhost: Boolean) = toBoolean() && https && !localhost

/** The program the escape hatch runs, or "" for none. */
fun String.msixUpdateEscapeHatchExe(https: Boolean) = if (toBoolean() && https) "updatecheck.exe" else ""

/** When the escape hatch runs. */
fun String.msixUpdateEscapeHatchRunIf(https: Boolean) = if (toBoolean() && https) "update-failed" else "never"

/** Mac apps are signed with a self signed certificate for the display name until another is given. */
fun String.macCertificate() = "self signed by CN=$this"

/** The Microsoft Store publisher: the display name as a distinguished name. */
fun String.windowsStorePublisher() = "CN=$this"
