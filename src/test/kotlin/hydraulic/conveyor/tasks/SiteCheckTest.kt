package hydraulic.conveyor.tasks

import com.sun.net.httpserver.HttpServer
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine

/** The checks of the live site made before a release: its last metadata.properties and its Debian layout. */
class SiteCheckTest {
    @TempDir
    lateinit var dir: Path

    /** What the live site serves, by path; a missing path is a 404. */
    private val served = HashMap<String, Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body) = served[exchange.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // -1 sends no body for HEAD; GET gets the body with its exact length.
            exchange.sendResponseHeaders(status, if (exchange.requestMethod == "HEAD") -1 else bytes.size.toLong())
            exchange.responseBody.use { if (exchange.requestMethod != "HEAD") it.write(bytes) }
        }
        start()
    }

    /**
     * Each instance starts its own server, so each test stops it.
     */
    @AfterEach
    fun stop() = server.stop(0)

    private fun load(port: Int = server.address.port, extra: String = ""): AppConfig {
        val file = Files.writeString(dir.resolve("conveyor.conf"), """
            app.fsname = my-app
            app.display-name = "My App"
            app.version = 1.2.3
            app.site.base-url = "http://localhost:$port/my-app"
            app.signing-key = none
            app.machines = [ linux.amd64 ]
        """ + extra)
        val app = ConveyorApplication()
        // The parsed --conf-dir points at a directory inside the temp dir before the config is
        // loaded.
        CommandLine(app).parseArgs("--conf-dir", dir.resolve("conf").toString())
        return app.loadConfig(file)
    }

    /** Builds the site check as `make` does: the metadata download first, then the check that reads it. */
    private fun check(config: AppConfig): RemoteSiteCheckTask.Result {
        val metadata = DownloadMetadataTask(config)
        val task = RemoteSiteCheckTask(config, metadata, null)
        Shell.at(dir).use { shell ->
            metadata.build(shell)
            task.build(shell)
        }
        return task.result
    }

    @Test
    fun debianLayoutFollowsTheLiveSite() {
        // A site published with a nested repository keeps it (MakeSiteTest has the flat one and the first release).
        served["/my-app/metadata.properties"] = 200 to "app.version=1.2.2\n"
        // The site was published before and has no InRelease at its root, so it stays nested.
        assertEquals(false, check(load()).shouldUseFlatDebianLayout)
        // app.site.flat decides outright.
        assertEquals(true, check(load(extra = "app.site.flat = true")).shouldUseFlatDebianLayout)
    }

    @Test
    fun siteErrorsAreReportedOrToleratedAsConfigured() {
        // S3 answers 403 for a missing file when the bucket can't be listed: an error, or a first release when only warned.
        served["/my-app/metadata.properties"] = 403 to "denied"
        // By default a 403 on metadata.properties is an error that names the status.
        assertContains(assertFailsWith<UserError> { check(load()) }.message!!, "403 Permission Denied")
        // When this is only a warning, the 403 is treated as a first release, which is nested.
        assertEquals(false, check(load(extra = "app.site.consistency-checks = warn")).shouldUseFlatDebianLayout)

        // An unreachable host is tolerated when the config says to ignore it.
        val closed = server.address.port
        server.stop(0)
        assertEquals(false, check(load(closed, "app.site.ignore-connection-issues-for-hosts = [ localhost ]")).shouldUseFlatDebianLayout)
    }
}
