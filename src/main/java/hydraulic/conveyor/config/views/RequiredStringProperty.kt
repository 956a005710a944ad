package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the value read when the delegate was created. The cast is unchecked for generic types.
 */
class RequiredStringProperty(private val converted: Any?) :
    ReadOnlyProperty<Any?, String> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): String {
        // Checked cast: a null or non-String value throws on every read.
        return converted as String
    }
}
