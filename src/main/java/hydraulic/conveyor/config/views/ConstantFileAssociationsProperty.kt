/*
 * Delegates a property to a list of MacConfig file associations fixed at construction, so every
 * read returns that same list without reading any config.
 */
package hydraulic.conveyor.config.views

import hydraulic.conveyor.config.views.MacConfig.FileAssociation
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the value converted when the delegate was created.
 */
class ConstantFileAssociationsProperty(private val converted: List<FileAssociation>) :
    ReadOnlyProperty<Any?, List<FileAssociation>> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): List<FileAssociation> {
        return converted
    }
}
