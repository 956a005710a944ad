/*
 * Subclassing TypeToken keeps the Map<String, String?> type argument available at runtime via
 * type.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken

class KeyStoreOrHsmDriverOptOrType : TypeToken<Map<String, String?>>()
