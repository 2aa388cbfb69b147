/*
 * Configures Embrace instrumentation for a Gradle project, but only once the Android application
 * plugin is applied to it. At that point it builds a per-project Context from two DSL extensions
 * and a bundled YAML config, then registers either ASM-based instrumentation tasks or a Transform.
 * After the build script is evaluated, it builds the swazzler configuration, creates a build
 * reporter, may register a dependency manager, and attaches task registration to every application
 * variant. Errors at each stage go through handlePluginException, which reports them and rethrows
 * them wrapped in SwazzlerException, so project configuration fails.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints;
import io.embrace.android.gradle.swazzler.di.DependenciesFactory;
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper;
import io.embrace.android.gradle.swazzler.instrumentation.AsmTasks;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterFactory;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticDataCollector;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyException;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.IOException;

import javax.inject.Inject;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.plugins.PluginManager;
import org.gradle.build.event.BuildEventsListenerRegistry;

/**
 * Main entry class for the plugin. It will be invoked when the plugins DSL is evaluated
 * by Gradle and configures all the plugin artifacts (attributes, tasks etc). After some basic
 * configuration, project listeners are registered in order to configure the Swazzle plugin
 * in sync with the project evaluation lifecycle.
 */
public class SwazzlerPlugin implements Plugin<Project> {

    /**
     * Classpath resource path, read in initializeSwazzlerContext and loaded into the ConfigStore
     * as the default configuration.
     */
    private static final String CONFIG_DEFAULT_FILE = "/config/default.yaml";

    /**
     * Project property holding the Android extension; it is cast to AppExtension, which holds
     * because the lookup runs only inside the withPlugin callback for the application plugin.
     */
    private static final String PROPERTY_KEY_ANDROID = "android";

    /**
     * Name of the DSL block users write in their build script; ExtensionContainer.create throws if
     * this name is already registered on the project.
     */
    private static final String EXTENSION_EMBRACE = "embrace";

    private static final String EXTENSION_SWAZZLER = "swazzler";

    /**
     * Plugin id watched with withPlugin; if a project never applies it, nothing beyond logging and
     * test checkpoints is set up.
     */
    private static final String ANDROID_APPLICATION_PLUGIN = "com.android.application";

    private static final Logger  logger = Logger.newLogger(SwazzlerPlugin.class);
    /**
     * One per project, as Gradle makes a plugin instance for each project. It stays null until
     * the android application plugin is applied, and handlePluginException checks for that.
     */
    private              Context context;
    /**
     * Assigned only in configureBuildReporter during afterEvaluate, so it is still null for
     * failures inside apply; handlePluginException checks for that.
     */
    private              BuildReporter buildReporter;

    /**
     * Gradle instantiates the plugin with this injected getter supplying the build events
     * registry; the null body is only what an instance built without Gradle's injection would
     * return.
     */
    @Inject
    protected BuildEventsListenerRegistry getBuildEventsListenerRegistry() {
        return null;
    }

