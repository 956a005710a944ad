/*
 * Reads a config value by a key derived from the property name and passes it through a
 * caller-supplied converter. The result is wrapped as an ElectronConfig delegate. A missing value
 * and a converter failure both surface as ConfigException. The type and convert pair is chosen by
 * the caller; this class only applies them in order.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ElectronConfigProvider(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> Any?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, ElectronConfig>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, ElectronConfig> {
        val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

        val value = ConfigReaders.read(config, key, type)
            ?: throw ConfigException.Missing(config.origin(), key)

        // Any Exception thrown by convert is rethrown as BadValue, using the origin of the value
        // at that key so the error points at the offending setting.
        val converted = try {
            convert(value)
        } catch (e: Exception) {
            throw ConfigException.BadValue(
                config.getValue(key).origin(),
                key,
                e.message ?: "$key failed validation (${e.javaClass.simpleName})",
                e
            )
        }
        return ElectronConfigProperty(converted)
    }
}
