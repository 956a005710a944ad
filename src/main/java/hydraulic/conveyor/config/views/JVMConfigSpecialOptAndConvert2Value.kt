package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds a value that was already converted. Each read returns the same instance.
 */
class JVMConfigSpecialOptAndConvert2Value(
    private val converted: List<JVMConfig.Launcher>?
):ReadOnlyProperty<Any?, List<JVMConfig.Launcher>?> {
    /**
     * Returns the stored list as it is, null included. There is no cast, so a read cannot fail.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): List<JVMConfig.Launcher>? = converted
}
