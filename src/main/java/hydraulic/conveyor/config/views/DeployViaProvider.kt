/*
 * Supplies the delegate for a DeploymentTransport property, reading it under a key built from the
 * property name and failing when nothing is there.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class DeployViaProvider(
    private val config: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, DeployConfig.DeploymentTransport>> {
    /**
     * Runs once per delegated property at construction time, so DeployConfig cannot be built
     * without this key.
     */
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, DeployConfig.DeploymentTransport> {
        // For the via property no underscores are stripped, and the key is the kebab-cased name.
        val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

        // A null read becomes ConfigException.Missing, which carries the config's origin.
        val value = ConfigReaders.read(config, key, DeployViaType().type)
            ?: throw ConfigException.Missing(config.origin(), key)

        return DeployViaProperty(value)
    }
}
