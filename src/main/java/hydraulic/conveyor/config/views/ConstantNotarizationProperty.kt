package hydraulic.conveyor.config.views

import hydraulic.conveyor.config.views.MacConfig.NotarizationConfig
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Read-only delegate returning the NotarizationConfig fixed at construction, possibly null,
 * whatever the owner object or property asked about.
 */
class ConstantNotarizationProperty(private val converted: NotarizationConfig?) :
    ReadOnlyProperty<Any?, NotarizationConfig?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): NotarizationConfig? {
        return converted
    }
}
