/*
 * Works like the String providers but yields a Path: the setting is read as Path? using
 * DigiCertReqType2's type and wrapped in DigiCertReqValue2.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import java.nio.file.Path

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class DigiCertReqProvider2<T, D>(
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Path>> {

    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Path> =
        property.name
            .dropWhile { it == '_' } // leading underscores are not part of the config key
            .toCasingStyle(CasingStyle.KEBAB_CASE)
            .let {
                // The Path comes from read with Path? as its type argument; a null result still
                // becomes ConfigException.Missing with origin and path.
                config.read<Path?>(
                    path = it,
                    typeRef = DigiCertReqType2().type
                ) ?: throw ConfigException.Missing(config.origin(), it)
            }
            .let { DigiCertReqValue2(it) }
}
