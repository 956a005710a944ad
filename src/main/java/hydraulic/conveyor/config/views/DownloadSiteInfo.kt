package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.config.opt
import hydraulic.config.optOr
import hydraulic.config.req
import java.net.URI

/** Where a download site is served from and how it is published. */
interface DownloadSiteInfo {
    /** Always ends with a slash, so relative names resolve inside it. */
    val baseURL: URI
    /** Where to publish: a directory, ssh://user@host/path, github:owner/repo or s3:bucket/path. */
    val copyTo: String?
    val github: GitHub?
    val s3: S3?
    val consistencyChecks: SiteConfig.ConsistencyCheckMode

    /** The Sparkle appcast for Macs with [cpu]. */
    fun appcastURL(cpu: CPUArchitecture): URI = baseURL.resolve("appcast-${cpu.identifier}.rss")

    /**
     * The token is required; pagesBranch defaults to empty.
     */
    class GitHub(obj: Config) {
        val oauthToken: String by obj.req()
        /** The branch that also gets the download page; empty for none. */
        val pagesBranch: String by obj.optOr("")
    }

    /**
     * Region and both access keys are required; only endpoint may be left out, which gives null.
     */
    class S3(obj: Config) {
        val region: String by obj.req()
        val accessKeyId: String by obj.req()
        val secretAccessKey: String by obj.req()
        val endpoint: URI? by obj.opt()
    }
}
