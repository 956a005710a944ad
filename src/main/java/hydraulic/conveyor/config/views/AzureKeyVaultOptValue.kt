package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * An Optional field holding a value that has already been pre-read.
 */
class AzureKeyVaultOptValue<T, V> (private val value: Any?) : ReadOnlyProperty<T, V?> {
    operator override fun getValue(thisRef: T, property: KProperty<*>): V? {
        // Unchecked cast of the pre-read value; a null read stays null for the optional field.
        return value as V
    }
}
