/*
 * Provides the delegate for a sorted set of Machine values. It reads the raw value under a key
 * derived from the property name and converts it with the supplied function. Reading happens once,
 * when the owner is constructed, so later property accesses reuse the converted result. An absent
 * key becomes ConfigException.Missing, and a converter failure becomes ConfigException.BadValue.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import dev.hydraulic.types.machines.Machine
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import java.util.SortedSet
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MachineSetProvider(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> Any?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, SortedSet<Machine>>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, SortedSet<Machine>> {
        val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

        val value = ConfigReaders.read(config, key, type)
            ?: throw ConfigException.Missing(config.origin(), key)

        // The converter returns Any?, and this code does not check that the result is a SortedSet
        // before passing it to MachineSetProperty.
        val converted = try {
            convert(value)
        } catch (e: Exception) {
            // The original exception is kept as the cause, and its message is reused when present.
            throw ConfigException.BadValue(
                config.getValue(key).origin(),
                key,
                e.message ?: "$key failed validation (${e.javaClass.simpleName})",
                e
            )
        }
        return MachineSetProperty(converted)
    }
}
