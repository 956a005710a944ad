package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path

/**
 * A JDK that runs on this machine, whose jlink, jdeps and jar work on the app's imported JDK: that JDK itself when it
 * is for this machine, otherwise the JDK running this program, which must have the same Java version and jlink.
 */
@MachineScope
class LinkerJDKTask(build: ConveyorBuildContext, private val jdkInputs: JDKInputsTask) : CachedBuildTask<JDK>(build, 1) {
    /**
     * This is checked on each access, and fails when the inputs hold no JDK.
     */
    private val targetJDK: JDK
        get() = UserError.verifyNotNull(jdkInputs.detectedJDK, "No JDK was found in the app.jvm inputs for ${jdkInputs.machine}.")

    private val hostJDK: JDK by lazy {
        val target = targetJDK
        // A JDK for this machine supplies its own tools.
        if (jdkInputs.machine == Machine.current()) return@lazy target
        // This is null when the running Java home has no `release` file, which the check below
        // rejects.
        val running = detectJDK(Path.of(System.getProperty("java.home")))
        val feature = target.javaVersion.feature()
        // Only the feature version must match, e.g. 21 for both; update releases may differ.
        UserError.verify(running != null && running.javaVersion.feature() == feature && Files.isRegularFile(running.path!!.resolve("bin/jlink")),
            "To work on the JDK $feature for ${jdkInputs.machine}, this machine's tools come from the JDK running Conveyor, " +
                "which must be a JDK $feature with jlink; it is ${System.getProperty("java.home")} (${Runtime.version()}).")
        running!!
    }

    /**
     * The host JDK is part of the key, so a change in the JDK running Conveyor reruns the task.
     */
    override val cacheKey: String get() = "Tools for the JDK ${targetJDK.javaVersion} of ${jdkInputs.machine}:\n$hostJDK"

    /** Nothing is laid out: the JDK is used where it is. */
    override fun build(shell: Shell) {}

    /**
     * The cache entry is ignored, since build() lays nothing out.
     */
    override fun loadFrom(cacheEntry: Path): JDK = hostJDK

    override fun getPathToGet(): Path = result.pathToGet
}
