/*
 * Supplies the delegate for a required DeployConfig property. The value is always read from
 * thisReq when the delegate is created, and there is no preread switch.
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

internal class ReqDeployConfigProvider(
    private val thisReq: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, DeployConfig>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, DeployConfig> {
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // A null read throws ConfigException.Missing tagged with thisReq's origin. A missing key
        // therefore fails while the owning object is being built, instead of surfacing later as a
        // null.
        return ReqDeployConfigValueProperty(
                thisReq.read(key, typeTokenOf<DeployConfig>().type)
                        ?: throw ConfigException.Missing(thisReq.origin(), key),
        )
    }
}
