/*
 * Produces a directory of icon images for one config section, from the files a `FetchIconsTask`
 * fetched. Raster inputs are resampled, a single SVG is rasterised and also copied as `icon.svg`,
 * and when neither is present an icon is generated from the configured label and gradient. All
 * outputs use the `icon` prefix in the task's shell directory. `resolved` later loads them from
 * the task result with `Icon.loadFrom`. Only the style is part of the cache key.
 */
package hydraulic.conveyor.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tools.icon.BaseFlags
import hydraulic.conveyor.tools.icon.IconGenApplication
import hydraulic.conveyor.tools.icon.ResampleCommand
import hydraulic.conveyor.tools.icon.Svg2PngCommand
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import kotlin.io.path.absolutePathString
import kotlin.io.path.listDirectoryEntries
import org.tinylog.Logger

abstract class AbstractRenderedIconsTask(
    build: ConveyorBuildContext,
    private val style: IconStyle,
    appConfig: AppConfig,
    private val configSection: String,
) : CachedTreeTask(build, 4) {

    /**
     * Loaded once, on first access, from the task's output directory.
     */
    val resolved by lazy {
        Icon.loadFrom(result)
    }

    private val fetchIconsTask = FetchIconsTask(build, appConfig, configSection)

    override val cacheKey get() = "Icon style: ${style}"

    override fun build(shell: Shell) {
        // Compared against lowercased paths, so `ICON.PNG` and `logo.Tiff` both match.
        val supportedExtensions = arrayOf(".bmp", ".gif", ".png", ".tif", ".tiff")

        val entries = fetchIconsTask.result.listDirectoryEntries()

        // Raster files take priority: if any are present, SVG files beside them are ignored.
        if (entries.any { supportedExtensions.any { ext -> it.toString().lowercase().endsWith(ext) } }) {
            val command = ResampleCommand()
            command.setImageSource(fetchIconsTask.result)
            command.setPrefix("${shell.dir()}/icon")
            command.setParent(IconGenApplication().trackProgressWith(shell.progressTracker))
            command.call()
        } else if (entries.any { it.toString().lowercase().endsWith(".svg") }) {
            val svgFiles = entries.filter {
                it.toString().lowercase().endsWith(".svg")
            }
            // More than one SVG is a user error; the message lists them all with forward slashes,
            // even on Windows.
            UserError.verify(
                svgFiles.size == 1,
                "Ambiguous icon definition. Please provide a single SVG, found [${
                    svgFiles.joinToString { it.absolutePathString().replace("\\", "/") }
                }]"
            )

            Logger.info { "Generating PNG icon files from SVG file." }

            val svgCommand = Svg2PngCommand()
            svgCommand.setPath(svgFiles.single())
            svgCommand.setPrefix("${shell.dir()}/icon")
            svgCommand.call()

            // Keeps the original SVG next to the generated PNGs under a fixed name.
            shell.cp(svgFiles.single(), with(shell) { dir().div("icon.svg") })
        } else {
            // Warns only when inputs were configured yet matched nothing; with no inputs the
            // generated icon is used silently.
            if (fetchIconsTask.iconDefinition.inputs != null) {
                PrintUtils.warnOnce("Your app.$configSection.icons key did not select any icon files. Falling back to a generated icon.")
            }

            val iconGen = IconGenApplication().trackProgressWith(shell.progressTracker)

            val baseFlags = BaseFlags()
            baseFlags.gradient = fetchIconsTask.iconDefinition.generationOptions.gradient
            // Keeps at most two characters, so the label `Hydraulic` gives `Hy`; shorter labels
            // stay whole.
            val shortText = fetchIconsTask.iconDefinition.generationOptions.label.take(2)

            Logger.info { "Generating default icon with character(s) '$shortText' on a background with gradient ${baseFlags.gradient ?: "<none>"}" }

            iconGen.generate(shortText, shell.dir(), style.option, baseFlags)
        }

    }
}
