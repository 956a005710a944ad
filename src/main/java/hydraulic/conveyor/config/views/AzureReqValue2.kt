/*
 * Every getValue returns the stored value as V; erasure leaves that cast unchecked at this point.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class AzureReqValue2<T, V>(
    private val value: Any
) : ReadOnlyProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V =
        value as V
}
