/*
 * Resolves a required Path entry as soon as the property is delegated and fails with
 * ConfigException.Missing if the reader returns null, so later reads cannot fail.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.nio.file.Path
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class KeyStoreOrHsmDriverReqProvider<T, D>(
  private val thisReq: Config,
  ) : PropertyDelegateProvider<T, ReadOnlyProperty<T, Path>> {
  override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, Path> {
    // Leading underscores are dropped and the rest becomes the kebab-case config key.
    val configKey = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

    // Missing is built with this config's origin and the derived key, so the error points at the
    // config source and names the key that was looked up.
    val v: Path = thisReq.let { x ->
      ConfigReaders.read<Path>(x, configKey, KeyStoreOrHsmDriverReqType().type)
    } ?: throw ConfigException.Missing(thisReq.origin(), configKey)

    // The checked, non-null Path is captured once and returned unchanged on every read.
    return KeyStoreOrHsmDriverReqValue<T, Path>(v)
  }
}
