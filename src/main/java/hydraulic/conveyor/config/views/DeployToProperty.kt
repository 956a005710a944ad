package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the value read when the delegate was created. The cast is unchecked for generic types.
 */
class DeployToProperty(private val converted: Any?) :
    ReadOnlyProperty<Any?, List<String>> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): List<String> {
        // Only the List is checked; its elements aren't, so a non-String element fails later,
        // where it is used.
        return converted as List<String>
    }
}
