/*
 * Runs conveyor make in a temporary project to render icon sets for each OS and the site logo,
 * then checks the image sizes and pixels. conf writes the base conveyor.conf plus the caller's
 * lines, png draws a solid red square, and make clears the output, runs the tasks and requires
 * exit code 0. pixels reads every ARGB value of an image so that two images can be compared
 * exactly. For the site test a local HTTP server stands in for the Debian mirror where the
 * package's dependencies are looked up. The error cases check the messages for a missing file and
 * for a glob that matches two SVGs.
 */
package hydraulic.conveyor.tasks

import com.sun.net.httpserver.HttpServer
import hydraulic.conveyor.conveyor
import hydraulic.conveyor.tools.icon.BaseFlags
import hydraulic.conveyor.tools.icon.IconGen
import hydraulic.conveyor.tools.icon.IconGenApplication
import hydraulic.conveyor.tools.icon.sizes
import hydraulic.cryptography.RootEntropy
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** `conveyor make rendered-icons/<os>` and the site's logo, from image files, an SVG, or generated. */
class IconTasksTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Each call rewrites the whole file, so only the latest extra lines apply. Because they come
     * after the base block, they can set or replace its keys, as the site test does with
     * signing-key and machines.
     */
    private fun conf(extra: String) = dir.resolve("conveyor.conf").writeText("""
        app { fsname = my-app, display-name = "My App", version = 1.0, vendor = Acme, site.base-url = "localhost:8000/my-app"
              signing-key = none, machines = [linux.amd64, windows.amd64, mac.amd64] }
    """ + extra)

    private fun png(path: Path, size: Int) {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { color = Color.RED; fillRect(0, 0, size, size); dispose() }
        ImageIO.write(image, "png", path.toFile())
    }

    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    private fun make(vararg tasks: String): Path {
        // Clearing the output first means each check sees only files from this run, not from an
        // earlier make in the same test.
        dir.resolve("output").deleteRecursively()
        val run = conveyor(dir, "make", *tasks)
        // On failure the assertion message is the whole run, so its output shows the cause.
        assertEquals(0, run.code, run.toString())
        // Several targets' directories each go into a folder of their own, and each is named once.
        if (tasks.size > 1) assertContains(run.out, "Made Rendered icons for Windows: ${dir.resolve("output/rendered-icons/windows")}\n")
        return dir.resolve("output")
    }

    /**
     * With offset 0 and a scan width equal to the image width, getRGB returns a row-major array of
     * width×height ints. For a 256-pixel icon that is 65,536 values.
     */
    private fun pixels(path: Path) = ImageIO.read(path.toFile()).let { it.getRGB(0, 0, it.width, it.height, null, 0, it.width) }

    @Test
    fun rendersImagesAndSVGs() {
        png(dir.resolve("icon.png"), 300)
        dir.resolve("art").createDirectories().resolve("logo.svg").writeText(
            """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 10 10"><rect width="10" height="10" fill="#00ff00"/></svg>""")
        // Linux and Windows take the PNG, while the mac key overrides it with the SVG matched by
        // the glob.
        conf("app.icons = icon.png\napp.mac.icons = \"art/*.svg\"")
        val out = make("rendered-icons/linux", "rendered-icons/windows", "rendered-icons/mac")
        for (os in listOf("linux", "windows"))
            // From a 300-pixel PNG, the Linux and Windows sets are expected to stop at 256. The
            // mac set holds every size in IconGen.SIZES and keeps the SVG as icon.svg.
            assertEquals(listOf(16, 32, 48, 64, 128, 256), sizes(out.resolve("rendered-icons/$os")))
        val mac = out.resolve("rendered-icons/mac")
        assertEquals(IconGen.SIZES, sizes(mac))
        assertTrue(mac.resolve("icon.svg").exists())
    }

    @Test
    fun generatesIconsWhenNoneIsConfigured() {
        conf("app.linux.icons { label = Hello, gradient = \"#ff0000\" }")
        // Reference icons are generated straight from IconGenApplication into a separate folder
        // and then compared pixel by pixel with what make produced.
        val expected = dir.resolve("expected").createDirectories()
        // Windows: the app's initials on a square.
        IconGenApplication().trackProgressWith { }.generate("MA", expected, IconStyle.SQUARE.option, BaseFlags())
        val windows = make("rendered-icons/windows")
        assertEquals(IconGen.SIZES, sizes(windows))
        // contentEquals compares the arrays element by element, whereas == on two arrays would
        // compare their identity.
        assertTrue(pixels(expected.resolve("icon-256.png")).contentEquals(pixels(windows.resolve("icon-256.png"))))
        // Linux: the label's first two letters on a rounded square with the gradient given.
        IconGenApplication().trackProgressWith { }.generate("He", expected, IconStyle.ROUNDED.option, BaseFlags().apply { gradient = "#ff0000" })
        val linux = make("rendered-icons/linux")
        assertTrue(pixels(expected.resolve("icon-256.png")).contentEquals(pixels(linux.resolve("icon-256.png"))))
        // Another option builds the icons again instead of reusing the cached ones.
        conf("app.linux.icons { label = Hello, gradient = \"#0000ff\" }")
        assertFalse(pixels(expected.resolve("icon-256.png")).contentEquals(pixels(make("rendered-icons/linux").resolve("icon-256.png"))))
    }

    @Test
    fun siteLogo() {
        // The Debian mirror the .deb's dependencies are looked up in.
        val contents = ByteArrayOutputStream().also { GZIPOutputStream(it).use { it.write("usr/bin/env   admin/coreutils\n".toByteArray()) } }.toByteArray()
        // Port 0 lets the system pick a free port, which is read back through mirror.address.port
        // when the conf is written.
        val mirror = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // Every path gets the same gzipped listing, sent with its exact length.
        mirror.createContext("/") { it.sendResponseHeaders(200, contents.size.toLong()); it.responseBody.use { out -> out.write(contents) } }
        mirror.start()
        try {
            // The app's only input is a one-line shell script, which gives the linux.amd64 package
            // something to hold.
            dir.resolve("app").createDirectories().resolve("my-app").writeText("#!/bin/sh\n")
            png(dir.resolve("logo.png"), 64)
            conf("""
                app.signing-key = "${RootEntropy.generate().toWords(null, "conveyor")}"
                app { machines = [linux.amd64], linux.amd64.inputs += app, site.icons = logo.png
                      site.ignore-connection-issues-for-hosts += localhost
                      linux.debian.distribution.mirrors = ["http://localhost:${mirror.address.port}/"] }
            """)
            val site = make("site")
            // The 64-pixel logo keeps its size, and the page's img tag states that size.
            assertEquals(64, ImageIO.read(site.resolve("icon.png").toFile()).width)
            assertContains(site.resolve("download.html").readText(), """<img src="icon.png" width="64" height="64"""")
        } finally {
            // Stopping the server in finally frees its port even when an assertion above fails.
            mirror.stop(0)
        }
    }

    @Test
    fun badIconInputs() {
        conf("app.icons = nope.png")
        val missing = conveyor(dir, "make", "rendered-icons/linux")
        // A missing icon file gives exit code 1 and an error that names the file.
        assertEquals(1, missing.code, missing.toString())
        assertContains(missing.err, "nope.png does not exist")

        // Both SVGs match the glob set below, so conveyor cannot pick one icon.
        for (name in listOf("a.svg", "b.svg")) dir.resolve(name).writeText("<svg xmlns=\"http://www.w3.org/2000/svg\"/>")
        conf("app.icons = \"*.svg\"")
        assertContains(conveyor(dir, "make", "rendered-icons/linux").err, "Ambiguous icon definition")
    }
}
