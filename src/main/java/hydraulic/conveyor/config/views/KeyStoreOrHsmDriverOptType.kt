/*
 * String type token handed to ConfigReaders for optional string entries in both paths.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken

class KeyStoreOrHsmDriverOptType : TypeToken<String>()
