/*
 * Supplies the delegate for a list-of-strings property by reading the config under a key derived
 * from the property's name.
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

class DeployToProvider(
    private val config: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    /**
     * Kotlin calls this while the owning object is constructed, so a missing key fails
     * construction rather than the first read.
     */
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, List<String>> {
        // Leading underscores are dropped before kebab-casing, so a property named _to reads the
        // same key as to.
        val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

        val value = ConfigReaders.read(config, key, DeployToType().type)
            ?: throw ConfigException.Missing(config.origin(), key)

        return DeployToProperty(value)
    }
}
