package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds a value that was already converted. Each read returns the same instance.
 */
class JVMConfigMacSpecialReqAndConvert2Value(
    private val converted: String
):ReadOnlyProperty<Any?, String> {
    /**
     * Conversion happened before construction, so reads do no work and cannot fail.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): String = converted
}
