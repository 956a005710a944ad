/*
 * Lays out the files a Linux package installs, relative to the file-system root, as a cached tree.
 * The cache key is the text of a LinuxConfigAccess built from the app and Linux config, machine
 * and keys. The build first lays out the package contents from the Linux app's root and the
 * rendered icons, then copies the root inputs into the same directory.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

/** The files of the Linux package laid out as they are installed, relative to the root of the file system. */
@LinuxMachineScope
class LinuxPackageContentsTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    linuxConfig: LinuxConfig,
    private val linuxAppTask: LinuxAppTask,
    machine: Machine,
    keys: LinuxKeys,
    private val renderedIconsTask: RenderedIconsTask,
    private val rootInputsTask: LinuxPackageRootInputsTask,
) : CachedTreeTask(build, 1) {
    /**
     * Created on first use, by cacheKey or build.
     */
    private val config by lazy { LinuxConfigAccess(appConfig, linuxConfig, machine, keys) }

    override val cacheKey: String get() = config.toString()

    override fun build(shell: Shell) {
        LinuxPackageContentsBuilder(config, linuxAppTask.result.root, renderedIconsTask.resolved).build(shell.dir())
        // Runs after the contents builder, so the root inputs go into the tree it has already laid
        // out.
        shell.cp(rootInputsTask.result, shell.dir())
    }
}
