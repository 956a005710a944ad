/*
 * Tests the three icon tools: generating icons from text with a style and gradient, resampling a
 * folder of bitmaps, and rendering an SVG. Each tool writes `icon-<size>.png` files into a
 * temporary folder. The test reads those files back with `sizes`, which also checks that every
 * image is square and matches its name, and with `pixel`, which samples one colour including
 * alpha. Bad inputs must fail as `UserError`, and the message must name the file when one is
 * involved.
 */
package hydraulic.conveyor.tools.icon

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.conveyor.tasks.IconStyle
import hydraulic.utils.error.UserError
import java.awt.Color
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The sizes found in `icon-<size>.png` names, each checked against the image's own dimensions. */
fun sizes(dir: Path): List<Int> = dir.listDirectoryEntries("icon-*.png").map {
    // For example, "icon-256.png" gives 256; any other middle part fails `toInt` with
    // NumberFormatException and so fails the test.
    val size = it.name.removePrefix("icon-").removeSuffix(".png").toInt()
    val image = ImageIO.read(it.toFile())
    // Comparing pairs checks width and height in one assertion, and the file name is the failure
    // message.
    assertEquals(size to size, image.width to image.height, it.name)
    size
}.sorted()

class IconToolsTest {
    // JUnit supplies a new directory for each test, so both tests can create "inputs" without
    // clashing.
    @TempDir
    lateinit var tmp: Path

    // Fills the whole square with the given colour; the ARGB type keeps any alpha the colour has.
    private fun png(path: Path, size: Int, color: Color) {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, size, size); dispose() }
        ImageIO.write(image, "png", path.toFile())
    }

    // Passing true keeps the alpha byte of getRGB, so transparent pixels read as alpha 0 rather
    // than 255.
    private fun pixel(dir: Path, size: Int, x: Int, y: Int) = Color(ImageIO.read(dir.resolve("icon-$size.png").toFile()).getRGB(x, y), true)

    @Test
    fun generatesResamplesAndRendersIcons() {
        // Generated, as the rendered-icons task does when no icon is configured.
        val generated = tmp.resolve("generated").createDirectories()
        val reports = mutableListOf<ProgressReport>()
        // Every progress report is kept so that the last one can be checked as complete.
        val iconGen = IconGenApplication().trackProgressWith { reports += it }
        iconGen.generate("He", generated, IconStyle.ROUNDED.option, BaseFlags().apply { gradient = "#2a6fdb;#0b2a66" })
        assertEquals(IconGen.SIZES, sizes(generated))
        assertTrue(reports.last().isComplete)
        assertEquals(0, pixel(generated, 256, 2, 2).alpha, "a rounded icon has transparent corners")
        val top = pixel(generated, 256, 128, 40)
        // The first gradient colour #2a6fdb has blue 0xdb = 219 and the second has 0x66 = 102, so
        // a blue above 150 near the top means the first colour comes first.
        assertTrue(top.blue > 150, "the gradient starts with its first colour at the top")

        val square = tmp.resolve("square").createDirectories()
        IconGenApplication().generate("X", square, IconStyle.SQUARE.option, BaseFlags())
        assertEquals(255, pixel(square, 256, 0, 0).alpha, "a square icon fills its corners")

        // Resampled: each size comes from the smallest image at least that big, and none is scaled up.
        val inputs = tmp.resolve("inputs").createDirectories()
        png(inputs.resolve("big.png"), 300, Color.RED)
        png(inputs.resolve("small.png"), 32, Color.BLUE)
        // Resampling reads only bitmap inputs, so this file must be skipped.
        inputs.resolve("ignored.svg").writeText("not looked at")
        val resampled = tmp.resolve("resampled").createDirectories()
        ResampleCommand().apply {
            setImageSource(inputs)
            // The prefix is a folder plus a file stem, and outputs are named
            // `<prefix>-<size>.png`, the pattern `sizes` lists.
            setPrefix("$resampled/icon")
            setParent(IconGenApplication().trackProgressWith { })
        }.call()
        // No size above 300 appears, because no input is big enough to supply it without scaling
        // up.
        assertEquals(listOf(16, 32, 48, 64, 128, 256), sizes(resampled))
        // 32 is taken from the 32-pixel blue image, the smallest that is at least 32 wide.
        assertEquals(Color.BLUE, pixel(resampled, 32, 16, 16))
        // 64 is larger than the blue image, so only the 300-pixel red one qualifies.
        assertEquals(Color.RED, pixel(resampled, 64, 32, 32))

        // Rendered from an SVG twice as wide as it is tall: centred, with the proportions kept.
        val svg = tmp.resolve("logo.svg")
        svg.writeText("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 20 10"><rect width="20" height="10" fill="#00ff00"/></svg>""")
        val rendered = tmp.resolve("rendered").createDirectories()
        Svg2PngCommand().apply { setPath(svg); setPrefix("$rendered/icon") }.call()
        assertEquals(IconGen.SIZES, sizes(rendered))
        assertEquals(Color.GREEN, pixel(rendered, 64, 32, 32))
        // At 64 pixels the 20×10 drawing becomes 64×32, centred to cover rows 16 to 47, so row 4
        // is empty and row 32 is green.
        assertEquals(0, pixel(rendered, 64, 32, 4).alpha)
    }

    @Test
    fun badInputsAreUserErrors() {
        val inputs = tmp.resolve("inputs").createDirectories()
        inputs.resolve("broken.png").writeText("not a PNG")
        val resample = ResampleCommand().apply { setImageSource(inputs); setPrefix("$tmp/icon") }
        // The message must name the unreadable file so the user can tell which input failed.
        assertContains(assertFailsWith<UserError> { resample.call() }.message!!, "broken.png")

        val svg = tmp.resolve("broken.svg")
        svg.writeText("<svg")
        val render = Svg2PngCommand().apply { setPath(svg); setPrefix("$tmp/icon") }
        assertContains(assertFailsWith<UserError> { render.call() }.message!!, "broken.svg")

        // A single colour, rather than the `;`-separated pair used above, must be rejected.
        val flags = BaseFlags().apply { gradient = "blue" }
        assertFailsWith<UserError> { IconGenApplication().generate("A", tmp, IconStyle.SQUARE.option, flags) }
    }
}
