// Stand-in for the maker's app framework (hydraulic.app): only the members this program calls.
package hydraulic.app;

import dev.hydraulic.progress.api.ProgressReport;
import org.jetbrains.annotations.NotNull;

import java.net.URI;
import java.nio.file.Path;

/** A command-line application run by {@link hydraulic.app.impl.AppFrameworkRuntime}. */
public interface Application extends ProgressReport.Trackable {
    @NotNull Metadata getApplicationMetadata();

    /** Where files that may be deleted at any time are kept. */
    @NotNull Path getPathToCache();

    @NotNull ProgressReport.Tracker getProgressTracker();

    void submitAsTelemetry(@NotNull String eventName, @NotNull String eventValue);

    /** Registers a secret so that it never shows up in logs or printed errors. */
    void redactToken(@NotNull String value);

    final class Metadata {
        private final String displayName, name, vendor, version, description;
        private final boolean commandLineApp;
        private final URI contactURI, crashURI;

        public Metadata(String displayName, String name, String vendor, String version, boolean commandLineApp,
                        String description, URI contactURI, URI crashURI) {
            this.displayName = displayName;
            this.name = name;
            this.vendor = vendor;
            this.version = version;
            this.commandLineApp = commandLineApp;
            this.description = description;
            this.contactURI = contactURI;
            this.crashURI = crashURI;
        }

        public String getDisplayName() { return displayName; }
        public String getName() { return name; }
        public String getVendor() { return vendor; }
        public String getVersion() { return version; }
        public boolean isCommandLineApp() { return commandLineApp; }
        public String getDescription() { return description; }
        public URI getContactURI() { return contactURI; }
        public URI getCrashURI() { return crashURI; }
    }
}
