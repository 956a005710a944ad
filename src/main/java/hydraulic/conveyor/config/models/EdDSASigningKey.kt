package hydraulic.conveyor.config.models

import java.security.KeyPair

/** An Ed25519 key pair, as Sparkle signs and checks updates with. */
class EdDSASigningKey(val keyPair: KeyPair)
