/*
 * String type token used for this required entry's read.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken

class SslEsignerViewReqProvider2Type : TypeToken<String>()
