/*
 * Maps a signing setting's value to a SigningConfig: a true flag, boolean or string, yields one
 * built on an empty Config, false yields null, an object becomes the signing settings, and any
 * other type fails with BadValue under app.mac.sign.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.conveyor.config.views.MacConfig.SigningConfig

internal object SigningConfigFactory : Function1<ConfigValue, SigningConfig?> {
    override fun invoke(value: ConfigValue): SigningConfig? =
        when (value.valueType()) {
            ConfigValueType.STRING -> {
                // Kotlin's toBoolean is true only for "true" ignoring case, so "yes" or "1" turn
                // signing off instead of failing.
                val bool = (value.unwrapped() as String).toBoolean()
                if (bool) SigningConfig(ConfigFactory.empty()) else null
            }

            ConfigValueType.BOOLEAN -> {
                val bool = value.unwrapped() as Boolean
                if (bool) SigningConfig(ConfigFactory.empty()) else null
            }

            ConfigValueType.OBJECT -> {
                // The object's fields become the settings Config.
                SigningConfig((value as ConfigObject).toConfig())
            }

            else -> throw ConfigException.BadValue(value.origin(),
                "app.mac.sign", "Must be either a boolean or object.")
        }
}
