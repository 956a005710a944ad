/*
 * Reads a required config value eagerly when the delegate is provided, converts it to a String and
 * wraps it in a fixed-value delegate. A null read raises ConfigException.Missing with the config's
 * origin; any exception from convert becomes BadValue pointing at the value's own origin.
 */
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

class JVMConfigMacSpecialReqAndConvert2<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (T) -> String
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String> {
        // Leading underscores are not part of the config key.
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // Reading happens before convert, so a missing key never reaches the converter.
        val value: T = read(config, name, type) ?: throw ConfigException.Missing(config.origin(), name)
        val result =JVMConfigMacSpecialReqAndConvert2Value(
            try {
                convert(value)
            } catch (ex: Exception) {
                // Without a cause message the text names the key and exception class, e.g.
                // "bundle-id failed validation (IllegalArgumentException)".
                throw ConfigException.BadValue(
                    config.getValue(name).origin(),
                    name,
                    ex.message ?: "$name failed validation (${ex.javaClass.simpleName})",
                    ex
                )
            }
        )
        return result
    }
}
