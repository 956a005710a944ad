/*
 * Reads an optional config value eagerly, converts it to a list of launchers and wraps the result,
 * which may be null, in a fixed-value delegate. Exceptions thrown by convert are rethrown as
 * ConfigException.BadValue carrying the key and message.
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

class JVMConfigSpecialOptAndConvert2<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (T) -> List<JVMConfig.Launcher>
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<JVMConfig.Launcher>?>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, List<JVMConfig.Launcher>?> {
        // Leading underscores are not part of the config key.
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // Null here means the read found nothing to convert; the property then stays null instead
        // of failing.
        val value2: T? = read(config, name, type)
        val result =
            JVMConfigSpecialOptAndConvert2Value(
                try {
                    // The safe call skips convert entirely for a null value, so convert only ever
                    // receives non-null input.
                    value2?.let(convert)
                } catch (ex: Exception) {
                    // This BadValue is built from the key and message only, with no origin
                    // attached.
                    throw ConfigException.BadValue(
                        name,
                        ex.message ?: "$name failed validation (${ex.javaClass.simpleName})",
                        ex
                    )
                }
            )
        return result
    }
}
