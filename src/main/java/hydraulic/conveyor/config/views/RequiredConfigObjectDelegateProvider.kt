/*
 * Supplies the delegate for a mandatory config-object property. The key derived from the property
 * name is read at initialization, and a null result raises ConfigException.Missing carrying the
 * config origin and key, so the owner cannot be built without it.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredConfigObjectDelegateProvider(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, ConfigObject>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, ConfigObject> {
        // Underscore prefixes are dropped before kebab-casing, so _foo and foo share a key.
        val kebab = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        val type = RequiredConfigObjectTypeHolder().type
        return RequiredConfigObjectProperty(ConfigReaders.read(config, kebab, type) ?: throw ConfigException.Missing(config.origin(), kebab))
    }
}
