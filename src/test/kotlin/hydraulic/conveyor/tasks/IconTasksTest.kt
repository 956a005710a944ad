package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.OperatingSystem
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.tools.icon.BaseFlags
import hydraulic.conveyor.tools.icon.IconGen
import hydraulic.conveyor.tools.icon.IconGenApplication
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.utils.error.UserError
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.name
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine

class IconTasksTest {
    @TempDir
    lateinit var dir: Path

    /** A build of [conf] in [dir], as `conveyor make` sets it up, with its disk cache under [dir]. */
    private fun build(conf: String): ConveyorBuildContext {
        val file = Files.writeString(dir.resolve("conveyor.conf"), """
            app.fsname = my-app
            app.display-name = "My App"
            app.version = 1.0
            app.site.base-url = "https://downloads.example.com/my-app"
            app.signing-key = none
            app.machines = [ linux.amd64, windows.amd64, mac.amd64 ]
        """ + conf)
        val app = ConveyorApplication()
        CommandLine(app).parseArgs("--conf-dir", dir.resolve("conf").toString())
        val delegate = object : BuildContext {
            override val cache = DiskCache(dir.resolve("cache"))
            override fun isAvailable(task: BuildTask) = true
            override fun taskByName(name: String) = error(name)
            override fun taskByNameOrNull(name: String): BuildTask? = null
            override fun getConfigOriginPathPrefixToken() = ""
            override fun getOriginDirectory(): Path = dir
            override fun getBuildToolName() = "test"
        }
        return ConveyorBuildContext(delegate, app.loadConfig(file))
    }

    private fun rendered(build: ConveyorBuildContext, os: OperatingSystem) = RenderedIconsTask(build, os, build.appConfig)

    private fun png(path: Path, size: Int) {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { color = Color.RED; fillRect(0, 0, size, size); dispose() }
        ImageIO.write(image, "png", path.toFile())
    }

    /** The sizes of the icons, each read back with ImageIO and checked to be square. */
    private fun sizes(icons: List<Icon>) = icons.map {
        val image = ImageIO.read(it.path.toFile())
        assertEquals(it.size to it.size, image.width to image.height, it.path.name)
        it.size
    }

    private fun samePixels(a: Path, b: Path) = listOf(a, b).map { path ->
        ImageIO.read(path.toFile()).let { it.getRGB(0, 0, it.width, it.height, null, 0, it.width) }
    }.let { (x, y) -> x.contentEquals(y) }

    @Test
    fun rendersTheConfiguredIconsForEachOS() {
        png(dir.resolve("icon.png"), 256)
        dir.resolve("art").createDirectories().resolve("logo.svg").writeText(
            """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 10 10"><rect width="10" height="10" fill="#00ff00"/></svg>""")
        val build = build("""
            app.icons = icon.png
            app.mac.icons = "art/*.svg"
        """)

        for (os in listOf(OperatingSystems.Windows, OperatingSystems.Linux)) {
            val task = rendered(build, os)
            assertEquals("rendered-icons/${os.identifier.lowercase()}", task.cliName)
            assertEquals(listOf(16, 32, 48, 64, 128, 256), sizes(task.resolved))
        }
        val mac = rendered(build, OperatingSystems.macOS)
        assertEquals(IconGen.SIZES, sizes(mac.resolved))
        assertTrue(Files.exists(mac.result.resolve("icon.svg")))

        // The site logo falls back to app.icons.
        assertEquals(256, SiteLogoTask(build, build.appConfig).resolved.last().size)

        // A conversion gets the rendered icons and puts its one file, named after the app, in its result.
        val conversion = object : AbstractIconConversionTask(build, build.appConfig, "sizes", 1, mac) {
            override fun convert(resultFile: OutputStream, icons: List<Icon>) = resultFile.write(icons.joinToString { "${it.size}" }.toByteArray())
        }
        assertEquals("my-app.sizes", conversion.result.name)
        assertEquals(IconGen.SIZES.joinToString(), Files.readString(conversion.result))
    }

    @Test
    fun generatesAnIconWhenNoFileIsSelected() {
        // Nothing configured: the app's initials, square on Windows.
        val windows = rendered(build(""), OperatingSystems.Windows)
        val expected = dir.resolve("expected").createDirectories()
        IconGenApplication().generate("MA", expected, IconStyle.SQUARE.option, BaseFlags())
        assertEquals(IconGen.SIZES, sizes(windows.resolved))
        for (size in listOf(16, 256))
            assertTrue(samePixels(expected.resolve("icon-$size.png"), windows.result.resolve("icon-$size.png")), "icon-$size.png")

        // Inputs that select nothing fall back to a generated icon too, with the options given; and changing an
        // option builds the icons again instead of reusing the cached ones.
        fun linuxIcon(gradient: String) = rendered(build("""
            app.icons { inputs = "missing-*.png", label = Hello, gradient = "$gradient" }
        """), OperatingSystems.Linux).resolved.single { it.size == 256 }.path
        val red = linuxIcon("#ff0000")
        IconGenApplication().generate("He", expected, IconStyle.ROUNDED.option, BaseFlags().apply { gradient = "#ff0000" })
        assertTrue(samePixels(expected.resolve("icon-256.png"), red))
        assertFalse(samePixels(red, linuxIcon("#0000ff")))
    }

    @Test
    fun badIconInputsAreUserErrors() {
        val missing = rendered(build("app.icons = nope.png"), OperatingSystems.Linux)
        assertContains(assertFailsWith<UserError> { missing.result }.message!!, "nope.png does not exist")

        for (name in listOf("a.svg", "b.svg")) dir.resolve(name).writeText("<svg xmlns=\"http://www.w3.org/2000/svg\"/>")
        val twoSVGs = rendered(build("app.icons = \"*.svg\""), OperatingSystems.Linux)
        assertContains(assertFailsWith<UserError> { twoSVGs.result }.message!!, "Ambiguous icon definition")
    }
}
