/*
 * Builds a delegate for an optional String setting. The config path is the property name with its
 * leading underscores removed and passed through toCasingStyle. When preread is set, the value is
 * read once, at delegate creation. Otherwise the config and path go to AwsOptLazy without being
 * read here.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class AwsOptProvider<T, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {

    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> =
        property.name
            .dropWhile { it == '_' } // leading underscores are not part of the config key
            .toCasingStyle(CasingStyle.KEBAB_CASE)
            .let {
                // A null from read is kept and wrapped in AwsOptPresent, so an absent setting is
                // not an error on this branch.
                if (preread) {
                    val value = config.read<String?>(
                        path = it,
                        typeRef = AwsOptType().type
                    )
                    AwsOptPresent(value)
                } else {
                    AwsOptLazy(config, it)
                }
            }
}
