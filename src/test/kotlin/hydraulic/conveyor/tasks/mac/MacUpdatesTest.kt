/*
 * Releases version 1.0 of the native app as a site, moves it under a directory served over HTTP,
 * then builds 1.1 against that live site and checks the Sparkle output as a client would. The
 * appcast's Ed25519 signatures are checked with the SUPublicEDKey from the new Info.plist.
 * applyDelta replays the delta on an unpacked 1.0 bundle, whose hash tree must then equal that of
 * 1.1. A last build moves the site and checks the appcast left behind at the old location.
 */
package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.conveyor
import hydraulic.conveyor.mac.SparkleDeltaGenerator
import io.sigpipe.jbsdiff.Patch
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.HexFormat
import java.util.Properties
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.div
import kotlin.io.path.inputStream
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeBytes
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Sparkle appcasts and deltas, against an earlier release on a live site. */
@OptIn(ExperimentalPathApi::class)
class MacUpdatesTest {
    @TempDir
    lateinit var dir: Path

    /** Applies the Sparkle delta [delta] to [app] in place, as Sparkle does. */
    private fun applyDelta(delta: ByteArray, app: Path) {
        // The first 6 bytes, which start with the magic "spk!", are skipped, and everything after
        // them is read as one XZ stream.
        assertEquals("spk!", delta.copyOf(4).decodeToString())
        val input = DataInputStream(XZCompressorInputStream(delta.inputStream(6, delta.size - 6)))
        fun bytes(n: Int) = ByteArray(n).also { input.readFully(it) }
        // number(2) reads an unsigned 16-bit value: the 0xffff mask keeps a mode such as 0xA1ED
        // positive. Any other n reads 8 bytes as a long.
        fun number(n: Int) = ByteBuffer.wrap(bytes(n)).order(ByteOrder.LITTLE_ENDIAN).let { if (n == 2) it.short.toLong() and 0xffff else it.long }
        bytes(4 + 20 + 20) // version, tree hashes
        val paths = bytes(number(8).toInt()).decodeToString().split('\u0000').dropLast(1)
        val commands = paths.map { path ->
            val code = input.readByte().toInt()
            val mode = if (code and 6 != 0) number(2).toInt() else null
            // The blob size depends on the kind of entry: 8 bytes for a regular file written
            // whole, 2 for a symlink target, 8 for a patch, none otherwise. For example, code 2
            // with mode 0100644 reads an 8-byte size, while code 2 with a directory mode reads
            // none.
            val size = if (code and 2 != 0 && mode!! and 0xf000 == 0x8000) number(8) else if (code and 2 != 0 && mode!! and 0xf000 == 0xa000) number(2) else if (code and 8 != 0) number(8) else 0
            listOf(path, code, mode, size)
        }
        // A zero byte ends the command list, and the blobs follow in the same order as the
        // commands.
        assertEquals(0, input.readByte().toInt())
        for ((path, code, mode, size) in commands) {
            val file = app.resolve((path as String).removePrefix("/"))
            val blob = bytes((size as Long).toInt())
            // Deleting first lets a path change kind, for example from a file to a directory.
            if ((code as Int) and 1 != 0) file.deleteRecursively()
            when {
                code and 2 != 0 && (mode as Int) and 0xf000 == 0x4000 -> file.createDirectories()
                // The blob is the link target. Any old entry is removed first, because
                // createSymbolicLink fails when the path exists.
                code and 2 != 0 && (mode as Int) and 0xf000 == 0xa000 -> Files.createSymbolicLink(file.also { Files.deleteIfExists(it) }, Path.of(blob.decodeToString()))
                code and 2 != 0 -> file.writeBytes(blob)
                // The patch is applied by jbsdiff to the file's current contents, read whole.
                code and 8 != 0 -> file.writeBytes(java.io.ByteArrayOutputStream().also { Patch.patch(file.readBytes(), blob, it) }.toByteArray())
            }
            // Symlinks get no permissions. The low nine mode bits map onto PosixFilePermission in
            // declaration order, bit 8 to OWNER_READ down to bit 0 to OTHERS_EXECUTE, so 0755
            // gives rwxr-xr-x.
            if (code and 6 != 0 && (mode as Int) and 0xf000 != 0xa000)
                file.setPosixFilePermissions(java.nio.file.attribute.PosixFilePermission.entries.filterIndexed { i, _ -> mode and (1 shl (8 - i)) != 0 }.toSet())
        }
    }

