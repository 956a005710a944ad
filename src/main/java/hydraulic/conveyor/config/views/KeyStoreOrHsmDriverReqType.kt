/*
 * Path type token that ConfigReaders receives when reading required path entries.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import java.nio.file.Path

class KeyStoreOrHsmDriverReqType : TypeToken<Path>()
