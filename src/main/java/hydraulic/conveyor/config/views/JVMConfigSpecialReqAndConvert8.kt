/*
 * Supplies the delegate for a read-only JVMConfig.Windows property. When the property is declared,
 * it reads the config value at a kebab-case key derived from the property name and converts it.
 * The delegate then returns that single result on every read, so a missing key or a failed
 * conversion throws before the property is ever read.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigOrigin
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMConfigSpecialReqAndConvert8<T : Any, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (T) -> JVMConfig.Windows
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, JVMConfig.Windows>> {

    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, JVMConfig.Windows> {
        // Leading underscores of the property name are not part of the config key.
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // A null read means the key is absent, so this reports the origin of the whole config.
        val raw = config.read(key, type) ?: throw ConfigException.Missing(config.origin(), key)
        val converted = try {
            @Suppress("UNCHECKED_CAST")
            convert(raw as T)
        } catch (e: Exception) {
            // Uses the failing key's own origin, so the error points at where that value was set.
            val origin: ConfigOrigin = config.getValue(key).origin()
            val message = e.message ?: "$key failed validation (${e.javaClass.simpleName})"
            throw ConfigException.BadValue(origin, key, message, e)
        }
        // The conversion runs once, and later reads only return the stored result.
        return ReadOnlyProperty { _, _ -> converted }
    }
}