    /**
     * Checks a Base64 Ed25519 signature over data. The raw key from Info.plist gets the fixed hex
     * prefix so that X509EncodedKeySpec accepts it.
     */
    private fun verify(publicKey: ByteArray, data: ByteArray, signature: String) = Signature.getInstance("Ed25519").run {
        initVerify(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(HexFormat.of().parseHex("302a300506032b6570032100") + publicKey)))
        update(data)
        verify(Base64.getDecoder().decode(signature))
    }

    @Test
    fun `site with a delta from the live site's release, and the old site's appcast`() {
        // The server starts at once on a free port, and that port goes into the base-url both
        // builds share.
        val server = serve(dir / "live")
        val base = "http://localhost:${server.address.port}"
        try {
            val conf = "app { site.base-url = \"$base/hello\", updates = background }"
            macProject(dir, conf)
            conveyor(dir, "make", "site", props = signing).ok()
            // Moving output to live/hello puts the 1.0 release at base-url, where the 1.1 build
            // finds the earlier release.
            Files.move(dir / "output", (dir / "live").createDirectories() / "hello")
            // Same config at version 1.1 with a main that returns 1, so the executable differs and
            // the delta has content to carry.
            macProject(dir, conf, version = "1.1", code = "int main(void) { return 1; }")
            conveyor(dir, "make", "site", props = signing).ok()

            val site = dir / "output"
            val appcast = (site / "appcast-amd64.rss").readText()
            // Takes the first enclosure whose url is followed by length, type and
            // sparkle:edSignature, and captures the URL and the signature.
            val (zipURL, zipSignature) = Regex("url=\"([^\"]+)\"\\s+length=\"\\d+\"\\s+type=\"[^\"]+\"\\s+sparkle:edSignature=\"([^\"]+)\"").find(appcast)!!.destructured
            assertEquals("$base/hello/mac-amd64-1.1.0.zip", zipURL)
            assertContains(appcast, "<sparkle:version>1.1.0</sparkle:version>")
            val newApp = unzipApp(site / "mac-amd64-1.1.0.zip", dir / "new")
            val publicKey = Base64.getDecoder().decode(plist(newApp / "Contents/Info.plist")["SUPublicEDKey"].toString())
            assertTrue(verify(publicKey, (site / "mac-amd64-1.1.0.zip").readBytes(), zipSignature))

            // The delta enclosure is the one with sparkle:deltaFrom="1.0.0". The lazy match stops
            // at the first edSignature after it.
            val (deltaURL, deltaSignature) = Regex("url=\"([^\"]+)\"\\s+sparkle:deltaFrom=\"1.0.0\"[\\s\\S]*?sparkle:edSignature=\"([^\"]+)\"").find(appcast)!!.destructured
            val delta = (site / deltaURL.removePrefix("$base/hello/")).readBytes()
            assertTrue(verify(publicKey, delta, deltaSignature))
            val oldApp = unzipApp(dir / "live/hello/mac-amd64-1.0.0.zip", dir / "old")
            applyDelta(delta, oldApp)
            // Equal hash trees show that the patched 1.0 bundle matches the freshly unzipped 1.1
            // one.
            assertContentEquals(SparkleDeltaGenerator.hashTree(newApp), SparkleDeltaGenerator.hashTree(oldApp))

            val metadata = Properties().apply { (site / "metadata.properties").inputStream().use { load(it) } }
            // Entries are comma-separated, with extra text after a colon; only the version before
            // each colon is compared.
            assertEquals(listOf("1.0.0", "1.1.0"), metadata.getProperty("mac-amd64.known-versions").split(",").map { it.substringBefore(":") })

            // The app moves to a new site: the old site's appcast offers it from there, under a name that XML escapes.
            macProject(dir, "app { display-name = \"Hello & Co\", site { base-url = \"$base/new\", move-from.base-url = \"$base/hello\" }, updates = background }", version = "1.1",
                code = "int main(void) { return 1; }")
            // old-site writes the appcast for the old location into output, at the same path as
            // the 1.1 site's appcast.
            conveyor(dir, "make", "old-site", props = signing).ok()
            val oldSiteAppcast = (site / "appcast-amd64.rss").readText()
            // The & in the display name must come out escaped as &amp;.
            assertContains(oldSiteAppcast, "<title>Hello &amp; Co Changelog</title>")
            assertContains(oldSiteAppcast, "<link>$base/hello/appcast-amd64.rss</link>")
            assertContains(oldSiteAppcast, "<enclosure url=\"$base/new/mac-amd64-1.1.0.zip\"")
        } finally {
            server.stop(0)
        }
    }
}
