/*
 * Builds a Sparkle app cast, an RSS 2.0 feed that lists downloadable app versions with Ed25519
 * signatures. Callers register each release with addVersion, which measures and signs the archive
 * and every delta file at once and keeps the result in an in-memory list. render then turns that
 * list into XML without touching any files, so it can be called repeatedly. Items appear in the
 * order their versions were added, and each is built by renderVersion with an optional deltas
 * block from renderDeltas.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.StreamsAndIterators
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.xmlEscape
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.Signature
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.LinkedList
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.name

/**
 * Sparkle uses a Atom/RSS-like app cast format to allow applications to discover that newer versions are available.
 */
class AppCastRenderer(
    private val siteConfig: DownloadSiteInfo,
    val displayName: String,
    val fsname: String,
    val cpu: CPUArchitecture,
    val signingKey: EdDSASigningKey
) {
    /**
     * Caller-supplied delta: where it is published, the version it upgrades from, and the local
     * file that gets measured and signed.
     */
    data class Delta(val remote: URI, val fromVersion: String, val localPath: Path)

    /**
     * Fully prepared feed item; addVersion computes every field, so rendering needs no file
     * access.
     */
    private inner class Version(
        val zip: URI,
        val zipSizeInBytes: Long,
        val version: String,
        val description: String,
        val publishedAt: Instant,
        val signature: ByteArray,
        val deltas: List<DeltaInfo>
    )

    /**
     * Delta whose size and signature have already been computed from its local file by
     * toDeltaInfo.
     */
    private class DeltaInfo(
        val remote: URI,
        val fromVersion: String,
        val length: Long,
        val signature: ByteArray
    ) {
        fun render(): String {
            return """
                <enclosure url="${remote.toASCIIString()}"
                           sparkle:deltaFrom="$fromVersion"
                           length="$length"
                           type="application/octet-stream"
                           sparkle:edSignature="${Base64.getEncoder().encodeToString(signature)}"/>
            """.trimIndent()
        }
    }

    /**
     * Insertion order of addVersion calls becomes the order of items in the rendered feed.
     */
    private val versions = LinkedList<Version>()

    /**
     * Placeholders are filled positionally after trimIndent, so multi-line values such as the
     * deltas block keep their own indentation; the zip size is interpolated directly instead of
     * through a placeholder.
     */
    private fun renderVersion(version: Version): String {
        return """
        <item>
            <title>Version %s</title>
            <link>%s</link>
            <sparkle:version>%s</sparkle:version>
            <description>
                <![CDATA[ %s ]]>
            </description>
            <pubDate>%s</pubDate>
            <enclosure url="%s" 
                       length="${version.zipSizeInBytes}" 
                       type="application/octet-stream" 
                       sparkle:edSignature="%s"/>%s
        </item>
        """.trimIndent().format(
            version.version,
            siteConfig.baseURL,
            version.version, version.description,
            version.publishedAt.atOffset(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME),
            version.zip.toASCIIString(),
            Base64.getEncoder().encodeToString(version.signature),
            renderDeltas(version.deltas)
        )
    }

    private fun renderDeltas(deltas: List<DeltaInfo>): String {
        // With no deltas the enclosure line ends the item directly, with no empty deltas element.
        if (deltas.isEmpty())
            return ""
        // The leading newline puts the block below the enclosure's closing tag; each delta is
        // indented four spaces inside the deltas element, and the whole block another four to line
        // up with the item's children.
        return "\n" + ("""
            <sparkle:deltas>
            %s
            </sparkle:deltas>""".trimIndent()
            .format(deltas.joinToString("\n") { it.render() }.prependIndent("    ")))
            .prependIndent("    ")
    }

    private fun toDeltaInfo(delta: Delta, progress: ProgressReport.Tracker?): DeltaInfo {
        return DeltaInfo(
            delta.remote,
            delta.fromVersion,
            Files.size(delta.localPath),
            signFile(delta.localPath, progress)
        )
    }

    fun addVersion(
        version: String,
        localPath: Path,
        remote: URI,
        deltas: List<Delta>,
        progress: ProgressReport.Tracker?
    ) {
        // A missing file fails here with IllegalArgumentException, before any size or signing
        // work.
        require(localPath.exists())
        val length = Files.size(localPath)
        val description = "New release: version $version"
        // The publication date comes from the file's modification time, not the current clock.
        val publishedAt = Files.getLastModifiedTime(localPath).toInstant()

        val signature = signFile(localPath, progress)

        versions.add(Version(remote, length, version, description, publishedAt, signature, deltas.map { toDeltaInfo(it, progress) }))
    }

    private fun signFile(
        localPath: Path,
        progress: ProgressReport.Tracker?
    ): ByteArray {
        // Files of Int.MAX_VALUE bytes or fewer can be signed; anything larger is reported as a
        // user error.
        if (Files.size(localPath) > Int.MAX_VALUE)
            throw UserError("File ${localPath.name} is too large to be signed (${Files.size(localPath)} bytes).")
        val sig = Signature.getInstance("Ed25519")
        sig.initSign(signingKey.keyPair.private)
        // The file is streamed through the signature in 64 KiB chunks, so it is never held whole
        // in memory, and progress is reported against the file's byte length.
        val buf = ByteArray(65536)
        val progressReport = ProgressReport.create("Signing " + localPath.fileName, Files.size(localPath), 0, ProgressReport.Units.BYTES)
        StreamsAndIterators.withProgress(localPath.inputStream().buffered(), progress, progressReport).use { stream ->
            while (true) {
                val read = stream.read(buf)
                if (read == -1)
                    break
                sig.update(buf, 0, read)
            }
        }
        val signature = sig.sign()
        // Ed25519 signatures are 64 bytes; this check guards that size before the bytes are
        // Base64-encoded into the feed.
        check(signature.size == 64)
        return signature
    }

    fun render(): String {
        // After trimIndent the versions placeholder sits at column zero, so the joined items are
        // indented eight spaces to nest inside channel; only displayName is XML-escaped here.
        return """
        <rss xmlns:sparkle="http://www.andymatuschak.org/xml-namespaces/sparkle" xmlns:dc="http://purl.org/dc/elements/1.1/" version="2.0">
            <channel>
                <title>%s Changelog</title>
                <link>%s</link>
                <description>Most recent changes with links to updates.</description>
                <language>en</language>
        %s
            </channel>
        </rss>
        """.trimIndent()
            .format(displayName.xmlEscape(), siteConfig.appcastURL(cpu), versions.joinToString("\n") {
                    renderVersion(it)
            }.prependIndent("        "))
    }
}
