/*
 * Builds the delegate for a JVMConfig property in three steps. It derives a kebab-case key from
 * the property name, reads it with the given reflective type, then runs the converter. A null read
 * throws Missing, and a throwing converter throws BadValue.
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

class JvmConfigProvider(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> Any?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, JVMConfig>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, JVMConfig> {
        // Leading underscores are removed first, so _jvm and jvm map to the same key.
        val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

        val value = ConfigReaders.read(config, key, type)
            ?: throw ConfigException.Missing(config.origin(), key)

        // Errors that are not Exceptions are not caught here and propagate unchanged.
        val converted = try {
            convert(value)
        } catch (e: Exception) {
            // config.getValue(key) is reached only after a non-null read, and its origin locates
            // the bad value in the source config.
            throw ConfigException.BadValue(
                config.getValue(key).origin(),
                key,
                e.message ?: "$key failed validation (${e.javaClass.simpleName})",
                e
            )
        }
        return JvmConfigProperty(converted)
    }
}
