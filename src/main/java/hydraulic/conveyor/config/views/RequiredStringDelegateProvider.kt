/*
 * Supplies the delegate for a mandatory string property, reading its kebab-case key once at
 * initialization and raising ConfigException.Missing with the config's origin when the read yields
 * null.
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

class RequiredStringDelegateProvider(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String> {
        // Leading underscores are removed so prefixed and plain names read the same key.
        val kebab = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        val type = RequiredStringTypeHolder().type
        return RequiredStringProperty(ConfigReaders.read(config, kebab, type) ?: throw ConfigException.Missing(config.origin(), kebab))
    }
}
