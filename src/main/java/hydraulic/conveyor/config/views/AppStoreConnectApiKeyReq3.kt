/*
 * Binds a property to a required Path setting. The key comes from the property name, req.read
 * receives a Path? type token, and the result is fixed when the delegate is created, so later
 * accesses never read the config again.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import java.nio.file.Path
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AppStoreConnectApiKeyReq3<T, D>(private val req: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Path>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Path> {
    val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
    val value = req.read<Path?>(key, object : TypeHolder<Path?, Type>() {}.type)
    // A missing entry is reported under the derived key: a property named _keyFile is reported
    // under the cased form of keyFile, not _keyFile.
    value ?: throw ConfigException.Missing(req.origin(), key)
    return AppStoreConnectApiKeyReq3Value<Any?, Path>(value)
  }
}
