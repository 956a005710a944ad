/*
 * Supplies a delegate for an optional notarization property by reading the config key derived from
 * the property name, converting it and wrapping the result in a delegate holding that constant.
 * The read and conversion run once in provideDelegate, when the property is initialized, so a bad
 * value fails construction of the owner rather than a later access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.config.views.MacConfig.NotarizationConfig
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptAndConvertNotarizationDelegateProvider(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> NotarizationConfig
) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, NotarizationConfig?>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, NotarizationConfig?> {
        // Leading underscores are dropped before case conversion, so properties named _foo and foo
        // read the same key.
        val kebab = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        val rawValue = ConfigReaders.read<Any?>(config, kebab, type)
        val value: NotarizationConfig? = if (rawValue != null) {
            try {
                convert(rawValue)
            } catch (e: Exception) {
                // A message-less exception gets one naming the key and exception class; the
                // original stays attached as cause.
                val msg = e.message ?: "$kebab failed validation (${e.javaClass.simpleName})"
                throw ConfigException.BadValue(kebab, msg, e)
            }
        } else null
        // An absent key leaves the delegate holding null.
        return ConstantNotarizationProperty(value)
    }
}
