package hydraulic.conveyor;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.mac.MacKeys;
import hydraulic.conveyor.mac.MacKeys$DI;
import hydraulic.conveyor.tasks.AppTask;
import hydraulic.conveyor.tasks.AppTask$DI;
import hydraulic.conveyor.tasks.CanRequireSigningKey;
import hydraulic.conveyor.tasks.DownloadMetadataTask;
import hydraulic.conveyor.tasks.DownloadMetadataTask$DI;
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask;
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask$DI;
import hydraulic.conveyor.tasks.RemoteSiteCheckTask;
import hydraulic.conveyor.tasks.RemoteSiteCheckTask$DI;
import hydraulic.conveyor.tasks.linux.LinuxReleaseConfigAccess;
import hydraulic.conveyor.tasks.linux.LinuxReleaseConfigAccess$DI;
import hydraulic.conveyor.tasks.win.WindowsCertificatePathTask;
import hydraulic.conveyor.tasks.win.WindowsCertificatePathTask$DI;
import hydraulic.conveyor.tasks.win.WindowsCertificatePathVerifierTask;
import hydraulic.conveyor.tasks.win.WindowsCertificatePathVerifierTask$DI;
import hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask;
import hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask$DI;
import hydraulic.conveyor.win.WindowsKeys;
import hydraulic.conveyor.win.WindowsKeys$DI;
import hydraulic.conveyor.win.WindowsSignerTask;
import hydraulic.conveyor.win.WindowsSignerTask$DI;
import hydraulic.factory.tasks.cached.SummarizablePathTask;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
@InjectModule(
    requires = {
        AppConfig.class,
        ConveyorBuildContext.class
    },
    customScopeType = "hydraulic.conveyor.app.BaseScope"
)
public final class BaseModule implements io.avaje.inject.spi.Module.Custom {

  private Builder builder;
  private AppConfig appConfig;
  private ConveyorBuildContext conveyorBuildContext;

  private final Class<?>[] requires = new Class[] {
    AppConfig.class,
    ConveyorBuildContext.class
  };

  private final Class<?>[] autoProvides = new Class[] {
    MacKeys.class,
    CanRequireSigningKey.class,
    LinuxReleaseConfigAccess.class,
    WindowsKeys.class,
    SummarizablePathTask.class
  };

  public BaseModule(AppConfig appConfig, ConveyorBuildContext conveyorBuildContext) {
    this.appConfig = appConfig;
    this.conveyorBuildContext = conveyorBuildContext;
  }

  @Override
  public Class<?>[] requires() {
    return requires;
  }

  @Override
  public Class<?>[] autoProvides() {
    return autoProvides;
  }

  @Override
  public Class<?>[] classes() {
    return new Class[] {
      MacKeys.class,
      AppTask.class,
      DownloadMetadataTask.class,
      DownloadOldSiteMetadataTask.class,
      RemoteSiteCheckTask.class,
      LinuxReleaseConfigAccess.class,
      WindowsCertificatePathTask.class,
      WindowsCertificatePathVerifierTask.class,
      WindowsRootCertificatesTask.class,
      WindowsKeys.class,
      WindowsSignerTask.class
    };
  }

  @Override
  public void build(Builder builder) {
    //external dependencies
    builder.withBean(AppConfig.class, this.appConfig);
    builder.withBean(ConveyorBuildContext.class, this.conveyorBuildContext);
    this.builder = builder;
    build_tasks_DownloadMetadataTask();
    build_win_WindowsRootCertificatesTask();
    build_win_WindowsCertificatePathVerifierTask();
    build_tasks_DownloadOldSiteMetadataTask();
    build_linux_LinuxReleaseConfigAccess();
    build_tasks_AppTask();
    build_tasks_RemoteSiteCheckTask();
    build_win_WindowsKeys();
    build_win_WindowsSignerTask();
    build_mac_MacKeys();
    build_win_WindowsCertificatePathTask();
  }

  /**
   * DownloadMetadataTask , requires AppConfig
   * provides AbstractDownloadMetadataTask
   * provides BuildTaskWithResult<kotlin.Result<? extends java.util.Properties>>
   * provides BuildTask
   * provides Summarizable
   */
  @DependencyMeta(
      type="hydraulic.conveyor.tasks.DownloadMetadataTask",
      provides={
          "hydraulic.conveyor.tasks.AbstractDownloadMetadataTask",
          "hydraulic.factory.tasks.BuildTaskWithResult<kotlin.Result<? extends java.util.Properties>>",
          "hydraulic.factory.tasks.BuildTask",
          "hydraulic.factory.builds.Summarizable"
      },
      dependsOn={"hydraulic.conveyor.config.views.AppConfig"},
      autoProvides={
          "hydraulic.factory.tasks.BuildTaskWithResult<kotlin.Result<? extends java.util.Properties>>"
      }
  )
  private void build_tasks_DownloadMetadataTask() {
    DownloadMetadataTask$DI.build(builder);
  }

