/*
 * Builds a JVM app and an Electron app for Linux on the host's own CPU by running conveyor as a
 * user would, then runs or inspects what it made. The PER_CLASS lifecycle lets setUp and stop be
 * instance methods. It also lets the temp directory, the server and the lazily built JVM project
 * be shared by every test, so the Java source is compiled once. The server hosts the mirror
 * directory, where the Electron test places a small fake Electron zip for conveyor to download.
 * make requires success, and fails requires a nonzero exit with a given message.
 */
package hydraulic.conveyor.tasks

import com.sun.net.httpserver.HttpServer
import hydraulic.conveyor.conveyor
import hydraulic.conveyor.linux.run
import hydraulic.conveyor.linux.serve
import java.nio.file.Files
import java.nio.file.Path
import java.util.spi.ToolProvider
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/** A JVM app and an Electron app for this machine, made as a user makes them. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MachineScopeTest {
    private lateinit var dir: Path
    private lateinit var server: HttpServer
    private val host = System.getProperty("os.arch")  // aarch64 or amd64, as in app.machines

    /** The project [name] whose conf holds [app] in the app block. */
    private fun project(name: String, app: String) = (dir / name).createDirectories().also {
        (it / "conveyor.conf").writeText("""
            app {
              fsname = hello, display-name = "Hello World", version = 1.2.3, vendor = "Acme Corp", signing-key = none
              site.base-url = "localhost/hello", machines = [ linux.$host ]
              $app
            }
        """.trimIndent())
    }

    /**
     * Every run uses dir/.home as its home, so one test's downloads and cache may be reused by the
     * next.
     */
    private fun make(project: Path, vararg args: String) =
        conveyor(project, *args, home = dir / ".home").also { assertEquals(0, it.code, it.toString()) }

    /**
     * Any nonzero exit code passes, and the message is matched against the run's string form
     * rather than a single stream.
     */
    private fun fails(project: Path, task: String, message: String) = conveyor(project, "make", task, home = dir / ".home").let {
        assertNotEquals(0, it.code)
        assertContains(it.toString(), message)
    }

    /**
     * The property is lazy, so compiling and jarring happen on first use, after setUp has set dir.
     * A test that needs only the jar touches jvm to make this happen.
     */
    private val jvm by lazy {
        val src = (dir / "src/hello").createDirectories()
        (src / "Main.java").writeText("package hello; public class Main { public static void main(String[] a) { System.out.println(\"Hello \" + a[0]); } }")
        for (args in listOf(listOf("javac", "-d", "$dir/classes", "$src/Main.java"), listOf("jar", "--create", "--file", "$dir/hello.jar", "-C", "$dir/classes", ".")))
            // ToolProvider runs javac and then jar inside this JVM. args[0] picks the tool, the
            // rest are its arguments, and 0 means success.
            assertEquals(0, ToolProvider.findFirst(args[0]).get().run(System.out, System.err, *args.drop(1).toTypedArray()))
        project("jvm", "$jvmInputs\njvm.gui.main-class = hello.Main")
    }
    /**
     * As a getter, this reads dir only when called, after setUp. The running JVM's java.home is
     * given as the JDK input.
     */
    private val jvmInputs get() = "inputs += \"$dir/hello.jar\"\njvm.inputs += \"${System.getProperty("java.home")}\""

    @BeforeAll
    fun setUp(@TempDir tmp: Path) {
        dir = tmp
        server = serve(dir / "mirror")
    }

    @AfterAll
    fun stop() = server.stop(0)

    @Test
    fun `processed jars`() {
        make(jvm, "make", "processed-jars")
        assert((jvm / "output/jars/hello.jar").exists())
        // Main uses only java.lang, so the module list worked out from the jar is java.base alone.
        assertEquals("java.base", (jvm / "output/required-jdk-modules.txt").readText().trim())
    }

    /** jlink strips the runtime's bin directory: the launcher starts it from lib/server/libjvm.so. */
    @Test
    fun `jlinked runtime`() {
        make(jvm, "make", "jvm")
        // The release file lists the linked modules: java.base plus the two hydraulic modules
        // linked with it.
        assertContains((jvm / "output/release").readText(), "MODULES=\"java.base hydraulic.control hydraulic.launcher\"")
        assert((jvm / "output/lib/server/libjvm.so").exists())
    }

    @Test
    fun `JVM app directory whose launcher starts the app`() {
        make(jvm, "make", "linux-app")
        // Main prints "Hello" followed by its first argument, so passing world shows that the
        // launcher forwards arguments.
        assertEquals("Hello world", run(jvm, "output/bin/hello", "world").trim())
    }

    @Test
    fun `Electron app with its asar`() {
        // Electron's zip names use x64 or arm64, where os.arch gives amd64 or aarch64.
        val cpu = if (host == "amd64") "x64" else "arm64"
        val zip = (dir / "mirror/v30.0.0").createDirectories() / "electron-v30.0.0-linux-$cpu.zip"
        // Each entry's bytes are its own name, so the copied electron binary can be recognised by
        // its content.
        ZipOutputStream(Files.newOutputStream(zip)).use { out ->
            for (name in listOf("electron", "resources/default_app.asar", "LICENSE")) {
                out.putNextEntry(ZipEntry(name))
                out.write(name.toByteArray())
            }
        }
        val project = project("electron", "inputs += app\nelectron.download-base-url = \"http://localhost:${server.address.port}/\"")
        (project / "app").createDirectories()
        (project / "app/package.json").writeText("""{ "name": "hello", "main": "main.js", "devDependencies": { "electron": "30.0.0" } }""")
        (project / "app/main.js").writeText("console.log('hi')")
        val conf = project / "conveyor.conf"
        // The Electron stdlib config and package.json are placed ahead of the app block, so the
        // app's own settings come after them.
        conf.writeText("include required(\"/stdlib/electron/electron.conf\")\ninclude \"app/package.json\"\n" + conf.readText())

        make(project, "make", "linux-app")
        assertEquals("electron", (project / "output/hello").readText())
        // The default app's asar is not shipped; the project's app directory is packed into
        // app.asar instead.
        assertFalse((project / "output/resources/default_app.asar").exists())
        val asar = run(project / "output", "npx", "--yes", "@electron/asar", "list", "resources/app.asar").lines()
        assertContains(asar, "/main.js")
        assertContains(asar, "/package.json")

        (project / "app/package.json").writeText("""{ "main": "main.js", "devDependencies": { "electron": "^30.0.0" } }""")
        fails(project, "electron", "semver version ranges aren't supported")
    }

    @Test
    fun `JVM app without a main class`() {
        // Touching jvm builds the jar that this project's inputs point at.
        jvm
        fails(project("nomain", jvmInputs), "linux-app", "The launcher hello has no main class: set app.jvm.gui.main-class, or main-class in app.jvm.cli.")
    }
}
