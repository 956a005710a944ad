package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.conveyor.tasks.RenderedIconsTask
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.nio.file.Files

/**
 * The app's `.ico`: every rendered Windows icon of at most 256 pixels, each stored as its PNG (which
 * ICO files allow since Windows Vista), smallest first.
 */
@WindowsOsScope
class WindowsIconTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    renderedWindowsIcons: RenderedIconsTask,
) : AbstractIconConversionTask(build, appConfig, "ico", 1, renderedWindowsIcons) {
    override fun convert(resultFile: OutputStream, icons: List<Icon>) {
        // Icons larger than 256 pixels are dropped, because their size cannot be written in the
        // one-byte width and height fields.
        val images = icons.filter { it.size <= 256 }.sortedBy { it.size }.map { it.size to Files.readAllBytes(it.path) }
        check(images.isNotEmpty()) { "No icon of at most 256x256 pixels to put into the .ico file." }
        // ICONDIR, then one ICONDIRENTRY per image; a width or height of 256 is written as 0.
        val header = ByteBuffer.allocate(6 + 16 * images.size).order(LITTLE_ENDIAN)
            .putShort(0).putShort(1).putShort(images.size.toShort())
        // Image data starts right after the directory, which takes 6 bytes plus 16 per image. For
        // example, with three images the first PNG starts at offset 54.
        var offset = header.capacity()
        for ((size, png) in images) {
            // Icons are taken to be square, so the same byte serves as width and height. The
            // colour count and reserved bytes are 0, followed by 1 plane and 32 bits per pixel.
            header.put((size % 256).toByte()).put((size % 256).toByte()).put(0).put(0)
                .putShort(1).putShort(32).putInt(png.size).putInt(offset)
            offset += png.size
        }
        resultFile.write(header.array())
        for ((_, png) in images) resultFile.write(png)
    }
}
