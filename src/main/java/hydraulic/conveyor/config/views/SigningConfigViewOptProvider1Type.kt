/*
 * Type token for KeyStoreOrHSMDriver, shared by the eager and lazy read paths.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken

class SigningConfigViewOptProvider1Type : TypeToken<SigningKeyConfig.KeyStoreOrHSMDriver>()
