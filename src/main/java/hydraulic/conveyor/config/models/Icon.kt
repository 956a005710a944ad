package hydraulic.conveyor.config.models

import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries

/** A square icon image of [size] pixels. */
data class Icon(val path: Path, val size: Int) {
    companion object {
        /** The PNG files in [dir], smallest first. */
        fun loadFrom(dir: Path): List<Icon> = dir.listDirectoryEntries()
            .filter { it.isRegularFile() && it.extension.lowercase() == "png" }
            .map { Icon(it, widthOf(it)) }
            .sortedBy { it.size }

        /**
         * Only the header is read for the width, and the first reader found is used; a file no
         * reader accepts makes next() throw.
         */
        private fun widthOf(path: Path): Int = ImageIO.createImageInputStream(path.toFile()).use { input ->
            val reader = ImageIO.getImageReaders(input).next()
            try {
                reader.input = input
                reader.getWidth(0)
            } finally {
                reader.dispose()
            }
        }
    }
}

/** The icon closest to [desiredSize], the larger one on a tie. */
fun List<Icon>.findNearestSize(desiredSize: Int): Icon =
    minWith(compareBy<Icon> { Math.abs(it.size - desiredSize) }.thenByDescending { it.size })

/**
 * A Java-visible name for the same search; an empty list throws NoSuchElementException.
 */
@JvmName("findNearestSizeIn")
fun findNearestSize(icons: List<Icon>, desiredSize: Int): Icon = icons.findNearestSize(desiredSize)
