package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.CPUArchitecture

/**
 * Builds a key such as "debianAmd64" from an identifier "amd64" by uppercasing only its first
 * character.
 */
fun debianDownloadName(cpu: CPUArchitecture): String {
    val identifier = cpu.identifier
    val identifierCapitalized = identifier.replaceFirstChar(Char::uppercaseChar)

    return "debian$identifierCapitalized"
}
