package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Delegate provider for a required config value: the key is resolved and checked once, when the
 * delegated property is created, not on each read.
 */
class ReqAndConvertProvider<T, D>(private val config: Config, private val type: Type, private val convert: (Any) -> D) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, D>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, D> {
        // The config key is the property name without leading underscores, in kebab case.
        // Leading underscores are dropped before kebab-casing, so "_fooBar" maps to "foo-bar".
        val configKey = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // A missing key fails here, with the origin of the whole config since the key itself has
        // none.
        val value = read(config, configKey, type) ?: throw ConfigException.Missing(config.origin(), configKey)
        // Conversion failures are reported against the origin of the offending value.
        try {
            // Conversion runs eagerly, so a bad value fails when the owning object is built, not
            // on first access. Every read returns the same value converted once.
            return ConvertedValueProperty(convert(value))
        } catch (x: Exception) {
            // The error points at where the bad value was written, and falls back to a generic
            // message when the exception has none.
            val origin = config.getValue(configKey).origin()
            throw ConfigException.BadValue(origin, configKey, x.message ?: "$configKey failed validation (${x.javaClass.simpleName})", x)
        }
    }
}
