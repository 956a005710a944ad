/*
 * Delegate that returns the value fixed at construction; getValue ignores both owner and property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class NotarizationControlOptOrValue<T, V>(
    private val value: V,
) : ReadOnlyProperty<T, V> {
    override operator fun getValue(thisRef: T, property: KProperty<*>) = value
}
