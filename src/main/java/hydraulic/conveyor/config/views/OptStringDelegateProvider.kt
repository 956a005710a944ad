/*
 * Supplies the delegate for an optional string property, choosing by preread between reading now
 * and passing the key to a lazy delegate.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptStringDelegateProvider(private val preread: Boolean, private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
        // Leading underscores are stripped, so _name and name map to one key.
        val kebab = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            val type = OptStringTypeHolder().type
            val rawValue = ConfigReaders.read(config, kebab, type)
            // A missing key is held as null, not replaced by a default.
            PrereadStringProperty(rawValue)
        } else {
            // Without preread, only config and key are stored; no read occurs here.
            LazyStringProperty(config, kebab)
        }
    }
}
