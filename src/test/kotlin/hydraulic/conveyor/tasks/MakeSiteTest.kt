package hydraulic.conveyor.tasks

import com.sun.net.httpserver.HttpServer
import hydraulic.conveyor.conveyor
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standins.GitHubServer

/**
 * `conveyor make site`, `old-site` and `copied-site` for a small linux.amd64 app, run as the user runs them. One HTTP
 * server plays the Debian mirror and the live sites (its files are under [served]); the runs share a cache.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MakeSiteTest {
    private val tmp = Files.createTempDirectory("site")
    private val served = tmp.resolve("served")
    private val home = tmp.resolve("home")

    /**
     * The server starts during construction so that url, and the mirror address in every conf,
     * know its port.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val file = served.resolve(exchange.requestURI.path.removePrefix("/"))
            val bytes = if (Files.isRegularFile(file)) file.readBytes() else null
            exchange.responseHeaders.add("Accept-Ranges", "bytes")
            // -1 tells HttpServer there is no body, which suits a 404 or a HEAD; a length of 0
            // would mean a chunked body instead.
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, if (bytes == null || exchange.requestMethod == "HEAD") -1 else bytes.size.toLong())
            exchange.responseBody.use { if (bytes != null && exchange.requestMethod != "HEAD") it.write(bytes) }
        }
        start()
    }
    private val url = "http://localhost:${server.address.port}"

    @BeforeAll
    fun project() {
        // The Contents index lists the libc files, so the package's library dependencies resolve
        // to libc6.
        val contents = served.resolve("dists/bookworm").createDirectories().resolve("Contents-amd64.gz")
        GZIPOutputStream(Files.newOutputStream(contents)).use {
            it.write("usr/lib/x86_64-linux-gnu/libc.so.6   libs/libc6\nusr/lib/x86_64-linux-gnu/libm.so.6   libs/libc6\n".toByteArray())
        }
        // One key pair is generated into the shared home, and every later run signs with it.
        assertEquals(0, conveyor(tmp, "keys", "generate", "--no-passphrase", home = home).code)
    }

    @AfterAll
    fun stop() {
        server.stop(0)
        tmp.toFile().deleteRecursively()
    }

    /** Runs `conveyor make [task]` in the project [name], whose conveyor.conf is the base one with [extra]. */
    private fun make(name: String, task: String, extra: String = "", version: String = "1.2.3", baseURL: String = "$url/$name",
                     props: Map<String, String> = emptyMap()) = tmp.resolve(name).let { dir ->
        dir.resolve("app").createDirectories().resolve("hello").let { if (!it.exists()) it.writeText("#!/bin/sh\necho hello\n") }
        // The conf is rewritten on every run, and extra goes last so its keys override the base
        // ones.
        dir.resolve("conveyor.conf").writeText("""
            app { fsname = hello, display-name = "Hello World", version = $version, vendor = "Acme Corp", machines = [linux.amd64] }
            app.linux.amd64.inputs += app
            app.linux.debian.distribution.mirrors = [ "$url/" ]
            app.site.base-url = "$baseURL"
        """.trimIndent() + "\n" + extra)
        conveyor(dir, "make", task, home = home, props = props)
    }

    /** What the latest run logged. */
    private fun lastLog() = home.resolve("logs").listDirectoryEntries().maxBy { it.fileName.toString() }.readText()

    @Test
    fun makeSiteWritesReusesAndRebuilds() {
        val out = tmp.resolve("site/output")
        // Nothing is served under /site, so this run is treated as a first release.
        assertEquals(0, make("site", "site").code)
        for (file in listOf("download.html", "metadata.properties", "icon.png", "hello-1.2.3-linux-amd64.tar.gz", "debian/hello_1.2.3_amd64.deb", "debian/InRelease"))
            assertTrue(out.resolve(file).exists(), file)
        assertContains(out.resolve("download.html").readText(), "hello_1.2.3_amd64.deb")
        assertContains(out.resolve("metadata.properties").readText(), "app.version=1.2.3")
        // A second run takes every result from the cache; a new version rebuilds the packages.
        assertEquals(0, make("site", "site").code)
        // No line may say "Building"; the run before this one filled the cache.
        assertEquals(emptyList(), lastLog().lines().filter { "Building" in it })
        // Extra header HTML may hold a percent sign.
        val header = "<style>main { width: 50% }</style>"
        assertEquals(0, make("site", "site", "app.site.extra-header-html = \"$header\"", version = "1.2.4").code)
        assertContains(lastLog(), "Building Debian package")
        assertContains(out.resolve("download.html").readText(), header)
        assertTrue(out.resolve("debian/hello_1.2.4_amd64.deb").exists())
    }

    @Test
    fun metadataCheckOfTheLiveSite() {
        // A site published before with a flat Debian repository keeps that layout.
        served.resolve("live").createDirectories().resolve("metadata.properties").writeText("app.version=1.2.2\n")
        // An InRelease file at the site root marks the published repository as flat.
        served.resolve("live/InRelease").writeText("signed")
        val flat = make("live", "site")
        assertEquals(0, flat.code, flat.toString())
        assertTrue(tmp.resolve("live/output/InRelease").exists())
        // None served: the first release, nested.
        val first = make("first", "site")
        assertEquals(0, first.code)
        // A first release with nothing served must not print any warning.
        assertEquals("", first.err.trim())
        assertTrue(tmp.resolve("first/output/debian/InRelease").exists())
        // An unreachable host is an error that says how to go ahead.
        val port = ServerSocket(0).use { it.localPort }
        val unreachable = make("down", "site", baseURL = "http://localhost:$port/down")
        assertNotEquals(0, unreachable.code)
        assertContains(unreachable.err, "Could not connect to localhost:$port")
        assertContains(unreachable.err, "app.site.ignore-connection-issues-for-hosts += localhost")
    }

    @Test
    fun oldSiteAndUnknownTasks() {
        // The site moved from was published flat, so its apt repository stays flat.
        served.resolve("old").createDirectories().resolve("metadata.properties").writeText("app.version=1.2.2\n")
        served.resolve("old/InRelease").writeText("signed")
        // The site being moved from has InRelease at its root, so the old-site output stays flat.
        val run = make("moving", "old-site", "app.site.move-from.base-url = \"$url/old\"")
        assertEquals(0, run.code, run.toString())
        assertContains(run.out, "Made Old site")
        assertTrue(tmp.resolve("moving/output/InRelease").exists())
        assertContains(tmp.resolve("moving/output/Packages").readText(), "hello_1.2.3_amd64.deb")

        val unknown = make("moving", "no-such-task")
        assertEquals(1, unknown.code)
        assertContains(unknown.err, "There is no task called no-such-task. The tasks are:")
        assertContains(unknown.err, " • copied-site\n")
    }

    @Test
    fun copiedSiteToADirectoryAndOverSsh() {
        // The live site is served from where it is copied to; the server supports range requests.
        assertEquals(0, make("local", "copied-site", "app.site.copy-to = \"${served.resolve("local")}\"").code)
        assertContains(served.resolve("local/metadata.properties").readText(), "app.version=1.2.3")
        assertTrue(served.resolve("local/debian/hello_1.2.3_amd64.deb").exists())
        val ssh = make("ssh", "copied-site", "app.site.copy-to = \"ssh://localhost${served.resolve("ssh")}\"")
        assertEquals(0, ssh.code, ssh.toString())
        assertTrue(served.resolve("ssh/debian/InRelease").exists() && served.resolve("ssh/download.html").exists())
    }

    @Test
    fun copiedSiteToGitHub() = GitHubServer().use { github ->
        val repo = github.addRepository("owner", "repo")
        val conf = "app.site { copy-to = \"github:owner/repo\", github { oauth-token = secret, pages-branch = gh-pages } }"
        val props = mapOf("conveyor.github-api-url" to github.url.toString())
        val run = make("github", "copied-site", conf, props = props)
        assertEquals(0, run.code, run.toString())
        val release = repo.releases.single()
        assertEquals("1.2.3", release.tag)
        // The download link is the Pages URL built from the owner and repository names.
        assertEquals("Hello World v1.2.3\n[Download](https://owner.github.io/repo/download.html)", release.body)
        // The site is flat, as a release holds no folders: every package and index is an asset.
        assertEquals(setOf("metadata.properties", "hello-1.2.3-linux-amd64.tar.gz", "launch.mac", "hello_1.2.3_amd64.deb",
            "InRelease", "Packages", "Packages.xz", "Release"), release.assets.keys)
        assertContains(release.assets.getValue("metadata.properties").decodeToString(), "app.version=1.2.3")
        val pages = repo.files("gh-pages")
        // Only the page and its icon go on the Pages branch; the packages are release assets.
        assertEquals(setOf("download.html", "icon.png"), pages.keys)
        assertContains(pages.getValue("download.html").decodeToString(), "Hello World")
        // The same version again.
        val again = make("github", "copied-site", conf, props = props)
        assertNotEquals(0, again.code)
        // A second release for the same version is refused, and no release is added.
        assertContains(again.err, "There is already a GitHub Release of owner/repo for version 1.2.3.")
        assertEquals(1, repo.releases.size)
        // The next version goes on top of the pages branch.
        val pagesHead = repo.refs.getValue("refs/heads/gh-pages")
        assertEquals(0, make("github", "copied-site", conf, version = "1.2.4", props = props).code)
        // The new Pages commit has exactly one parent, the head before it, so history is extended
        // rather than replaced.
        assertEquals(listOf(pagesHead), repo.commits.getValue(repo.refs.getValue("refs/heads/gh-pages")).parents)
        assertContains(repo.files("gh-pages").getValue("download.html").decodeToString(), "1.2.4")
    }

    @Test
    fun copiedSiteToS3() {
        val data = tmp.resolve("s3").createDirectories()
        // Port 0 lets s3rver choose a port, and the bucket is created at start-up.
        val s3rver = ProcessBuilder(Path.of("target/s3rver/node_modules/.bin/s3rver").toAbsolutePath().toString(),
            "-d", data.toString(), "-p", "0", "--configure-bucket", "bucket").redirectErrorStream(true).start()
        try {
            // The port is the text after the last colon of s3rver's "listening" line.
            val port = s3rver.inputReader().lineSequence().first { "listening" in it }.substringAfterLast(":")
            // An IP address in the endpoint makes the AWS SDK address the bucket by path, not by host name.
            val run = make("s3", "copied-site", """
                app.site.copy-to = "s3:bucket/site"
                app.site.s3 { region = us-east-1, access-key-id = S3RVER, secret-access-key = S3RVER, endpoint = "http://127.0.0.1:$port" }
            """, baseURL = "http://127.0.0.1:$port/bucket/site")
            assertEquals(0, run.code, run.toString())
            // s3rver stores the body as sent, in the aws-chunked framing of a signed upload over plain HTTP.
            assertContains(data.resolve("bucket/site/metadata.properties._S3rver_object").readText(), "app.version=1.2.3")
            assertTrue(data.resolve("bucket/site/debian/hello_1.2.3_amd64.deb._S3rver_object").exists())
        } finally {
            s3rver.destroy()
            // waitFor makes sure s3rver has exited before stop deletes the data directory.
            s3rver.waitFor()
        }
    }

    @Test
    fun copiedSiteRefusals() {
        // Without app.site.copy-to there is nowhere to copy to.
        assertContains(make("refused", "copied-site").err, "Please provide a destination to copy to in app.site.copy-to")
        // The current site and the site moved from can't share one destination.
        val same = make("refused", "copied-site", """
            app.site.copy-to = "${tmp.resolve("x")}"
            app.site.move-from { base-url = "$url/old", copy-to = "${tmp.resolve("x")}" }
        """)
        assertNotEquals(0, same.code)
        assertContains(same.err, "The values of `app.site.copy-to` and `app.site.move-from.copy-to` must not be the same.")
    }
}
