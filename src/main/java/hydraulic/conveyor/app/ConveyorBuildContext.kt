/*
 * Wraps another BuildContext, forwarding cache, task lookup and origin queries to it, and builds a
 * tree of dependency-injection scopes from which tasks and objects are drawn. A base scope holds
 * the config and this context; the site scope sits on it; each OS in use gets a scope on the base,
 * and each machine a scope whose parent is its OS scope, so machine beans can see OS and base
 * beans. Scopes are built on first request, cached per key and, as they are built, their tasks get
 * display labels. Object lookups return null for an OS or machine that appConfig.machines does not
 * name.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystem
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.BaseModule
import hydraulic.conveyor.LinuxOsModule
import hydraulic.conveyor.WindowsOsModule
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.LinuxMachineModule
import hydraulic.conveyor.tasks.MacMachineModule
import hydraulic.conveyor.tasks.MachineModule
import hydraulic.conveyor.tasks.OsModule
import hydraulic.conveyor.tasks.SiteModule
import hydraulic.conveyor.tasks.WindowsMachineModule
import hydraulic.conveyor.tasks.mac.MacOsModule
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.utils.grabbag.unreachable

import io.avaje.inject.BeanScope

import java.nio.file.Path

import kotlin.reflect.KClass

class ConveyorBuildContext(
    private val delegate: BuildContext,
    var appConfig: AppConfig
) : BuildContext {
    /**
     * Built on first use from whatever appConfig holds at that moment; every other scope has it as
     * an ancestor.
     */
    private val base: BeanScope by lazy { BeanScope.builder().modules(BaseModule(appConfig, this)).build() }

    val siteScope: BeanScope by lazy {
        BeanScope.builder()
            .parent(base)
            .modules(SiteModule(appConfig.site))
            .build()
    }

    /**
     * Filled by getOrPut and never cleared, so reassigning appConfig does not rebuild scopes that
     * already exist.
     */
    private val scopesForMachines = mutableMapOf<Machine, BeanScope>()
    private val scopesForOperatingSystems = mutableMapOf<OperatingSystem, BeanScope>()

    override val cache get() = delegate.cache

    override fun getConfigOriginPathPrefixToken(): String = delegate.configOriginPathPrefixToken

    override fun getOriginDirectory(): Path = delegate.originDirectory

    override fun getBuildToolName(): String = "Hydraulic Conveyor"

    override fun isAvailable(task: BuildTask): Boolean = delegate.isAvailable(task)

    override fun taskByName(name: String): BuildTask = delegate.taskByName(name)

    override fun taskByNameOrNull(name: String): BuildTask? = delegate.taskByNameOrNull(name)

    override fun resolvePath(originTask: BuildTask?, path: String): BuildContext.ResolutionResult {
        // A plain path resolves against originDirectory with no task, e.g. "icons/a.png" becomes
        // <origin>/icons/a.png; "TASK/x" has its prefix stripped and the absolute <origin>/x is
        // passed on to the default resolution.
        if (!path.startsWith("TASK/")) {
            return BuildContext.ResolutionResult(originDirectory.resolve(path).normalize(), null, null)
        }
        return super.resolvePath(originTask, originDirectory.resolve(path.removePrefix("TASK/")).toString())
    }

    inline fun <reified T : Any> objectForOperatingSystem(os: OperatingSystem?) =
        objectForOperatingSystem(os, T::class)

    inline fun <reified T : Any> objectForMachine(machine: Machine?) =
        objectForMachine(machine, T::class)

    private fun machineActive(machine: Machine) = machine in appConfig.machines

    private fun osActive(os: OperatingSystem): Boolean = os in (appConfig.machines.map { it.os })

    /**
     * A null OS means a site-level lookup. An inactive OS yields null rather than building a
     * scope, which would fail the check in scopeForOperatingSystem.
     */
    fun <T : Any> objectForOperatingSystem(os: OperatingSystem?, type: KClass<T>): T? {
        return when (os) {
            null -> siteScope.get(type.java)
            else -> if (osActive(os)) {
                scopeForOperatingSystem(os).get(type.java)
            } else {
                null
            }
        }
    }

    fun <T : Any> objectForMachine(machine: Machine?, type: KClass<T>): T? {
        return when (machine) {
            null -> siteScope.get(type.java)
            else -> if (machineActive(machine)) {
                scopeForMachine(machine).get(type.java)
            } else {
                null
            }
        }
    }

    /**
     * Unlike objectForMachine, there is no active check here, so an unconfigured machine fails the
     * check in scopeForMachine.
     */
    fun tasksForMachine(machine: Machine?): Set<BuildTask> {
        return when (machine) {
            null -> siteScope.list(BuildTask::class.java).toSet()
            else -> scopeForMachine(machine).list(BuildTask::class.java).toSet()
        }
    }

    private fun scopeForOperatingSystem(os: OperatingSystem): BeanScope {
        val oses = appConfig.machines.map { it.os }.toSet()
        // Throws IllegalStateException when no configured machine runs this OS.
        check(os in oses)
        return scopesForOperatingSystems.getOrPut(os) {
            val osModule = when (os) {
                // The OS-specific section of the config must be present once that OS is in use, or
                // checkNotNull throws.
                OperatingSystems.Windows -> WindowsOsModule(checkNotNull(appConfig.windows))
                OperatingSystems.Linux -> LinuxOsModule(checkNotNull(appConfig.linux))
                OperatingSystems.macOS -> MacOsModule(checkNotNull(appConfig.mac))
                else -> unreachable(os)
            }
            val m = OsModule(os)
            val scope = BeanScope.builder()
                .parent(base)
                .modules(m, osModule)
                .build()
            // Only tasks whose class belongs to the generic OsModule are labelled, e.g. "for
            // Windows"; tasks from the OS-specific module keep their existing label.
            scope.list(BuildTask::class.java).forEach {
                if (it.javaClass in m.classes()) it.taskExtraData["display-label"] = "for $os"
            }
            scope
        }
    }

    private fun scopeForMachine(machine: Machine): BeanScope {
        val machines = appConfig.machines
        // tasksForMachine reaches here without an active check, so an unconfigured machine fails
        // at this point.
        check(machine in machines)
        return scopesForMachines.getOrPut(machine) {
            val machineModule = when (machine.os) {
                OperatingSystems.Windows -> WindowsMachineModule()
                // Linux machines are cast to LinuxMachine to get their C library.
                OperatingSystems.Linux -> LinuxMachineModule((machine as LinuxMachine).cLibrary, machine)
                OperatingSystems.macOS -> MacMachineModule()
                else -> unreachable(machine.os)
            }
            val m = MachineModule(machine, machine.os, machine.cpu)
            // Asking for the OS scope as parent builds and caches it first when needed, and runs
            // its own check.
            val scope = BeanScope.builder()
                .parent(scopeForOperatingSystem(machine.os))
                .modules(m, machineModule)
                .build()
            // Generic MachineModule tasks get the OS and CPU, e.g. "for macOS ARM"; tasks from the
            // OS-specific machine module get only the CPU, e.g. "for Intel"; any other task is
            // left unlabelled here.
            scope.list(BuildTask::class.java).forEach {
                when {
                    (it.javaClass in m.classes()) -> it.taskExtraData["display-label"] = "for ${machine.os} " + shortDisplayName(machine.cpu)
                    (it.javaClass in machineModule.classes()) -> it.taskExtraData["display-label"] = "for " + shortDisplayName(machine.cpu)
                }
            }
            scope
        }
    }

    /**
     * AMD64 shows as "Intel" and AARCH64 as "ARM"; any architecture not listed falls back to its
     * displayName.
     */
    private fun shortDisplayName(arch: CPUArchitecture) = when (arch) {
        CPUArchitectures.X86 -> "Intel 32-bit"
        CPUArchitectures.AMD64 -> "Intel"
        CPUArchitectures.AARCH64 -> "ARM"
        else -> arch.displayName
    }
}
