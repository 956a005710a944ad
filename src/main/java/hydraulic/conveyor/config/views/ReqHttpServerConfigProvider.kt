/*
 * Provides the delegate for a mandatory HTTPServerConfig property. The key comes from the property
 * name without leading underscores, in kebab case, and the value is read eagerly from thisReq.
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

internal class ReqHttpServerConfigProvider(
    private val thisReq: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, HTTPServerConfig>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, HTTPServerConfig> {
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // The non-null type token is used, yet the result is still null-checked. A null result
        // becomes ConfigException.Missing naming thisReq's origin and the key, which is reported
        // during initialisation.
        return ReqHttpServerConfigValueProperty(
                thisReq.read(key, typeTokenOf<HTTPServerConfig>().type)
                        ?: throw ConfigException.Missing(thisReq.origin(), key),
        )
    }
}
