/*
 * Property delegate returning one stored, possibly null, value on every read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMConfigSpecialOptAndConvertOr2Value<T, V>(
    private val converted: V?
):ReadOnlyProperty<Any?, V?> {
    /**
     * Owner and property are ignored; each read yields the same stored value.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): V? = converted
}
