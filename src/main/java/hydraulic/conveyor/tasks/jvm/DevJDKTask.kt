package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path

/**
 * A JDK to develop and debug the app with on [machine]: the imported JDK linked with the same JDK and app modules as
 * the app's runtime, but keeping the commands, man pages and header files that the runtime strips. Nothing else in the
 * build uses it.
 */
@MachineScope
class DevJDKTask(
    build: ConveyorBuildContext,
    private val appConfig: AppConfig,
    private val linkerJDK: LinkerJDKTask,
    private val machine: Machine,
    private val processedJars: ProcessedJarsTask,
    private val jdkInputs: JDKInputsTask
) : CachedBuildTask<JDK>(build, 1) {
    /**
     * Resolved on first use, so a missing JDK or one without jmods fails only when this task is
     * built or asked for its cache key.
     */
    private val link: LinkJVMComponent by lazy {
        val jdk = UserError.verifyNotNull(jdkInputs.detectedJDK, "No JDK was imported, so cannot link.")
        UserError.verify(jdk.modulesForLinking.isNotEmpty(), "The JDK imported for $machine has no jmods, so a JDK can't be linked from it.")
        val jars = processedJars.result
        val names = moduleNamesToLinkIn(appConfig, jdk, jars)
        val appModules = jars.explicitModules.filter { it.moduleName in names }.map { it.path }
        // The module path is the imported JDK's jmods plus only those app JARs whose module names
        // were chosen. The app's own jlinkFlags come after --add-modules.
        LinkJVMComponent(linkerJDK.result, jdk, machine, listOf(jdk.path!!.resolve("jmods")) + appModules,
            listOf("--add-modules", names.joinToString(",")) + appConfig.jvm.jlinkFlags)
    }

    override val cacheKey: String get() = link.cacheKey

    /**
     * The component's version is added, so bumping it invalidates this task's cache entries as
     * well.
     */
    override fun getVersion(): Int = super.getVersion() + link.version

    override fun build(shell: Shell) {
        try {
            link.build(shell)
        } catch (e: LinkJVMComponent.LinkException) {
            // A jlink failure is reported to the user as a user error rather than a crash.
            throw UserError(e)
        }
    }

    override fun loadFrom(cacheEntry: Path): JDK = link.loadFrom(cacheEntry)
}
