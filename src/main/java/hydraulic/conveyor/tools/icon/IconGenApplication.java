/*
 * Runs the icon tool as an application on the framework. It hands the framework fixed metadata and
 * a per-OS local cache directory. It gives IconGen a progress tracker: the one set through
 * trackProgressWith, or, if none was set before the first request, the framework's global default.
 */
package hydraulic.conveyor.tools.icon;

import dev.hydraulic.progress.api.ProgressReport;

import hydraulic.app.Application;
import hydraulic.app.impl.AppFrameworkRuntime;
import hydraulic.utils.os.OperatingSystemPaths;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The icon tool as an application on the app framework. The build tasks run it inside the build, reporting to
 * their own progress tracker.
 */
public class IconGenApplication extends IconGen implements Application {
    /**
     * Shared by every instance; getApplicationMetadata returns this same object each time.
     */
    @NotNull
    public static Application.Metadata metadata = new Application.Metadata(
        "IconGen",
        "icongen",
        "Hydraulic",
        "Dev",
        true,
        "Generates app icons, and converts images and SVGs into icon sizes.",
        null,
        null
    );

    private ProgressReport.Tracker progress = null;

    @Override
    @NotNull
    public Application.Metadata getApplicationMetadata() {
        return metadata;
    }

    @NotNull
    @Override
    public Path getPathToCache() {
        return OperatingSystemPaths.current("Hydraulic", "IconGen").getLocalCache();
    }

    @NotNull
    @Override
    public ProgressReport.Tracker getProgressTracker() {
        // The default is fetched lazily on first use, and a tracker passed to trackProgressWith
        // afterwards still replaces it from then on.
        if (progress == null)
            progress = AppFrameworkRuntime.getDefaultGlobalProgressTracker();

        return progress;
    }

    /**
     * Returns this so that setting the tracker can be chained onto creating the application.
     */
    @Override
    public IconGenApplication trackProgressWith(@NotNull ProgressReport.Tracker progress) {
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
}