  /**
   * WindowsRootCertificatesTask , requires ConveyorBuildContext, AppConfig
   * provides ConveyorLayoutTreeTask
   * provides AbstractLayoutTreeTask
   * provides CachedTreeTask
   * provides CachedBuildTask
   * provides SummarizablePathTask
   * provides Summarizable
   * provides BuildTaskWithResult<java.nio.file.Path>
   * provides BuildTask
   * provides Summarizable
   * provides BuildTaskWithResult<T>
   * provides BuildTask
   * provides Summarizable
   * provides Summarizable
   * provides Trackable
   * provides Gettable
   * provides DiskCacheable<T>
   */
  @DependencyMeta(
      type="hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask",
      provides={
          "hydraulic.conveyor.tasks.ConveyorLayoutTreeTask",
          "hydraulic.factory.config.AbstractLayoutTreeTask",
          "hydraulic.factory.tasks.cached.CachedTreeTask",
          "hydraulic.factory.tasks.cached.CachedBuildTask",
          "hydraulic.factory.tasks.cached.SummarizablePathTask",
          "hydraulic.factory.builds.Summarizable",
          "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
          "hydraulic.factory.tasks.BuildTask",
          "hydraulic.factory.builds.Summarizable",
          "hydraulic.factory.tasks.BuildTaskWithResult<T>",
          "hydraulic.factory.tasks.BuildTask",
          "hydraulic.factory.builds.Summarizable",
          "hydraulic.factory.builds.Summarizable",
          "dev.hydraulic.progress.api.ProgressReport.Trackable",
          "hydraulic.factory.tasks.Gettable",
          "hydraulic.factory.tasks.cached.DiskCacheable<T>"
      },
      dependsOn={"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.AppConfig"},
      autoProvides={
          "hydraulic.factory.tasks.cached.SummarizablePathTask"
      }
  )
  private void build_win_WindowsRootCertificatesTask() {
    WindowsRootCertificatesTask$DI.build(builder);
  }

  /**
   * WindowsCertificatePathVerifierTask , requires WindowsRootCertificatesTask
   * provides SupplierTask
   * provides BuildTaskWithResult<T>
   * provides BuildTask
   * provides Summarizable
   */
  @DependencyMeta(
      type="hydraulic.conveyor.tasks.win.WindowsCertificatePathVerifierTask",
      provides={
          "hydraulic.factory.tasks.SupplierTask",
          "hydraulic.factory.tasks.BuildTaskWithResult<T>",
          "hydraulic.factory.tasks.BuildTask",
          "hydraulic.factory.builds.Summarizable"
      },
      dependsOn={"hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask"},
      autoProvides={
          "hydraulic.factory.tasks.BuildTaskWithResult<T>"
      }
  )
  private void build_win_WindowsCertificatePathVerifierTask() {
    WindowsCertificatePathVerifierTask$DI.build(builder);
  }

  /**
   * DownloadOldSiteMetadataTask , requires AppConfig
   * provides AbstractDownloadMetadataTask
   * provides BuildTaskWithResult<kotlin.Result<? extends java.util.Properties>>
   * provides BuildTask
   * provides Summarizable
   */
  @DependencyMeta(
      type="hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask",
      provides={
          "hydraulic.conveyor.tasks.AbstractDownloadMetadataTask",
          "hydraulic.factory.tasks.BuildTaskWithResult<kotlin.Result<? extends java.util.Properties>>",
          "hydraulic.factory.tasks.BuildTask",
          "hydraulic.factory.builds.Summarizable"
      },
      dependsOn={"hydraulic.conveyor.config.views.AppConfig"},
      autoProvides={
          "hydraulic.factory.tasks.BuildTaskWithResult<kotlin.Result<? extends java.util.Properties>>"
      }
  )
  private void build_tasks_DownloadOldSiteMetadataTask() {
    DownloadOldSiteMetadataTask$DI.build(builder);
  }

  /**
   * LinuxReleaseConfigAccess , requires AppConfig
   */
  @DependencyMeta(
      type="hydraulic.conveyor.tasks.linux.LinuxReleaseConfigAccess",
      dependsOn={"hydraulic.conveyor.config.views.AppConfig"},
      autoProvides={
          "hydraulic.conveyor.tasks.linux.LinuxReleaseConfigAccess"
      }
  )
  private void build_linux_LinuxReleaseConfigAccess() {
    LinuxReleaseConfigAccess$DI.build(builder);
  }

