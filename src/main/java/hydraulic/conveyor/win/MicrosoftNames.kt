package hydraulic.conveyor.win

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

/** The architecture as Windows package names and manifests spell it (`ProcessorArchitecture`). */
fun getMicrosoftName(cpu: CPUArchitecture): String = when (cpu) {
    CPUArchitectures.AMD64 -> "x64"
    CPUArchitectures.AARCH64 -> "arm64"
    else -> throw IllegalArgumentException("Windows packages are not made for $cpu")
}

/**
 * Without this name the getter would compile to getMicrosoftName(CPUArchitecture) and clash with
 * the function above.
 */
@get:JvmName("microsoftName")
val CPUArchitecture.microsoftName: String get() = getMicrosoftName(this)
