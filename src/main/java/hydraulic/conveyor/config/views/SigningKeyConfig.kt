package hydraulic.conveyor.config.views

/// Derived key config
const val DERIVED = "derived"

/// Error shown when not exactly one signing key option is set
internal const val SIGNING_KEY_CONFIG_ERROR_MESSAGE =
    "Exactly one of [$DERIVED, file, ssl-esigner, aws, digi-cert-one, azure-key-vault] must be set."
