package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigObject
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the value read when the delegate was created. The cast is unchecked for generic types.
 */
class RequiredConfigObjectProperty(private val converted: Any?) :
    ReadOnlyProperty<Any?, ConfigObject> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): ConfigObject {
        // ConfigObject is not generic, so the cast is checked, and a null or other type throws on
        // every read.
        return converted as ConfigObject
    }
}
