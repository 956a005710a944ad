/*
 * Declares the picocli command, its options and its version output for the conveyor tool, and
 * hands each instance to AppFrameworkRuntime to run. main and test build an instance, store it in
 * the static app field, then give it to the runtime with metadata and arguments. Tool does the
 * same through the ToolProvider interface, attaching a progress tracker first when one was
 * supplied. Directory options default to OS-specific locations from a shared static
 * OperatingSystemPaths, and the getters report either those defaults or the values given on the
 * command line.
 */
package hydraulic.conveyor.app;

import dev.hydraulic.progress.api.ProgressReport;

import hydraulic.app.Application;
import hydraulic.app.impl.AppFrameworkRuntime;
import hydraulic.app.impl.BaseFlags;
import hydraulic.app.impl.InternalAccess;
import hydraulic.utils.os.OperatingSystemPaths;

import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.spi.ToolProvider;

import org.jetbrains.annotations.NotNull;

import picocli.CommandLine;

/**
 * This class represents the Conveyor application.
 */
@CommandLine.Command(
        name = "conveyor",
        versionProvider = ConveyorApplication.class,
        description = "Generates auto-upgrading packages for desktop and server operating systems.",
        descriptionHeading = "%n",
        optionListHeading = "%n@|underline Options|@%n",
        commandListHeading = "%n@|underline Commands|@%n",
        usageHelpAutoWidth = true
)
public class ConveyorApplication extends Conveyor implements Application, InternalAccess, CommandLine.IVersionProvider {

    /**
     * Set by main and test before the runtime starts, so static code can reach the running
     * instance; Tool.run never assigns it.
     */
    public static Conveyor app;

    /**
     * Built once at class load, so version() reads the app.version property only then; later
     * changes to the property are not seen.
     */
    @NotNull
    public static Application.Metadata metadata = new Application.Metadata(
        "Conveyor",
        "conveyor",
        "Hydraulic",
        // "Dev" unless the app.version system property is set.
        version(),
        true,
        "Generates auto-upgrading packages for desktop and server operating systems.",
        URI.create("mailto:contact@vendor.example"),
        URI.create("https://vendor.example/cgi/crash-report.shell.kts")
    );

    /**
     * Static, so it exists before any instance is created and the field initializers below can use
     * it to compute default directories.
     */
    private static OperatingSystemPaths applicationPaths = OperatingSystemPaths.current("Hydraulic", "Conveyor");

    @CommandLine.Mixin
    BaseFlags baseFlags;

    /**
     * The initializer is the default: picocli shows it in help through ${DEFAULT-VALUE} and
     * overwrites the field when --cache-dir is given. The three options below follow the same
     * rule.
     */
    @CommandLine.Option(names = { "--cache-dir" }, description = "Where to store cache files that you are free to delete. Defaults to " + "${DEFAULT-VALUE}", paramLabel = "DIR", order = 90)
    private Path pathToCache = applicationPaths.getLocalCache();

    @CommandLine.Option(names = { "--data-dir" }, description = "Where to store app-private data. Defaults to " + "${DEFAULT-VALUE}", paramLabel = "DIR", order = 90)
    private Path pathToPersistentData = applicationPaths.getPersistent();

    @CommandLine.Option(names = { "--conf-dir" }, description = "The directory where per-user settings are stored. Defaults to " + "${DEFAULT-VALUE}", paramLabel = "DIR", order = 90)
    private Path pathToConfiguration = applicationPaths.getConfiguration();

    @CommandLine.Option(names = { "--logs-dir" }, description = "Where to store per-execution log files. Defaults to " + "${DEFAULT-VALUE}", paramLabel = "DIR", order = 90)
    private Path pathToLogging = applicationPaths.getLogging();

    private ProgressReport.Tracker progress = null;

    public static void main(String[] args) {
        try {
            // Recorded before the instance is constructed and initialised, so the stored time
            // covers both steps.
            AppFrameworkRuntime.setStartupNanoTime(System.nanoTime());

            ConveyorApplication application = new ConveyorApplication();
            app = application;
            AppFrameworkRuntime.init(application, metadata, args, null);
        }
        catch (Exception e) {
            // Any exception from construction or init ends the process with status 1 after
            // printing the trace.
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static Conveyor test(String... args) throws Exception {
        ConveyorApplication application = new ConveyorApplication();
        app = application;
        try {
            // The close in finally runs even when the runtime throws, so the instance handed back
            // has already been closed.
            AppFrameworkRuntime.test(application, null, args);
            return application;
        }
        finally {
            application.close();
        }
    }

    private static String version() {
        String prop = System.getProperty("app.version");
        if (prop != null)
            return prop;
        else
            return "Dev";
    }
		
    @Override
    @NotNull
    public Application.Metadata getApplicationMetadata() {
        return metadata;
    }

    public String[] getVersion() throws Exception {
        // picocli calls this for version output because the command names this class as its
        // versionProvider.
        return AppFrameworkRuntime.versionArray(metadata.getVendor(), metadata.getDisplayName(), metadata.getVersion(), "hydraulic.conveyor.app.Conveyor");
    }

    @NotNull
    @Override
    public Path getPathToCache() {
        return pathToCache;
    }

    @NotNull
    public Path getPathToPersistentData() {
        return pathToPersistentData;
    }

    @NotNull
    public Path getPathToConfiguration() {
        return pathToConfiguration;
    }

    @NotNull
    public BaseFlags getBaseFlags() {
        return baseFlags;
    }

    @NotNull
    public Path getPathToLogging() {
        return pathToLogging;
    }

    @NotNull
    public Path getPathToAppFiles() {
        // Has no default: if app.dir is unset, every call throws UnsupportedOperationException
        // rather than guessing a location.
        String prop = System.getProperty("app.dir");
        if (prop != null)
            return Paths.get(prop);
        else
            throw new UnsupportedOperationException("The app.dir system property is not set.");
    }

    @NotNull
    @Override
    public ProgressReport.Tracker getProgressTracker() {
        // If trackProgressWith was not called first, the global default tracker is fetched on the
        // first call and cached for every later call.
        if (progress == null)
            progress = AppFrameworkRuntime.getDefaultGlobalProgressTracker();

        return progress;
    }

    @Override
    public ConveyorApplication trackProgressWith(@NotNull ProgressReport.Tracker progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public void submitAsTelemetry(@NotNull String eventName, @NotNull String eventValue) {
        AppFrameworkRuntime.submitAsTelemetry(this, eventName, eventValue);
    }

    @Override
    public void redactToken(@NotNull String value) {
        AppFrameworkRuntime.redactToken(value);
    }

    /**
     * Makes the application runnable as {@link java.util.spi.ToolProvider}.
     */
    public static class Tool implements ToolProvider, ProgressReport.Trackable {
        private ProgressReport.Tracker progressTracker = null;

        @Override
        public String name() {
            return "conveyor";
        }

        @Override
        @NotNull
        public Tool trackProgressWith(@NotNull ProgressReport.Tracker progressTracker) {
            this.progressTracker = progressTracker;
            return this;
        }

        @Override
        public int run(PrintWriter outWriter,
                       PrintWriter errWriter,
                       String... args) {
            // A fresh instance per call; the tracker is passed on only when set, so otherwise the
            // lazy default in getProgressTracker applies.
            ConveyorApplication application = new ConveyorApplication();
            if (progressTracker != null)
                application.trackProgressWith(progressTracker);

            // The runtime's return value becomes the tool's exit code.
            return AppFrameworkRuntime.runFromToolProvider(application, null, outWriter, errWriter, args);
        }
    }
}
