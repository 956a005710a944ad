/*
 * Adds logo images and a generated resources.pri to an MSIXBuilder, then runs the given build
 * step. The icons nearest to 32, 64, 128 and 256 pixels are registered under scaled 44x44 and
 * 150x150 names for a plain variant and two unplated variants, plus a store logo. The PRI file
 * exists in tmpDir only while build runs.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.models.findNearestSize
import hydraulic.conveyor.config.views.MSIXConfig
import hydraulic.utils.error.UserError
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

private const val RESOURCES_DIRECTORY = "ConveyorMsixResources"
private const val LOGO_44_PREFIX = "$RESOURCES_DIRECTORY/Square44x44Logo"
private const val LOGO_150_PREFIX = "$RESOURCES_DIRECTORY/Square150x150Logo"
private const val RESOURCES_PRI_FILENAME = "resources.pri"

const val LOGO_44_FILE = "$RESOURCES_DIRECTORY/Square44x44Logo.png"
const val LOGO_150_FILE = "$RESOURCES_DIRECTORY/Square150x150Logo.png"
const val STORE_LOGO_FILE = "$RESOURCES_DIRECTORY/StoreLogo.png"

fun MSIXBuilder.addResources(config: MSIXConfig, icons: List<Icon>, tmpDir: Path, build: () -> Unit) {
    val logoSizes = arrayOf(32, 64, 128, 256)
    val logos = logoSizes.associateWithTo(LinkedHashMap()) {
        val path = icons.findNearestSize(it).path
        UserError.verify(path.fileName.toString().endsWith(".png"), "Icons must be PNG files.")
        path
    }

    for (suffix in arrayOf("", "_altform-lightunplated", "_altform-unplated")) {
        // 32 and 64 feed the 44x44 tile and 128 and 256 feed the 150x150 one, giving 12 entries
        // across the three variants.
        for (size in arrayOf(32, 64)) {
            additionalFilesForRoot += MSIXBuilder.FileEntry(
                logos.getValue(size),
                "$LOGO_44_PREFIX.targetsize-$size$suffix.png"
            )
        }
        for (size in arrayOf(128, 256)) {
            additionalFilesForRoot += MSIXBuilder.FileEntry(
                logos.getValue(size),
                "$LOGO_150_PREFIX.targetsize-$size$suffix.png"
            )
        }
    }
    additionalFilesForRoot += MSIXBuilder.FileEntry(
        logos.getValue(256),
       STORE_LOGO_FILE
    )

    val pri = tmpDir.resolve(RESOURCES_PRI_FILENAME)
    // CREATE_NEW throws if a resources.pri is already in tmpDir, for example one left over from an
    // earlier call.
    FileChannel.open(pri, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW).use { channel ->
        PRIFileEditor(config.identityName, channel).generatePRI()
    }

    additionalFilesForRoot += MSIXBuilder.FileEntry(pri)
    try {
        build()
    } finally {
        Files.delete(pri)
    }
}
