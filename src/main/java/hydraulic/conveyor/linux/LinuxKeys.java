package hydraulic.conveyor.linux;

import hydraulic.conveyor.app.LinuxOsScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.LinuxConfig;
import hydraulic.cryptography.PGPClearSigner;

/**
 * The OpenPGP key that signs the apt repository, derived from the root key. It is derived when first asked for, so
 * that tasks which sign nothing don't need the root key.
 */
@LinuxOsScope
public final class LinuxKeys {
    private final AppConfig appConfig;
    private final LinuxConfig linuxConfig;
    /**
     * Null until the first getSigner call; only read and written under the object's lock.
     */
    private PGPClearSigner signer;

    public LinuxKeys(AppConfig appConfig, LinuxConfig linuxConfig) {
        this.appConfig = appConfig;
        this.linuxConfig = linuxConfig;
    }

    /** The signer, its key certified for the user ID "Display Name &lt;contact email&gt;". */
    public synchronized PGPClearSigner getSigner() {
        // The lock makes concurrent callers share one derivation instead of each deriving a key.
        if (signer == null)
            signer = appConfig.getSigningKey().derivePGPSigner(appConfig.getDisplayName() + " <" + linuxConfig.getContactEmail() + ">");
        return signer;
    }
}
