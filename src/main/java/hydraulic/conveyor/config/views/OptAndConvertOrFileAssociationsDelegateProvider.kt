/*
 * Supplies a delegate for a file-associations list property: the key derived from the property
 * name is read once, converted, and frozen into a constant delegate. Conversion failures are
 * rethrown as BadValue for that key.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.config.views.MacConfig.FileAssociation
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptAndConvertOrFileAssociationsDelegateProvider(
    private val config: Config,
    private val type: Type,
    private val defaultValue: List<FileAssociation>,
    private val convert: (Any) -> List<FileAssociation>?
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<FileAssociation>>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, List<FileAssociation>> {
        val kebab = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        val rawValue = ConfigReaders.read<Any?>(config, kebab, type)
        // Absent key skips conversion and uses the default directly.
        val value: List<FileAssociation>? = if (rawValue != null) {
            try {
                convert(rawValue)
            } catch (e: Exception) {
                // If the exception has no message, one is built from the key and exception class
                // name.
                val msg = e.message ?: "$kebab failed validation (${e.javaClass.simpleName})"
                throw ConfigException.BadValue(kebab, msg, e)
            }
        } else defaultValue
        // The elvis also covers convert returning null for a present value, so the delegate never
        // holds null; both an absent key and a null conversion end as defaultValue.
        return ConstantFileAssociationsProperty(value ?: defaultValue)
    }
}
