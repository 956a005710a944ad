package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the value read when the delegate was created. The cast is unchecked for generic types.
 */
class ElectronConfigProperty(private val converted: Any?) :
    ReadOnlyProperty<Any?, ElectronConfig> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): ElectronConfig {
        // A value of another type, or null, makes every read of this property throw.
        return converted as ElectronConfig
    }
}