  /**
   * AppTask , requires ConveyorBuildContext
   * provides BuildTaskWithResult<java.nio.file.Path>
   * provides BuildTask
   * provides Summarizable
   */
  @DependencyMeta(
      type="hydraulic.conveyor.tasks.AppTask",
      provides={
          "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
          "hydraulic.factory.tasks.BuildTask",
          "hydraulic.factory.builds.Summarizable"
      },
      dependsOn={"hydraulic.conveyor.app.ConveyorBuildContext"},
      autoProvides={
          "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>"
      }
  )
  private void build_tasks_AppTask() {
    AppTask$DI.build(builder);
  }

  /**
   * RemoteSiteCheckTask , requires AppConfig, DownloadMetadataTask, DownloadOldSiteMetadataTask
   * provides BuildTaskWithResult<hydraulic.conveyor.tasks.RemoteSiteCheckTask.Result>
   * provides BuildTask
   * provides Summarizable
   */
  @DependencyMeta(
      type="hydraulic.conveyor.tasks.RemoteSiteCheckTask",
      provides={
          "hydraulic.factory.tasks.BuildTaskWithResult<hydraulic.conveyor.tasks.RemoteSiteCheckTask.Result>",
          "hydraulic.factory.tasks.BuildTask",
          "hydraulic.factory.builds.Summarizable"
      },
      dependsOn={"hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.DownloadMetadataTask", "hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask"},
      autoProvides={
          "hydraulic.factory.tasks.BuildTaskWithResult<hydraulic.conveyor.tasks.RemoteSiteCheckTask.Result>"
      }
  )
  private void build_tasks_RemoteSiteCheckTask() {
    RemoteSiteCheckTask$DI.build(builder);
  }

  /**
   * WindowsKeys , requires AppConfig
   */
  @DependencyMeta(
      type="hydraulic.conveyor.win.WindowsKeys",
      dependsOn={"hydraulic.conveyor.config.views.AppConfig"},
      autoProvides={
          "hydraulic.conveyor.win.WindowsKeys"
      }
  )
  private void build_win_WindowsKeys() {
    WindowsKeys$DI.build(builder);
  }

  /**
   * WindowsSignerTask , requires WindowsKeys, AppConfig, WindowsCertificatePathVerifierTask
   * provides SupplierTask
   * provides BuildTaskWithResult<T>
   * provides BuildTask
   * provides Summarizable
   */
  @DependencyMeta(
      type="hydraulic.conveyor.win.WindowsSignerTask",
      provides={
          "hydraulic.factory.tasks.SupplierTask",
          "hydraulic.factory.tasks.BuildTaskWithResult<T>",
          "hydraulic.factory.tasks.BuildTask",
          "hydraulic.factory.builds.Summarizable"
      },
      dependsOn={"hydraulic.conveyor.win.WindowsKeys", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.win.WindowsCertificatePathVerifierTask"},
      autoProvides={
          "hydraulic.factory.tasks.BuildTaskWithResult<T>"
      }
  )
  private void build_win_WindowsSignerTask() {
    WindowsSignerTask$DI.build(builder);
  }

  /**
   * MacKeys , requires AppConfig
   */
  @DependencyMeta(
      type="hydraulic.conveyor.mac.MacKeys",
      dependsOn={"hydraulic.conveyor.config.views.AppConfig"},
      autoProvides={
          "hydraulic.conveyor.mac.MacKeys"
      }
  )
  private void build_mac_MacKeys() {
    MacKeys$DI.build(builder);
  }

  /**
   * WindowsCertificatePathTask , requires AppConfig, WindowsKeys, WindowsCertificatePathVerifierTask
   * provides SupplierTask
   * provides CanRequireSigningKey
   * provides BuildTask
   * provides BuildTaskWithResult<T>
   * provides BuildTask
   * provides Summarizable
   */
  @DependencyMeta(
      type="hydraulic.conveyor.tasks.win.WindowsCertificatePathTask",
      provides={
          "hydraulic.factory.tasks.SupplierTask",
          "hydraulic.conveyor.tasks.CanRequireSigningKey",
          "hydraulic.factory.tasks.BuildTask",
          "hydraulic.factory.tasks.BuildTaskWithResult<T>",
          "hydraulic.factory.tasks.BuildTask",
          "hydraulic.factory.builds.Summarizable"
      },
      dependsOn={"hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.win.WindowsKeys", "hydraulic.conveyor.tasks.win.WindowsCertificatePathVerifierTask"},
      autoProvides={
          "hydraulic.conveyor.tasks.CanRequireSigningKey"
      }
  )
  private void build_win_WindowsCertificatePathTask() {
    WindowsCertificatePathTask$DI.build(builder);
  }
}
