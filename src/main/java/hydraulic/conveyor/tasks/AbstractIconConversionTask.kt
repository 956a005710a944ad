/*
 * Writes the icons rendered by an `AbstractRenderedIconsTask` into one file named from the app's
 * `longFsname` and the given extension, with the file format left to the subclass's `convert`. The
 * cache key lists every resolved icon, so a change to the icon set changes the key.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

abstract class AbstractIconConversionTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    extension: String,
    version: Int,
    private val renderedIcons: AbstractRenderedIconsTask
) : CachedTreeTask(build, version){
    private val outputFileName = appConfig.longFsname + "." + extension

    override val cacheKey get() = "Converting icons to $outputFileName\n\n" + resolved.bulletedList()

    override fun build(shell: Shell) {
        // An empty icon list fails here with `IllegalStateException` before any file is created.
        check (resolved.isNotEmpty())
        val path = shell.dir().resolve(outputFileName)
        // `use` closes the buffered stream even if `convert` throws.
        Files.newOutputStream(path).buffered().use { convert(it, resolved) }
    }

    protected abstract fun convert(resultFile: OutputStream, icons: List<Icon>)

    override fun getResult(): Path {
        // Points at the single written file inside the cached output directory rather than the
        // directory itself.
        return super.getResult().resolve(outputFileName)
    }

    val resolved: List<Icon>
        get() = renderedIcons.resolved
}
