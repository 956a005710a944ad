package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the value read when the delegate was created.
 */
class JVMConfigLauncherSpecialOptOrDefault1Preread(
    private val value: Any?,
) : ReadOnlyProperty<Any?, List<String>> {
    /**
     * Only the List itself is checked; the element types are not.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun getValue(thisRef: Any?, property: KProperty<*>) = value as List<String>
}
