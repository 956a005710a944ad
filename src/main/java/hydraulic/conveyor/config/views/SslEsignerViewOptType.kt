/*
 * String type token passed to ConfigReaders for both the eager and lazy reads.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken

class SslEsignerViewOptType : TypeToken<String>()