    /**
     * Gradle runtime will call this method when the plugins DSL is evaluated. Main
     * entry point for the plugin.
     *
     * @param project Target Project that performs the particular build
     */
    @Override
    public void apply(Project project) throws SwazzlerException {
        // Set first so that every later log call and checkpoint in this plugin uses the project's
        // log level and checkpoint setting.
        Logger.setEmbraceLogLevel(ProjectPropertiesKt.getLogLevel(project));
        TestCheckpoints.init(ProjectPropertiesKt.isTestCheckpointsEnabled(project), project.getRootDir());
        TestCheckpoints.started();
        logger.info("Embrace plugin entry point for project=" + project.getName()
                + ". Will not configure until android application plugin has been applied.");
        final PluginManager pluginManager = project.getPluginManager();
        // withPlugin runs the action at once if the plugin is already applied, or later when it
        // is, so the order of plugin ids in the build script does not matter.
        pluginManager.withPlugin(ANDROID_APPLICATION_PLUGIN, plugin -> {
                logger.info(
                        "Android Application plugin has been applied for project=" + project.getName() + ". Will now start configuring embrace plugin.");
                try {
                    // Chooses the instrumentation path below and is also passed into the Context
                    // as its disableSwazzlingRules flag.
                    boolean shouldUseASM = AsmCompatibilityHelper.INSTANCE.shouldUseASM(project);
                    context = initializeSwazzlerContext(project, shouldUseASM);
                    // Published on the shared factory because configureBuildReporter reads the
                    // context back from there rather than from this field.
                    DependenciesFactory.context = context;

                    final AppExtension androidExtension = (AppExtension) project.getProperties().get(PROPERTY_KEY_ANDROID);

                    if (shouldUseASM) {
                        project.getLogger().info("Using ObjectWeb ASM API for Swazzling");
                        // Lazy because the swazzler block is only set once the build script has
                        // run. AGP's variant callbacks run in its own afterEvaluate, before ours,
                        // so the configuration is built from the extension when first read.
                        Lazy<SwazzlerConfiguration> cfg = LazyKt.lazy(() -> SwazzlerConfiguration.buildFrom(project, context.getSwazzlerExtension()));
                        AsmTasks.registerAsmTasks(project, cfg, context);
                    } else {
                        project.getLogger().info("Using Transform API for Swazzling");
                        // Transform path: the transform is registered right away, before the build
                        // script's blocks have been evaluated.
                        registerSwazzlerTransformer(androidExtension);
                    }

                    // The listener is added to the Gradle instance, not the project, and receives
                    // the shared context.
                    registerEvaluationListener(project);
                    logger.info("Registering Project's after evaluation listener.");
                    // Deferred until the build script has run, so the embrace and swazzler blocks
                    // hold the user's values when they are read.
                    project.afterEvaluate(evaluatedProject -> onProjectEvaluated(evaluatedProject, androidExtension));
                    TestCheckpoints.finished();
                } catch (Exception e) {
                    // The checkpoint records the raw exception before handlePluginException wraps
                    // and rethrows it.
                    TestCheckpoints.exception(e);
                    handlePluginException(context, e);
                }
            }
        );
    }

    /**
     * Order matters: registerDependencyManager reads the configuration set by
     * initializeConfiguration, and both TaskRegistrationAction and reportBuildStaticData use the
     * buildReporter created just before them.
     */
    private void onProjectEvaluated(Project evaluatedProject, AppExtension androidAppExtension) {
        try {
            logger.info(
                    "Project=" + evaluatedProject.getName() + " has been evaluated, Embrace.io tasks will try to get registered.");
            initializeConfiguration(evaluatedProject);
            configureBuildReporter(evaluatedProject);
            registerDependencyManager(evaluatedProject);
            logger.debug("Registering task registration action for each variant.");
            // configureEach runs the action for variants that already exist and for any created
            // later.
            androidAppExtension.getApplicationVariants()
                    .configureEach(
                            new TaskRegistrationAction<>(context, androidAppExtension, evaluatedProject, buildReporter));
            logger.info("Successfully configured Embrace.io swazzler plugin.");
            reportBuildStaticData(evaluatedProject, androidAppExtension);
        } catch (Exception e) {
            handlePluginException(context, e);
        }
    }

    private void configureBuildReporter(Project project) {
        try {
            // If the factory throws, the field stays null and handlePluginException rethrows, so
            // later steps in onProjectEvaluated do not run.
            buildReporter = new BuildReporterFactory(
                    getBuildEventsListenerRegistry(),
                    DependenciesFactory.INSTANCE.getContext(),
                    DependenciesFactory.INSTANCE.getBuildDataSender()
            ).buildReporter(project);
        } catch (Exception exception) {
            handlePluginException(context, exception);
        }
    }

