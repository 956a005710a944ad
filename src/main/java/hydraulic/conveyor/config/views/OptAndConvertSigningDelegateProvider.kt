/*
 * Supplies a delegate for an optional signing property by reading the key derived from the
 * property name once, converting it to a SigningConfig, and freezing the result in a constant
 * delegate. Unlike the notarization variant, the converter itself may return null, so the held
 * value can be null either because the key is absent or because conversion mapped the present
 * value to null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.config.views.MacConfig.SigningConfig
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptAndConvertSigningDelegateProvider(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> SigningConfig?
) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, SigningConfig?>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, SigningConfig?> {
        val kebab = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        val rawValue = ConfigReaders.read<Any?>(config, kebab, type)
        val value: SigningConfig? = if (rawValue != null) {
            try {
                convert(rawValue)
            } catch (e: Exception) {
                val msg = e.message ?: "$kebab failed validation (${e.javaClass.simpleName})"
                // Any converter exception becomes BadValue tagged with the key, keeping the cause.
                throw ConfigException.BadValue(kebab, msg, e)
            }
        } else null
        return ConstantSigningProperty(value)
    }
}
