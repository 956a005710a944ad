/*
 * Supplies a read-only delegate for a required string setting. The value is read from req once,
 * when the property is declared, so a missing key fails during object setup rather than on first
 * access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AppStoreConnectApiKeyReq1<T, D>(private val req: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
    // Leading underscores are dropped before casing, so a property named _keyId is looked up under
    // the same key as keyId.
    val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
    val value = req.read<String?>(key, object : TypeHolder<String?, Type>() {}.type)
    value ?: throw ConfigException.Missing(req.origin(), key)
    return AppStoreConnectApiKeyReq1Value<Any?, String>(value)
  }
}
