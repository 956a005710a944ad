package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacOsScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.models.findNearestSize
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.conveyor.tasks.RenderedIconsTask

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.nio.file.Files
import javax.imageio.ImageIO

/** The app's icon as an Apple icon file (`.icns`), for the bundle's `Contents/Resources`. */
@MacOsScope
class AppleIconConversionTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    renderedIcons: RenderedIconsTask
) : AbstractIconConversionTask(build, appConfig, "icns", 1, renderedIcons) {
    /**
     * Writes the icon family: the `icns` header, then one PNG element per type. Each type gets the icon of its pixel
     * size, scaled from the nearest one when there is no icon of that size. Sizes above the largest icon are left
     * out, as no icon is scaled up to them.
     */
    override fun convert(resultFile: OutputStream, icons: List<Icon>) {
        val largest = icons.maxOf { it.size }
        // If every icon is under 16 pixels, the filter leaves nothing, so the smallest type (icp4,
        // 16 px) is kept and scaled up to it.
        val types = ICON_TYPES.filter { it.second <= largest }.ifEmpty { ICON_TYPES.take(1) }
        val elements = ByteArrayOutputStream()
        DataOutputStream(elements).use { out ->
            for ((type, pixels) in types) {
                val png = pngOfSize(icons.findNearestSize(pixels), pixels)
                out.writeBytes(type)
                // The length counts the element's own 8-byte header, a 4-byte type and this 4-byte
                // big-endian length: a 1000-byte PNG gives 1008.
                out.writeInt(8 + png.size)
                out.write(png)
            }
        }
        DataOutputStream(resultFile).run {
            writeBytes("icns")
            // The file length also counts its 8-byte `icns` header, which is why the elements are
            // buffered first to learn their total size.
            writeInt(8 + elements.size())
            elements.writeTo(this)
            flush()
        }
    }

    private fun pngOfSize(icon: Icon, pixels: Int): ByteArray {
        // An icon already of the right size is copied byte for byte, not decoded and re-encoded.
        if (icon.size == pixels) return Files.readAllBytes(icon.path)
        // ARGB keeps the transparency; the source is stretched to pixels × pixels with bicubic
        // interpolation.
        val scaled = BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().run {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            drawImage(ImageIO.read(icon.path.toFile()), 0, 0, pixels, pixels, null)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(scaled, "png", it) }.toByteArray()
    }

    private companion object {
        /** The PNG element types of an icon family and their pixel sizes, smallest first (`@2x` types are retina). */
        val ICON_TYPES = listOf(
            "icp4" to 16, "ic11" to 32, "icp5" to 32, "ic12" to 64, "ic07" to 128,
            "ic13" to 256, "ic08" to 256, "ic14" to 512, "ic09" to 512, "ic10" to 1024
        )
    }
}
