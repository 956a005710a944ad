/*
 * Returns the value given at construction on every access, with no cast or null check.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptOrDefaultValue<T, V>(
    private val value: V,
) : ReadOnlyProperty<T, V> {
    override operator fun getValue(thisRef: T, property: KProperty<*>) = value
}
