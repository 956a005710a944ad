package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Delegator for Optional fields with default
 * - The value is either read up front or looked up on each access, depending on [preread].
 * - A missing value falls back to [default].
 * - Internally, field name is kebab cased, with leading underscores dropped.
 */
class OptOrDefaultProvider<out T, out D>(
    private val preread: Boolean,
    private val config: Config,
    private val default: Boolean
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Boolean> {
        val k = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            // A null read falls back to default, so the pre-read delegate always holds a non-null
            // Boolean.
            val v: Boolean = ConfigReaders.read<Boolean>(config, k, OptOrDefaultType().type) ?: default
            OptOrDefaultValue(v)
        } else OptOrDefaultLookup(
            config, k, default
        )
    }
}
