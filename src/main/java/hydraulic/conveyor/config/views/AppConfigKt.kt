package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import hydraulic.config.BaseConfigView
import hydraulic.factory.config.InputDefinition

val KEYS_WITH_CREDENTIALS = setOf(
    "app.mac.notarization.app-specific-password",
    "app.signing-key",
    "app.mac.signing-key",
    "app.windows.signing-key",
    "app.site.github.oauth-token",
    "app.site.s3.access-key-id",
    "app.site.s3.secret-access-key",
    "app.site.move-from.s3.access-key-id",
    "app.site.move-from.s3.secret-access-key",
    "conveyor.license-key",
)

val SUPPORTED_THEMES = setOf("light", "dark")

private const val UNKNOWN_JDK_VENDOR_WARNING_TAG = "unknown-jdk-vendor:"

/**
 * Returns null when the config has no entry for this machine; a machine without a CPU is rejected
 * first.
 */
fun Config.inputsFor(machine: Machine, initialOrigin: ConfigOrigin): List<InputDefinition>? {
    if (machine.cpu == null)
        throw IllegalArgumentException("Specified machine must include the CPU type.")

    val keyName = machine.toString()

    if (!hasPath(keyName))
        return null

    // Prefers the origin URL's path, falling back to its file name, and fails if the origin has
    // neither.
    val callerName = initialOrigin.url()?.path
        ?: initialOrigin.filename()
        ?: error("Bad origin: $initialOrigin")

    // Errors are reported under the last path segment of the caller's origin, e.g.
    // "/a/b/conveyor.conf" gives "conveyor.conf".
    return BaseConfigView.rethrowErrors(callerName.substringAfterLast('/')) {
        InputDefinition.fromConfig("$keyName.inputs", this)
    }
}
