/*
 * Builds Mac apps end to end with `conveyor make` in a temporary project, then inspects what comes
 * out: plist keys, bundle files, the load commands of the Mach-O executables, sealed resources and
 * error messages. Each test lays out its inputs with the shared helpers macProject and machO, runs
 * the conveyor entry point, and opens the produced zip or .app directly. Zips are unpacked with
 * unzipApp so that file modes and links survive. The Electron test serves its downloads with
 * serve, and that server must stay up until the build returns.
 */
package hydraulic.conveyor.tasks.mac

import com.dd.plist.NSDictionary
import hydraulic.conveyor.conveyor
import hydraulic.conveyor.mac.MacBundle
import hydraulic.conveyor.mac.macho.MachO
import io.kaitai.struct.RandomAccessFileKaitaiStream
import java.nio.file.Path
import java.util.spi.ToolProvider
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Mac apps as `conveyor make` builds them: native, JVM and Electron. */
class MacAppsTest {
    /**
     * JUnit injects a fresh empty directory for each test, so projects, generated keys and outputs
     * are not shared between tests.
     */
    @TempDir
    lateinit var dir: Path

    @Test
    fun `native app bundle, and its unnotarized zip for each Mac`() {
        (dir / "extra.txt").writeText("extra")
        // Per-machine keys override app.mac ones. amd64 keeps the "11.0" minimum that macProject
        // sets and takes CFBundleVersion 1.0.7, while aarch64 takes 1.0.8 and the 12.0 minimum, as
        // the asserts below expect. The amd64 bundle extra is appended with += to the shared list
        // rather than replacing it.
        macProject(dir, """
            app.mac.inject-sparkle-loader = true
            app.mac.bundle-extras = [{ from = extra.txt, to = Resources }]
            app.mac.amd64.bundle-extras += { from = extra.txt, to = Resources/amd64 }
            app.mac.info-plist { CFBundleVersion = "1.0.7", LSMinimumSystemVersion = "12.0" }
            app.mac.aarch64.info-plist.CFBundleVersion = "1.0.8"
        """)
        // An unknown CPU type: parsing the Intel binary fails, so it is taken to use Cocoa and gets the library.
        (dir / "amd64/Hello").apply { writeBytes(readBytes().also { it[4] = 0x99.toByte() }) }
        // One zip is built per Mac, named by CPU and the version written out as 1.0.0; both are
        // unpacked so that the two sets of plist overrides can be compared.
        conveyor(dir, "make", "unnotarized-mac-zip", props = signing).ok()
        val app = unzipApp(dir / "output/mac-amd64-1.0.0.zip", dir / "amd64-app")
        // arm already points at Contents, while app is the .app root.
        val arm = unzipApp(dir / "output/mac-aarch64-1.0.0.zip", dir / "aarch64-app") / "Contents"

        val contents = app / "Contents"
        val info = plist(contents / "Info.plist")
        // CFBundleShortVersionString is the configured version 1.0; every value is compared as a
        // string through the plist objects' toString.
        assertEquals(listOf("com.acme.hello", "Hello", "1.0", "1.0.7", "11.0"),
            listOf("CFBundleIdentifier", "CFBundleExecutable", "CFBundleShortVersionString", "CFBundleVersion", "LSMinimumSystemVersion").map { info[it].toString() })
        assertEquals(listOf("1.0.8", "12.0"), listOf("CFBundleVersion", "LSMinimumSystemVersion").map { plist(arm / "Info.plist")[it].toString() })
        // An .icns file starts with the four ASCII bytes "icns", so only that magic is checked.
        assertEquals("icns", (contents / "Resources/icon.icns").readBytes().copyOf(4).decodeToString())
        assertEquals("extra", (arm / "Resources/extra.txt").readText())
        // Both executables are read back with the Kaitai Mach-O parser. The injected library must
        // be the last LOAD_DYLIB command, after whatever the binary already linked.
        for (exe in listOf(contents / "MacOS/Hello", arm / "MacOS/Hello")) {
            val dylibs = RandomAccessFileKaitaiStream(exe.toString()).use { stream ->
                MachO(stream).loadCommands().filter { it.type() == MachO.LoadCommandType.LOAD_DYLIB }.map { (it.body() as MachO.DylibCommand).name() }
            }
            assertEquals("@executable_path/../Frameworks/libconveyor.dylib", dylibs.last())
        }
        // The seal's files2 must name exactly these four paths. Resources/amd64/extra.txt is among
        // them only because this is the Intel bundle.
        val sealed = plist(contents / "_CodeSignature/CodeResources")["files2"] as NSDictionary
        assertEquals(setOf("Frameworks/libconveyor.dylib", "Resources/extra.txt", "Resources/amd64/extra.txt", "Resources/icon.icns"), sealed.keys)
    }

