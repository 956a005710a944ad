package hydraulic.conveyor.tasks

/**
 * Bean for SiteTask.
 */
@io.avaje.inject.spi.Generated("io.avaje.inject.generator")
object `SiteTask$DI` {

  @JvmField
  val TYPE_BuildTaskWithResultPath: java.lang.reflect.Type = object : io.avaje.inject.spi.GenericType<hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>>() {}.type()

  @JvmStatic
  fun build(builder: io.avaje.inject.spi.Builder) {

    if (!builder.isAddBeanFor(SiteTask::class.java, hydraulic.factory.tasks.cached.CachedTreeTask::class.java, hydraulic.factory.tasks.cached.CachedBuildTask::class.java, hydraulic.factory.tasks.cached.SummarizablePathTask::class.java, hydraulic.factory.builds.Summarizable::class.java,
      TYPE_BuildTaskWithResultPath, hydraulic.factory.tasks.BuildTask::class.java, hydraulic.factory.tasks.BuildTaskWithResult::class.java, dev.hydraulic.progress.api.ProgressReport.Trackable::class.java,
      hydraulic.factory.tasks.Gettable::class.java, hydraulic.factory.tasks.cached.DiskCacheable::class.java))
    { return }

    builder.register(SiteTask(
        builder.get(hydraulic.conveyor.app.ConveyorBuildContext::class.java, "!build"),
        builder.get(hydraulic.conveyor.config.views.AppConfig::class.java, "!appConfig"),
        builder.get(hydraulic.conveyor.app.ConveyorBuildContext::class.java, "!conveyorBuild"),
        builder.get(hydraulic.conveyor.tasks.SiteLogoTask::class.java, "!siteIcons")))
  }
}
