/*
 * Supplies a delegate for a required URI property. The kebab-cased key is read once through
 * ConfigReaders when the delegate is created, so a missing value stops construction of the owning
 * object.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.net.URI
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Reads a required URI, keyed by the kebab-cased property name; a missing value is an error. */
class ReqProvider(private val thisReq: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, URI>>{
    override fun provideDelegate(
        thisRef: Any?, property: KProperty<*>
    ): ReadOnlyProperty<Any?, URI> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // A null read becomes ConfigException.Missing, which carries the config's origin and the
        // key name, so the returned delegate never holds null.
        val o = ConfigReaders.read(thisReq, name, URI::class.java)
            ?: throw ConfigException.Missing(thisReq.origin(), name)
        return ReadOnlyProperty { _, _ -> o as URI }
    }
}
