package hydraulic.conveyor.tools.icon

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.utils.error.UserError
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The icon tool. It draws placeholder icons from a short text; [ResampleCommand] and [Svg2PngCommand] turn the
 * app's own images into icons. Every one of them writes PNG files named `<prefix>-<size>.png`, one per size.
 * The application class below it supplies the progress tracker.
 */
abstract class IconGen {
    /**
     * Null isn't allowed. Reports go to whichever tracker the subclass returns when drawing
     * starts.
     */
    abstract val progressTracker: ProgressReport.Tracker

    /**
     * Writes `icon-<size>.png` into [dir] for each of [SIZES]: [text] (at most two characters) in white on a
     * gradient background, which fills the image for the "square" [style] and is a rounded square with a margin
     * for "rounded".
     */
    fun generate(text: String, dir: Path, style: String, flags: BaseFlags) {
        // Checked first, so a bad style fails before any file is written.
        require(style == "square" || style == "rounded") { "Unknown icon style: $style" }
        // Without a gradient the colours come from the text's hash. The same text always gets the
        // same pair, and floorMod keeps a negative hash from giving a negative index.
        val (top, bottom) = flags.gradient?.let { parseGradient(it) }
            ?: DEFAULT_GRADIENTS[Math.floorMod(text.hashCode(), DEFAULT_GRADIENTS.size)]
        writeSizes("$dir/icon", SIZES, progressTracker, "Generating icon") { size ->
            drawIcon(text, size, style == "rounded", top, bottom)
        }
    }

    companion object {
        /** The sizes written, in pixels: those that the packages for each OS and the download site use. */
        @JvmField
        val SIZES = listOf(16, 32, 48, 64, 128, 256, 512, 1024)

        /**
         * Matches the digits alone: parseGradient has already stripped the '#'.
         */
        private val HEX_COLOR = Regex("[0-9a-fA-F]{6}")

        private val DEFAULT_GRADIENTS = listOf(
            Color(0x2a6fdb) to Color(0x0b2a66),
            Color(0x1fa37a) to Color(0x0a4d3a),
            Color(0xe8613c) to Color(0x8c1f2e),
            Color(0x8f5bd6) to Color(0x3b1a73),
            Color(0x3a4a5c) to Color(0x11161d),
        )

        /** Writes `<prefix>-<size>.png` for each of [sizes], reporting each one to [tracker] if there is one. */
        @JvmStatic
        fun writeSizes(prefix: String, sizes: List<Int>, tracker: ProgressReport.Tracker?, message: String, render: (Int) -> BufferedImage) {
            var report = ProgressReport.create(message, sizes.size.toLong())
            for (size in sizes) {
                // Replaces any existing file of that name. The tracker hears after each file is
                // written.
                ImageIO.write(render(size), "png", File("$prefix-$size.png"))
                report = report.withIncremented()
                tracker?.report(report)
            }
        }

        /** [source] scaled to fit a [size] by [size] square, centred on a transparent background if it isn't square. */
        @JvmStatic
        fun scaleToSquare(source: BufferedImage, size: Int): BufferedImage {
            // The source image itself is never drawn on.
            var image = source
            // Shrinking by halves first makes every source pixel count; one big step would skip most of them.
            while (max(image.width, image.height) >= size * 2) {
                // The floor of 1 keeps a very thin image from reaching zero width or height.
                val w = max(image.width / 2, 1)
                val h = max(image.height / 2, 1)
                // While halving, the canvas is the image's own size, so there is no padding until
                // the last step.
                image = draw(image, w, h, w, h)
            }
            val scale = size.toDouble() / max(image.width, image.height)
            // Only this last step pads. A 200×100 source at size 64 halves to 100×50, scales by
            // 0.64 to 64×32, and is drawn 16 pixels down on a 64×64 canvas.
            return draw(image, max((image.width * scale).roundToInt(), 1), max((image.height * scale).roundToInt(), 1), size, size)
        }

        private fun draw(image: BufferedImage, width: Int, height: Int, canvasWidth: Int, canvasHeight: Int): BufferedImage {
            val out = BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB)
            val g = out.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // Integer division puts any odd leftover pixel on the right or at the bottom.
            g.drawImage(image, (canvasWidth - width) / 2, (canvasHeight - height) / 2, width, height, null)
            g.dispose()
            return out
        }

        private fun parseGradient(spec: String): Pair<Color, Color> {
            // A single colour serves as both ends, since its first and last entries are the same.
            val colors = spec.split(';').map { it.trim().removePrefix("#") }
            // An empty spec splits into one empty entry and fails the pattern. Three or more
            // colours fail the count.
            UserError.verify(colors.size <= 2 && colors.all { it.matches(HEX_COLOR) },
                "The icon gradient '$spec' should be one or two colours written as #RRGGBB and separated by ';'.")
            // Six hex digits fit in an Int, and this Color constructor makes the colour opaque.
            return Color(colors.first().toInt(16)) to Color(colors.last().toInt(16))
        }

        private fun drawIcon(text: String, size: Int, rounded: Boolean, top: Color, bottom: Color): BufferedImage {
            val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g = image.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            // A rounded icon leaves a tenth of its width free on each side, as macOS and Linux icons do.
            val margin = if (rounded) size * 0.1 else 0.0
            // For example, a rounded 128 icon has a 12.8 margin and a 102.4 side.
            val side = size - 2 * margin
            // The gradient spans the background's own height, not the whole image, so both colours
            // show fully.
            g.paint = GradientPaint(0f, margin.toFloat(), top, 0f, (margin + side).toFloat(), bottom)
            // The square style has a margin of 0, so side equals size and the rectangle fills the
            // image. Rounded corners use an arc of 45% of the side.
            g.fill(if (rounded) RoundRectangle2D.Double(margin, margin, side, side, side * 0.45, side * 0.45)
                   else Rectangle2D.Double(0.0, 0.0, side, side))
            // Blank text leaves only the background.
            if (text.isNotBlank()) {
                // Size 100 is only a reference for measuring; the glyphs are scaled afterwards.
                val font = Font(Font.SANS_SERIF, Font.BOLD, 100)
                val glyphs = font.createGlyphVector(g.fontRenderContext, text)
                val bounds = glyphs.visualBounds
                // Height is measured on "H", not on the text, so lower-case text is sized like
                // capitals.
                val capHeight = font.createGlyphVector(g.fontRenderContext, "H").visualBounds.height
                // Capitals are half as tall as the background, unless the text would then be wider than 70% of it.
                val scale = min(side * 0.5 / capHeight, side * 0.7 / bounds.width)
                g.color = Color.WHITE
                // Transforms apply to the glyphs in reverse order. They are shifted so the text's
                // horizontal centre and the middle of the cap height sit at the origin, then
                // scaled, then moved to the image centre. Descenders hang below that centre.
                g.translate(size / 2.0, size / 2.0)
                g.scale(scale, scale)
                g.translate(-bounds.centerX, capHeight / 2)
                g.fill(glyphs.outline)
            }
            g.dispose()
            return image
        }
    }
}
