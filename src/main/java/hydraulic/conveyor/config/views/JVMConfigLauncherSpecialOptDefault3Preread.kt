package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the value read when the delegate was created.
 */
class JVMConfigLauncherSpecialOptDefault3Preread(
    private val value: Any?,
) : ReadOnlyProperty<Any?, Boolean> {
    /**
     * A null or non-Boolean value throws when it is read, not when it is stored.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun getValue(thisRef: Any?, property: KProperty<*>) = value as Boolean
}