    @Test
    fun `JVM app for Intel Macs, on a JDK archive`() {
        (dir / "src").createDirectories()
        (dir / "src/Main.java").writeText("public class Main { public static void main(String[] args) {} }")
        // javac and jar run inside this JVM through ToolProvider: tool[0] names the tool and the
        // rest are its arguments. check stops the test on any non-zero status.
        for (tool in listOf(listOf("javac", "-d", "$dir/classes", "$dir/src/Main.java"), listOf("jar", "cf", "$dir/hello.jar", "-C", "$dir/classes", ".")))
            check(ToolProvider.findFirst(tool[0]).get().run(System.out, System.err, *tool.drop(1).toTypedArray()) == 0)
        val jdk = Path.of(System.getProperty("java.home"))
        // Only the running JDK's release file and jmods go into jdk.tar, and GNU tar's --transform
        // renames their top directory to jdk. For example, a JDK in /opt/java gives the entries
        // jdk/release and jdk/jmods.
        val tar = ProcessBuilder("tar", "cf", "$dir/jdk.tar", "-C", "$jdk/..", "--transform", "s|^${jdk.fileName}|jdk|",
            "${jdk.fileName}/release", "${jdk.fileName}/jmods").inheritIO().start()
        check(tar.waitFor() == 0)
        macProject(dir, """
            app.display-name = "Hello JVM", app.machines = [mac.amd64], app.inputs = [hello.jar]
            app.jvm { inputs += jdk.tar, gui.main-class = Main, modules = [java.base] }
        """)
        // mac-app leaves an unpacked bundle in output, named after the display name.
        conveyor(dir, "make", "mac-app", props = signing).ok()
        val contents = dir / "output/Hello JVM.app/Contents"
        assertTrue(MacBundle.isMachOFile(contents / "MacOS/Hello JVM"))
        assertTrue((contents / "Resources/hello.jar").exists())
        // The bundled runtime's release file must begin its MODULES list with java.base, the one
        // module requested.
        assertContains((contents / "runtime/Contents/Home/release").readText(), "MODULES=\"java.base ")
    }

