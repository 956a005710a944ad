/*
 * Turns the windows.updates config value into an update setting: an object becomes a configured
 * updates value, a string picks a fixed mode, and null or the string "none" yields no updates.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.utils.error.UserError

internal object UpdatesParser : (ConfigValue) -> WindowsConfig.Updates? {
    /**
     * Dispatches on the value's type; lists, numbers and booleans fall through to the final else
     * and are rejected.
     */
    override fun invoke(value: ConfigValue): WindowsConfig.Updates? =
        when {
            value.valueType() == ConfigValueType.OBJECT -> WindowsConfig.UpdatesImpl((value as ConfigObject).toConfig())
            value.valueType() == ConfigValueType.NULL -> null
            value.valueType() == ConfigValueType.STRING -> {
                val mode =
                    try {
                        // Matching ignores case, so "Background" and "BACKGROUND" both map to
                        // BACKGROUND; any unknown text makes valueOf throw, which becomes a
                        // user-facing error.
                        AppConfig.UpdatesMode.valueOf((value.unwrapped() as String).uppercase())
                    } catch (ex: IllegalArgumentException) {
                        throw UserError(
                            "Unknown windows.update mode ${value.unwrapped()}, should be " +
                                "either \"background\", \"aggressive\" or \"none\"",
                        )
                    }
                when (mode) {
                    AppConfig.UpdatesMode.BACKGROUND -> WindowsConfig.BackgroundUpdates()
                    AppConfig.UpdatesMode.AGGRESSIVE -> WindowsConfig.AggressiveUpdates()
                    // Gives the same result as an explicit config null.
                    AppConfig.UpdatesMode.NONE -> null
                }
            }
            else -> throw UserError("The windows.updates key should be one of: \"background\", \"aggressive\", \"none\", null or an object.")
        }
}
