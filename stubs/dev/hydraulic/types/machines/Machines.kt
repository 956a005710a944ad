// Stand-in for the maker's types library (dev.hydraulic.types.machines): only the members this program calls.
package dev.hydraulic.types.machines

import java.net.URI
import java.util.Locale

interface OperatingSystem {
    /** The name used in config keys, e.g. "mac". */
    val identifier: String
    val displayName: String
}

@Suppress("EnumEntryName")
enum class OperatingSystems(override val identifier: String, override val displayName: String) : OperatingSystem {
    Windows("windows", "Windows"),
    macOS("mac", "macOS"),
    Linux("linux", "Linux");

    override fun toString() = displayName
}

interface CPUArchitecture {
    /** The name used in config keys, e.g. "amd64". */
    val identifier: String
    val displayName: String

    companion object {
        /** Accepts the identifier or a common alias (x86_64, x64, arm64, i386 ...); null when unknown. */
        @JvmStatic
        fun from(name: String): CPUArchitecture? = name.lowercase(Locale.ROOT).let { n ->
            CPUArchitectures.entries.firstOrNull { n == it.identifier || n in it.aliases }
        }
    }
}

enum class CPUArchitectures(override val identifier: String, override val displayName: String, internal vararg val aliases: String) : CPUArchitecture {
    X86("x86", "Intel 32-bit", "i386", "i486", "i586", "i686"),
    AMD64("amd64", "Intel 64-bit", "x86_64", "x64", "x86-64"),
    AARCH64("aarch64", "ARM 64-bit", "arm64"),
    ARM7("arm7", "ARM 32-bit", "arm", "armv7", "armv7l", "armhf"),
    UNKNOWN("unknown", "Unknown");
}

interface CLibrary {
    val identifier: String
}

enum class CLibraries(override val identifier: String) : CLibrary {
    GLIBC("glibc"),
    MUSLC("muslc");
}

/**
 * An operating system on a CPU. [toString] gives the config key: "windows.amd64", "mac.aarch64", and for
 * Linux "linux.amd64", or "linux.amd64.muslc" when the C library isn't glibc.
 */
open class Machine protected constructor(val os: OperatingSystem, val cpu: CPUArchitecture) : Comparable<Machine> {
    val isMacARM64 get() = os == OperatingSystems.macOS && cpu == CPUArchitectures.AARCH64
    val isWindowsARM64 get() = os == OperatingSystems.Windows && cpu == CPUArchitectures.AARCH64
    val isLinuxARM64 get() = os == OperatingSystems.Linux && cpu == CPUArchitectures.AARCH64

    /** Whether packages can be made for this kind of machine at all: 64-bit Intel or ARM. */
    val isSupported get() = cpu == CPUArchitectures.AMD64 || cpu == CPUArchitectures.AARCH64

    /**
     * Where the zipped app of version [appVersion] for this machine lies on the download [site]:
     * `<os>-<cpu>-<version>.zip`, with the version's last component (the revision) left out when [skipRevision] is set.
     */
    fun artifactURL(site: URI, appVersion: String, skipRevision: Boolean): URI =
        site.resolve("${os.identifier}-${cpu.identifier}-${if (skipRevision) appVersion.substringBeforeLast('.') else appVersion}.zip")

    override fun toString() = "${os.identifier}.${cpu.identifier}"
    override fun equals(other: Any?) = other is Machine && toString() == other.toString()
    override fun hashCode() = toString().hashCode()
    override fun compareTo(other: Machine) = toString().compareTo(other.toString())

    companion object {
        @JvmField val WINDOWS_AMD64 = Machine(OperatingSystems.Windows, CPUArchitectures.AMD64)
        @JvmField val WINDOWS_AARCH64 = Machine(OperatingSystems.Windows, CPUArchitectures.AARCH64)
        @JvmField val MACOS_AMD64 = Machine(OperatingSystems.macOS, CPUArchitectures.AMD64)
        @JvmField val MACOS_AARCH64 = Machine(OperatingSystems.macOS, CPUArchitectures.AARCH64)
        @JvmField val LINUX_AMD64: Machine = LinuxMachine(CPUArchitectures.AMD64, CLibraries.GLIBC)
        @JvmField val LINUX_AARCH64: Machine = LinuxMachine(CPUArchitectures.AARCH64, CLibraries.GLIBC)

        /** Linux machines are glibc ones. */
        @JvmStatic
        fun of(os: OperatingSystem, cpu: CPUArchitecture): Machine =
            if (os == OperatingSystems.Linux) LinuxMachine(cpu, CLibraries.GLIBC) else Machine(os, cpu)

        /** The machine this program runs on. */
        @JvmStatic
        fun current(): Machine {
            val name = System.getProperty("os.name").lowercase(Locale.ROOT)
            val os = when {
                name.startsWith("windows") -> OperatingSystems.Windows
                name.startsWith("mac") -> OperatingSystems.macOS
                else -> OperatingSystems.Linux
            }
            return of(os, CPUArchitecture.from(System.getProperty("os.arch")) ?: CPUArchitectures.UNKNOWN)
        }

        /**
         * Parses "os[.cpu[.clibrary]]", e.g. "mac", "linux.aarch64", "linux.amd64.muslc". When the CPU is
         * left out and [expandWildcards] is set, every 64-bit CPU is meant.
         */
        @JvmStatic
        fun parseAll(spec: String, expandWildcards: Boolean): List<Machine> {
            val parts = spec.trim().lowercase(Locale.ROOT).split('.')
            val os = OperatingSystems.entries.firstOrNull { it.identifier == parts[0] || it.name.lowercase(Locale.ROOT) == parts[0] }
            require(os != null && parts.size <= (if (os == OperatingSystems.Linux) 3 else 2)) { "Unknown machine: $spec" }
            val cpus = if (parts.size > 1)
                listOf(requireNotNull(CPUArchitecture.from(parts[1])) { "Unknown CPU architecture in machine $spec" })
            else if (expandWildcards)
                listOf(CPUArchitectures.AMD64, CPUArchitectures.AARCH64)
            else
                throw IllegalArgumentException("No CPU architecture in machine $spec")
            val cLibrary = parts.getOrNull(2)?.let { c ->
                requireNotNull(CLibraries.entries.firstOrNull { it.identifier == c }) { "Unknown C library in machine $spec" }
            } ?: CLibraries.GLIBC
            return cpus.map { if (os == OperatingSystems.Linux) LinuxMachine(it, cLibrary) else Machine(os, it) }
        }
    }
}

class LinuxMachine(cpu: CPUArchitecture, val cLibrary: CLibrary) : Machine(OperatingSystems.Linux, cpu) {
    override fun toString() = super.toString() + if (cLibrary == CLibraries.GLIBC) "" else "." + cLibrary.identifier

    companion object {
        @JvmStatic
        fun of(cpu: CPUArchitecture, cLibrary: CLibrary) = LinuxMachine(cpu, cLibrary)
    }
}