    @Test
    fun `Electron app for Intel Macs, with Electron and its launcher from a local server`() {
        // The path repeats the download-base-url layout,
        // v<version>/electron-v<version>-darwin-x64.zip, so the build fetches this file.
        val electron = dir / "server/electron/v22.3.1/electron-v22.3.1-darwin-x64.zip"
        electron.parent.createDirectories()
        // A minimal Electron.app: plists with only an identifier and an executable name, one real
        // x86_64 Mach-O used for both the main and the GPU helper executables, and a one-byte
        // icon.
        ZipOutputStream(electron.outputStream()).use { zip ->
            fun add(name: String, bytes: ByteArray) = zip.run { putNextEntry(ZipEntry("Electron.app/Contents/$name")); write(bytes); closeEntry() }
            fun plist(id: String, exe: String) = "<plist version=\"1.0\"><dict><key>CFBundleIdentifier</key><string>$id</string><key>CFBundleExecutable</key><string>$exe</string></dict></plist>".toByteArray()
            add("Info.plist", plist("com.github.Electron", "Electron"))
            add("MacOS/Electron", machO(dir / "e", "x86_64").readBytes())
            add("Frameworks/Electron Helper (GPU).app/Contents/Info.plist", plist("com.github.Electron.helper", "Electron Helper (GPU)"))
            add("Frameworks/Electron Helper (GPU).app/Contents/MacOS/Electron Helper (GPU)", (dir / "e").readBytes())
            add("Resources/electron.icns", byteArrayOf(1))
        }
        // Launchers are served per version under launchers/v22.3.1, and versions.txt lists the
        // known versions one per line.
        val launcher = dir / "server/launchers/v22.3.1/electron-bootstrap-amd64"
        // Path.of here is relative to the working directory, so target/electron-launchers must
        // already hold the launcher.
        Path.of("target/electron-launchers/electron-bootstrap-amd64").copyTo(launcher.also { it.parent.createDirectories() })
        (dir / "server/launchers/versions.txt").writeText("21.0.0\n22.3.1\n")
        (dir / "app").createDirectories()
        (dir / "app/package.json").writeText("""{"name": "hello", "main": "main.js"}""")
        (dir / "app/main.js").writeText("")
        // serve binds a free port. That port goes into both download URLs, and the finally block
        // stops the server even when the build throws.
        val server = serve(dir / "server")
        try {
            macProject(dir, """
                internal.electron-stdlib-imported = true
                app { display-name = "Hello Electron", machines = [mac.amd64], inputs = [app]
                  electron { version = 22.3.1, asar = false, download-base-url = "http://localhost:${server.address.port}/electron/" } }
            """)
            // The launcher URL is passed as one more system property alongside the signing ones.
            conveyor(dir, "make", "mac-app", props = signing + ("conveyor.electron-launchers-url" to "http://localhost:${server.address.port}/launchers/")).ok()
        } finally {
            server.stop(0)
        }
        val contents = dir / "output/Hello Electron.app/Contents"
        // The main executable must be the launcher byte for byte, not Electron's own binary.
        // Comparing as lists gives a readable failure message.
        assertEquals(launcher.readBytes().toList(), (contents / "MacOS/Hello Electron").readBytes().toList())
        // Helpers are renamed after the display name without the parentheses, so "Electron Helper
        // (GPU)" becomes "Hello Electron GPU". Their identifier is rdns-name plus
        // ".ElectronHelperGPU".
        val helper = plist(contents / "Frameworks/Hello Electron GPU.app/Contents/Info.plist")
        assertEquals("com.acme.hello.ElectronHelperGPU", helper["CFBundleIdentifier"].toString())
        // With asar = false, main.js stays a plain file under Resources/app; Electron's own icon
        // must not be copied.
        assertTrue((contents / "Resources/app/main.js").exists() && !(contents / "Resources/electron.icns").exists())
    }

    @Test
    fun `mistakes the build refuses`() {
        // Only Apple Silicon is requested, so even the site task must be refused.
        macProject(dir, "app.machines = [mac.aarch64]")
        val armOnly = conveyor(dir, "make", "site", props = signing)
        assertNotEquals(0, armOnly.code)
        // Output from both streams is joined because the message may go to either.
        assertContains(armOnly.err + armOnly.out, "You requested a build for Apple Silicon but not Intel Macs")

        // Binaries for macOS 11 in an app that claims to run on 10.14.
        macProject(dir, "app.machines = [mac.amd64], app.mac.amd64.info-plist.LSMinimumSystemVersion = \"10.14\"")
        // The build must fail because 10.14 is below the 11.0 that machO builds into every binary
        // through its macos11 target.
        val tooOld = conveyor(dir, "make", "mac-app", props = signing)
        assertNotEquals(0, tooOld.code)
        assertContains(tooOld.err + tooOld.out, "key is 10.14 (possibly set automatically), but there are files that declare in their MachO headers that they " +
                "require at least 11.0.0:\n • Contents/MacOS/Hello (11.0.0)")
    }
}
