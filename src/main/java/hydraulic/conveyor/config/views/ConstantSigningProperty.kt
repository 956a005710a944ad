package hydraulic.conveyor.config.views

import hydraulic.conveyor.config.views.MacConfig.SigningConfig
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the value converted when the delegate was created.
 */
class ConstantSigningProperty(private val converted: SigningConfig?) :
    ReadOnlyProperty<Any?, SigningConfig?> {
    /**
     * Null means there is no signing config; the same object is returned on every read.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): SigningConfig? {
        return converted
    }
}