    private void reportBuildStaticData(Project evaluatedProject, AppExtension androidAppExtension) {
        // Static build data is collected and sent unless a project property turns collection off.
        if (!ProjectPropertiesKt.isCollectBuildDataDisabled(evaluatedProject)) {
            BuildStaticData staticData = new BuildStaticDataCollector(evaluatedProject, context, androidAppExtension).collect();
            buildReporter.setBuildStaticData(staticData);
            buildReporter.reportStaticData();
        }
    }

    private void initializeConfiguration(Project evaluatedProject) {
        logger.debug("Building swazzler configuration");
        // This builds the configuration eagerly and stores it on the context; the ASM path keeps
        // its own lazily built instance from the same extension.
        SwazzlerConfiguration swazzlerConfiguration = SwazzlerConfiguration.buildFrom(evaluatedProject, context.getSwazzlerExtension());
        logger.debug("Swazzler configuration successfully built");
        context.setSwazzlerConfiguration(swazzlerConfiguration);
    }

    /**
     * context is null when the failure happens before initializeSwazzlerContext returns, so
     * nothing is sent then; the reporter gets the original exception, not the wrapper. The method
     * always throws, so callers never continue past it.
     */
    private void handlePluginException(Context context, Exception e) {
        SwazzlerException exception = new SwazzlerException(
                "An exception was thrown while configuring SwazzlerPlugin.", e);
        if (context != null) {
            SentryManager.getInstance(context).sendException(exception);
        }
        if (buildReporter != null) buildReporter.onException(e);
        throw exception;
    }

    /**
     * Creates both extensions, so it must run only once per project; a second call would fail on
     * the duplicate extension names.
     */
    private Context initializeSwazzlerContext(Project project, boolean disableSwazzlingRules) throws IOException, ConfigStoreException {
        logger.info("Initializing Swazzler context.");
        ExtensionContainer projectExtensions = project.getExtensions();

        SwazzlerExtension swazzlerExtension = projectExtensions.create(EXTENSION_SWAZZLER, SwazzlerExtension.class, project);

        EmbraceExtension embraceExtension = projectExtensions.create(EXTENSION_EMBRACE, EmbraceExtension.class, project);

        logger.debug("Swazzler and Embrace extensions created.");
        ConfigStore configStore = new ConfigStore();
        // The default YAML is parsed into the store before the Context is built, so the Context
        // receives an already loaded store.
        configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE)));
        Context context = new Context(configStore, project, disableSwazzlingRules, swazzlerExtension, embraceExtension);
        logger.debug("Successfully initialized Swazzler context.");
        return context;
    }

    private void registerEvaluationListener(Project project) {
        logger.debug("Registering project=" + project.getName() + " evaluation listener.");
        project.getGradle().addProjectEvaluationListener(new SwazzlerProjectEvaluationListener(context));
        logger.debug("Successfully registered project evaluation listener.");
    }

    private void registerDependencyManager(Project evaluatedProject) throws DependencyException {
        // When dependency injection is disabled in the configuration, only a warning is logged and
        // no listener is added.
        if (!context.getSwazzlerConfiguration().isDependencyInjectionDisabled()) {
            logger.debug("Registering dependencies resolver.");
            evaluatedProject.getGradle()
                    .addListener(new DependencyManager(context));
            logger.debug("Successfully registered dependencies resolver.");
        } else {
            logger.warn(
                    "Dependencies resolver will not be registered because dependency injection is disabled.\nPlease note that this could bring up problems at runtime because of missing dependencies. If this ever, please try removing the \"disableDependencyInjection\" property, or manually add missing dependencies in the corresponding build.gradle.");
        }
    }

    private void registerSwazzlerTransformer(AppExtension androidExtension) {
        logger.info("Registering Swazzle transform.");
        // The transform shares the plugin's context, so it depends on initializeSwazzlerContext
        // having already assigned the field.
        androidExtension.registerTransform(new SwazzleTransform(context, androidExtension));
        logger.info("Successfully registered Swazzle transform.");
    }
}
