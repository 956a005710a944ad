/*
 * Returns the converted value it was built with, as V?, on every property read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FileAssociationOptAndConvert2Value<T, V>(
    private val converted: Any?
):ReadOnlyProperty<Any?, V?> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): V? = converted as V?
}
