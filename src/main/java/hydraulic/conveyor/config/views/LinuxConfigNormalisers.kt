package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigAsINIFile
import java.net.URI

/** Symlinks as a map from link to target: an object, or a list of "link -> target" strings. */
fun normaliseLinuxSymlinks(value: ConfigValue): Map<String, String> = when (value.valueType()) {
    // In the object form, keys are links and values are their targets, as text.
    ConfigValueType.OBJECT -> (value as ConfigObject).mapValues { it.value.unwrapped().toString() }
    // associate keeps the last entry, so a link listed twice takes its final target.
    ConfigValueType.LIST -> (value.unwrapped() as List<*>).associate { entry ->
        val parts = entry.toString().split("->")
        // "/usr/bin/app -> /opt/app" splits into two parts. A second arrow makes three parts and
        // fails here.
        require(parts.size == 2) { "A symlink must be written as \"link -> target\", not \"$entry\"." }
        // Spaces around the arrow are trimmed from both sides.
        parts[0].trim() to parts[1].trim()
    }
    else -> throw IllegalArgumentException("Symlinks must be an object or a list.")
}

/** systemd units: each key is a unit file name, its object the unit's sections. */
fun normaliseLinuxServices(services: Config): List<ConfigAsINIFile> =
    services.root().entries.sortedBy { it.key }.map { (name, unit) ->
        ConfigAsINIFile((unit as ConfigObject).toConfig(), listOf("Unit", "Service", "Install"), name, false, null)
    }

/** Debian mirrors must be HTTP(S) URLs of directories, ending with a slash. */
fun normaliseLinuxMirrors(mirrors: List<URI>): Boolean =
    mirrors.isNotEmpty() && mirrors.all { it.scheme in setOf("http", "https") && it.path.endsWith("/") }
