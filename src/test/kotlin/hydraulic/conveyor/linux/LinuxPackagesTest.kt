/*
 * Builds Linux packages end to end by running the conveyor command on projects made in a temporary
 * directory, then inspects the results with dpkg-deb, tar and gpg. setUp runs once for the class.
 * It writes a Debian contents index, starts an HTTP server over it that the projects name as their
 * site and Debian mirror, and generates a root key in the home every make shares. Projects must be
 * made after setUp, since their config embeds the server's port. The tests need gcc, a cross
 * compiler for the other CPU, elfedit, gpg, and root ssh to localhost.
 */
package hydraulic.conveyor.linux

import com.sun.net.httpserver.HttpServer
import hydraulic.conveyor.conveyor
import java.awt.image.BufferedImage
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.div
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

/** An HTTP server on localhost serving the files under [root]. */
fun serve(root: Path): HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
    // Maps the request path under root; a missing file or a directory gets a 404.
    createContext("/") { exchange ->
        val file = root.resolve(exchange.requestURI.path.removePrefix("/"))
        val bytes = if (Files.isRegularFile(file)) Files.readAllBytes(file) else null
        // A length of -1 tells HttpServer there is no body, as for HEAD requests and 404s; a GET
        // of a file sends its exact size.
        exchange.sendResponseHeaders(if (bytes == null) 404 else 200, if (exchange.requestMethod == "HEAD") -1 else bytes?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (bytes != null && exchange.requestMethod != "HEAD") it.write(bytes) }
    }
    start()
}

/** Runs [cmd] in [dir] and returns what it printed; it must succeed. */
fun run(dir: Path, vararg cmd: String): String {
    // stderr is merged so a failure message shows all the output. The output is read to its end
    // before waitFor, so a full pipe can't stall the process.
    val p = ProcessBuilder(*cmd).directory(dir.toFile()).redirectErrorStream(true).start()
    val out = p.inputStream.readAllBytes().decodeToString()
    assertEquals(0, p.waitFor(), "${cmd.joinToString(" ")}: $out")
    return out
}

