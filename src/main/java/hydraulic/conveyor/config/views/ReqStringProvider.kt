/*
 * Builds the delegate for a required String property. The value is read from thisReq under the
 * kebab-cased property name as soon as the delegate is provided.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class ReqStringProvider(
    private val thisReq: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // Every access returns this single value read up front. If the read yields null,
        // ConfigException.Missing is thrown with the key and thisReq's origin.
        return ReqStringValueProperty(
                thisReq.read(key, typeTokenOf<String>().type)
                        ?: throw ConfigException.Missing(thisReq.origin(), key),
        )
    }
}
