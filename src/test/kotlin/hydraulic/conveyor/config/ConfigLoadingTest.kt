/*
 * Checks that a conveyor.conf written into a temporary directory loads into an AppConfig holding
 * the values the build tasks read, or is refused with a UserError. Each test joins the shared base
 * keys with extra lines. load writes that text to disk, parses the command-line options into a
 * fresh ConveyorApplication, and only then calls loadConfig, because the options must be set
 * before the config is read.
 */
package hydraulic.conveyor.config

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine

class ConfigLoadingTest {
    @TempDir
    lateinit var dir: Path

    /** Loads [conf] as conveyor.conf the way `conveyor make` does, with an empty configuration directory. */
    private fun load(conf: String): AppConfig {
        val file = Files.writeString(dir.resolve("conveyor.conf"), conf)
        val app = ConveyorApplication()
        // parseArgs only fills the application's option fields and runs no command, which is all
        // loadConfig needs here.
        CommandLine(app).parseArgs("--conf-dir", dir.resolve("conf").toString())
        return app.loadConfig(file)
    }

    /**
     * This is the smallest config that loads. Later HOCON assignments override earlier ones, so
     * text appended after it, such as a second app.machines, replaces these values.
     */
    private val base = """
        app.fsname = my-app
        app.display-name = "My App"
        app.version = 1.2.3
        app.site.base-url = "https://downloads.example.com/my-app"
        app.signing-key = none
        app.machines = [ linux.amd64 ]
    """

    @Test
    fun loadsWhatTheTasksRead() {
        val config = load(base + """
            app.vendor = "Acme Corp."
            app.revision = 4
            app.machines = [linux.amd64, windows.amd64, mac.aarch64, mac.amd64]
            app.jvm.options = [ "-Xmx1g" ]
            app.jvm.linux.amd64.options += "-Dlinux=1"
        """)
        // The four machines come back sorted by name, not in the order the config lists them.
        assertEquals(listOf("linux.amd64", "mac.aarch64", "mac.amd64", "windows.amd64"), config.machines.map { it.toString() })
        // The fsname is prefixed with the vendor, lowercased, with its period dropped and its
        // space turned into a hyphen; the directory form puts a slash between the two parts
        // instead.
        assertEquals("acme-corp-my-app", config.longFsname)
        assertEquals("acme-corp/my-app", config.longFsnameDir)
        // Built from the base URL's host with its labels reversed, followed by the fsname.
        assertEquals("com.example.downloads.my-app", config.rdnsName)
        assertEquals(URI("https://downloads.example.com/my-app/"), config.site.baseURL)
        // Only the key name is replaced, so the old base-url value ends up after a # comment and
        // only app.site.host is set; the URL becomes https with that host and a root path.
        assertEquals(URI("https://dl.example.com/"), load(base.replace("app.site.base-url", "app.site.host = dl.example.com\n#")).site.baseURL)
        val windows = config.windows!!
        // The version 1.2.3 with revision 4 appended as the fourth part.
        assertEquals("1.2.3.4", windows.manifests.msix.versionQuad)
        assertEquals("com.example.downloads.my-app", windows.manifests.msix.identityName)
        assertTrue(windows.signingKey.derived && windows.isSelfSigned && windows.signingRequested)
        assertTrue(config.mac!!.isSelfSigned)
        val linux = config.linux!!
        assertEquals("/usr/lib/acme-corp-my-app", linux.installPath)
        assertEquals(mapOf("/usr/bin/my-app" to "/usr/lib/acme-corp-my-app/bin/my-app"), linux.symlinks)
        // The linux.amd64 += adds to the general options rather than replacing them; other
        // machines get the general list alone.
        assertEquals(setOf("-Xmx1g", "-Dlinux=1"), config.jvm.getOptions(Machine.LINUX_AMD64))
        assertEquals(setOf("-Xmx1g"), config.jvm.getOptions(Machine.MACOS_AARCH64))
        assertEquals(null, config.electron.version)
    }

    @Test
    fun namesVersionAndMachinesComeFromTheFirstInput() {
        val config = load("""
            app.inputs = [ "build/My_App-2.0.1.zip" ]
            app.site.base-url = "localhost:8080"
            app.signing-key = none
        """)
        // With no fsname, version or display-name keys, all three come from the input's file name:
        // My_App-2.0.1.zip gives my-app, 2.0.1 and My App.
        assertEquals("my-app", config.fsname)
        assertEquals("2.0.1", config.version)
        assertEquals("My App", config.displayName)
        // ARM is left out without inputs of its own.
        assertEquals(listOf("linux.amd64", "mac.amd64", "windows.amd64"), config.machines.map { it.toString() })
        assertEquals(false, config.windows!!.manifests.msix.useUpdateEscapeHatch)
    }

    @Test
    fun rejectsConfigsItCannotPackage() {
        fun error(conf: String) = assertFailsWith<UserError> { load(conf) }.message!!
        assertContains(error(base.replace("app.version = 1.2.3", "")), "must specify the fsname and version keys")
        assertContains(error(base.replace("app.site.base-url", "#")), "You must specify either the app.site.base-url or app.site.host keys")
        // The empty list comes after the base, so it replaces linux.amd64 and leaves no machines.
        assertContains(error("$base\napp.machines = []"), "doesn't include any supported machine types")
        assertContains(error("$base\napp.machines = [ linux.amd64.muslc ]"), "doesn't include any supported machine types")
        assertContains(error("$base\napp.machines = [ beos.amd64 ]"), "Unknown machine: beos.amd64")
        assertContains(error(base.replace("app.signing-key = none", "")), "conveyor keys generate")
        assertContains(error("$base\napp.url-schemes = []"), "url-schemes")
    }
}
