package hydraulic.conveyor.config.views

import dev.hydraulic.types.machines.Machine
import java.util.SortedSet
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the value read when the delegate was created. The cast is unchecked for generic types.
 */
class MachineSetProperty(private val converted: Any?) :
    ReadOnlyProperty<Any?, SortedSet<Machine>> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): SortedSet<Machine> {
        // Only SortedSet is checked. The Machine element type is erased, so a wrong element fails
        // where it is used.
        return converted as SortedSet<Machine>
    }
}