/** The Linux packages of a small native app (built with gcc, with an icon and a systemd service), made as a user makes them. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LinuxPackagesTest {
    private lateinit var dir: Path
    private lateinit var mirror: HttpServer
    private val host = System.getProperty("os.arch")  // aarch64 or amd64, as in app.machines

    /** The project [name] for linux.[cpu]: its conf holds [extra] too. */
    private fun project(name: String, cpu: String, extra: String = ""): Path {
        val project = (dir / name).createDirectories()
        (project / "app/bin").createDirectories()
        (project / "hello.c").writeText("#include <stdio.h>\n#include <math.h>\nint main(int c, char **v) { printf(\"hello %g\\n\", sqrt(c)); return 0; }\n")
        // Uses the native gcc for the host CPU, otherwise the cross compiler named by the other
        // CPU's triplet.
        val gcc = if (cpu == host) "gcc" else "${if (cpu == "amd64") "x86_64" else "aarch64"}-linux-gnu-gcc"
        // -lm links the maths library for sqrt, which is why the index maps libm.so.6 too.
        run(project, gcc, "-o", "app/bin/hello", "hello.c", "-lm")
        // A FreeBSD library, which needs FreeBSD's libc: it can't run on Linux, so the packages leave it out.
        run(project, gcc, "-shared", "-o", "libc.so.7", "-Wl,-soname,libc.so.7", "hello.c")
        // --no-as-needed keeps the libc.so.7 dependency even though the library uses nothing from
        // it; elfedit then marks its ABI as FreeBSD.
        run(project, gcc, "-shared", "-o", "app/bin/libnative-freebsd.so", "hello.c", "-Wl,--no-as-needed", "-L.", "-l:libc.so.7")
        run(project, "elfedit", "--output-osabi", "FreeBSD", "app/bin/libnative-freebsd.so")
        // A blank 64x64 icon, which the tarball test finds under the 64x64 hicolor directory.
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", (project / "icon.png").toFile())
        (project / "conveyor.conf").writeText("""
            app {
              fsname = hello, display-name = "Hello World", version = 1.2.3, vendor = "Acme Corp", icons = icon.png
              site.base-url = "http://localhost:${mirror.address.port}/hello"
              site.ignore-connection-issues-for-hosts += localhost
              machines = [ linux.$cpu ]
              linux.$cpu.inputs += app
              linux.services."hello.service" { Unit.Description = "Hello", Service.ExecStart = /usr/bin/hello }
              linux.debian.distribution.mirrors = [ "http://localhost:${mirror.address.port}/" ]
            }
        """.trimIndent() + "\n" + extra)
        return project
    }

    /**
     * Every make shares one home, so each project signs with the key setUp generated; a nonzero
     * exit fails the test with the run's output.
     */
    private fun make(project: Path, vararg args: String) =
        conveyor(project, *args, home = dir / ".home").also { assertEquals(0, it.code, it.toString()) }

    @BeforeAll
    fun setUp(@TempDir tmp: Path) {
        dir = tmp
        // A Debian contents index that puts the app's libraries in libc6.
        val dists = (dir / "mirror/dists/bookworm").createDirectories()
        // Debian names its architectures amd64 and arm64 but its library paths by triplet, hence
        // the pairs.
        for ((arch, triplet) in listOf("amd64" to "x86_64", "arm64" to "aarch64"))
            GZIPOutputStream(Files.newOutputStream(dists / "Contents-$arch.gz")).bufferedWriter().use { out ->
                for (lib in listOf("libc.so.6", "libm.so.6")) out.write("usr/lib/$triplet-linux-gnu/$lib   libs/libc6\n")
            }
        mirror = serve(dir / "mirror")
        make(dir, "keys", "generate", "--no-passphrase")
    }

    @AfterAll
    fun stop() = mirror.stop(0)

    /**
     * lazy makes the project on first use, after setUp has started the server, and tests that only
     * make different outputs share it.
     */
    private val amd64 by lazy { project("amd64", "amd64") }
    private fun deb(vararg args: String) = run(amd64, "dpkg-deb", *args, "output/hello_1.2.3_amd64.deb")

    /** The app directory of each machine goes into its own folder. */
    @Test
    fun `the native app's directories`() {
        // The arm project is compiled for aarch64, and only its app directory is reused, as the
        // aarch64 input of a project whose own app is amd64.
        val both = project("both", "amd64", "app.machines = [linux.amd64, linux.aarch64]\napp.linux.aarch64.inputs += \"${project("arm", "aarch64") / "app"}\"")
        make(both, "make", "linux-app")
        // Byte 18 is the low byte of the ELF header's e_machine field. 0xB7 needs the mask because
        // Kotlin bytes are signed; 0x3E is already positive.
        assertEquals(0x3E, Files.readAllBytes(both / "output/linux-app-linux.amd64/bin/hello")[18].toInt())  // ELF e_machine: x86-64
        assertEquals(0xB7, Files.readAllBytes(both / "output/linux-app-linux.aarch64/bin/hello")[18].toInt() and 0xFF)  // AArch64
    }

    @Test
    fun `tarball holds the app tree`() {
        make(amd64, "make", "linux-tarball")
        val files = run(amd64, "tar", "tzf", "output/hello-1.2.3-linux-amd64.tar.gz").lines()
        for (file in listOf("usr/lib/acme-corp-hello/bin/hello", "usr/lib/systemd/system/hello.service",
                "usr/share/icons/hicolor/64x64/apps/acme-corp-hello.png", "usr/share/applications/localhost.hello.desktop"))
            assertContains(files, "hello-1.2.3/$file")
        assertFalse(files.any { "freebsd" in it }, "the FreeBSD library is left out")
    }

    @Test
    fun `debian package with computed Depends`() {
        make(amd64, "make", "debian-package")
        val control = deb("-f").lines()
        // Both libc.so.6 and libm.so.6 are in libc6, so Depends lists one package.
        for (field in listOf("Package: hello", "Version: 1.2.3", "Architecture: amd64", "Maintainer: Acme Corp <contact@localhost>",
                "Description: Hello World", "Depends: libc6"))
            assertContains(control, field)
        val files = deb("-c")
        for (file in listOf("./usr/lib/acme-corp-hello/bin/hello", "./usr/bin/hello -> /usr/lib/acme-corp-hello/bin/hello",
                "./etc/apt/sources.list.d/acme-corp-hello.list", "./usr/lib/systemd/system/hello.service"))
            assertContains(files, file)
    }

    @Test
    fun `server package with the service`() {
        make(amd64, "make", "debian-server-package")
        val files = deb("-c")
        assertContains(files, "./usr/lib/systemd/system/hello.service")
        // The server package has no apt source and no icons.
        assertFalse("./etc/apt" in files || "icons" in files, files)
        assertContains(run(amd64, "dpkg-deb", "-I", "output/hello_1.2.3_amd64.deb", "postinst"), "SERVICE_NAMES=\"hello.service\"")
    }

    @Test
    fun `apt repository signed with the exported key`() {
        make(amd64, "make", "site")
        make(amd64, "keys", "export", "-o", "keys")
        val home = (dir / "gnupg").createDirectories().toString()
        val gpg = arrayOf("gpg", "--batch", "--homedir", home)
        try {
            run(amd64, *gpg, "--import", "keys/gpg.key")
            // InRelease is clearsigned, so gpg checks it on its own against the imported exported
            // key.
            assertContains(run(amd64, *gpg, "--verify", "output/debian/InRelease"), "Good signature from \"Hello World <contact@localhost>\"")
        } finally {
            run(amd64, "gpgconf", "--homedir", home, "--kill", "all")  // its agent's sockets would outlive the temp directory
        }
        assertContains(Files.readString(amd64 / "output/debian/Packages"), "Filename: debian/hello_1.2.3_amd64.deb")
        assertContains(Files.readString(amd64 / "output/debian/Release"), "Packages.xz")
    }

    /** The server package for this machine is installed over ssh to root@localhost, then removed again. */
    @Test
    fun `deployment over ssh`() {
        // Built for this machine's CPU, so it runs here once deployed.
        val project = project("host", host, "app.deploy.to = [ localhost ]")
        try {
            make(project, "make", "deployment")
            // With no arguments argc is 1, and sqrt(1) prints as 1 under %g.
            assertContains(run(dir, "/usr/bin/hello"), "hello 1")
        } finally {
            // Runs even on failure, so the package doesn't stay installed.
            run(dir, "apt-get", "purge", "-y", "hello")
        }
    }

    @Test
    fun `Linux in app machines with app linux nulled`() {
        val run = conveyor(project("nulled", "amd64", "app.linux = null"), "make", "debian-package", home = dir / ".home")
        // app.linux = null conflicts with linux.amd64 in app.machines, so the run fails.
        assertNotEquals(0, run.code)
        assertContains(run.toString(), "app.linux is nulled out, but app.machines includes Linux")
    }
}
