package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the value converted when the delegate was created.
 */
class ConvertedValueProperty<D>(private val converted: D) :
    ReadOnlyProperty<Any?, D> {
    /**
     * The conversion is done once, when the delegate is built.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): D {
        return converted
    }
}
