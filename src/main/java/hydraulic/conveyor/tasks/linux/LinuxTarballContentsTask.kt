/*
 * Builds, as a cached tree, the directory a Linux tarball is packed from, named after the app's
 * fsname and version. The shared Linux package contents builder fills it from the JVM app's root,
 * or from the plain configured inputs when there is no JVM app, together with the rendered icons,
 * but makes no symlinks. The cache key is the config's string form.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

import java.nio.file.Files
import java.nio.file.Path

@LinuxMachineScope
class LinuxTarballContentsTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    linuxConfig: LinuxConfig,
    @OptionalDependency var linuxJVMApp: LinuxAppTask?,
    private val fetchBaseInputs: BaseConfiguredInputsTask,
    machine: Machine,
    keys: LinuxKeys,
    private val renderedIconsTask: RenderedIconsTask
) : CachedTreeTask(build, 3) {
    /**
     * Created lazily, on the first read by cacheKey or build.
     */
    private val config by lazy { LinuxConfigAccess(appConfig, linuxConfig, machine, keys) }

    // Falls back to the plain configured inputs when there is no JVM app to package.
    private val appBase: Path
        get() = linuxJVMApp?.result?.root ?: fetchBaseInputs.result

    override val cacheKey: String get() = config.toString()

    override fun build(shell: Shell) {
        // For example, fsname "myapp" and version "1.2" give the directory myapp-1.2 under the
        // shell's current directory.
        val target = shell.dir().resolve("${config.fsname}-${config.version}")
        val contents = Files.createDirectories(target)
        // The icons are those the rendered icons task has resolved, and the contents go under the
        // versioned directory.
        TarballBuilder(renderedIconsTask.resolved).build(contents)
    }

    private inner class TarballBuilder(
        icons: List<Icon>
    ) : LinuxPackageContentsBuilder(config, appBase, icons) {
        override fun Shell.createSymLinks() {
            // No symlinks.
        }
    }
}
