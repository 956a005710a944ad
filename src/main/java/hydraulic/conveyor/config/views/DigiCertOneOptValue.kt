/*
 * Returns the value it was built with on every read; null reads as null.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class DigiCertOneOptValue<T, V> (private val value: Any?) : ReadOnlyProperty<T, V?> {
    operator override fun getValue(thisRef: T, property: KProperty<*>): V? {
        // V is erased, so a mismatched value fails only where it is used.
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
