/*
 * Produces the delegate for a required String setting, deriving the config path from the property
 * name and wrapping the result in DigiCertReqValue1.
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

internal class DigiCertReqProvider1<T, D>(
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {

    /**
     * Runs once per delegated property, at initialization. A null read throws
     * ConfigException.Missing then, so a missing setting fails as the property is initialized.
     */
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> =
        property.name
            .dropWhile { it == '_' } // leading underscores are not part of the config key
            .toCasingStyle(CasingStyle.KEBAB_CASE)
            .let {
                config.read<String?>(
                    path = it,
                    typeRef = DigiCertReqType1().type
                ) ?: throw ConfigException.Missing(config.origin(), it)
            }
            .let { DigiCertReqValue1(it) }
}
