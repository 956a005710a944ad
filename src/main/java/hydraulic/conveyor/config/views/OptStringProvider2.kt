/*
 * Follows the same steps as OptStringProvider for a nullable String on thisOpt. The result is
 * wrapped in OptString2ValueProperty or OptString2FallbackProperty instead.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptStringProvider2(
    private val preread: Boolean,
    private val thisOpt: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // A property named _buildName reads build-name. The preread flag alone picks between an
        // already-read value and the unread config and key.
        return if (preread) OptString2ValueProperty(thisOpt.read(key, typeTokenOf<String?>().type))
        else OptString2FallbackProperty(thisOpt, key)
    }
}
