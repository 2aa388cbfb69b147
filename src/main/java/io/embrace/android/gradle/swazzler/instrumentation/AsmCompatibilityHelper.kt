/*
 * Routes instrumentation calls to the API shape of the running Android Gradle Plugin version. Each
 * public method checks AgpVersion and hands off to one of three private version objects. From
 * 8.0.0, frames mode and class transforms go through the variant's instrumentation object found by
 * reflection; below that they call the deprecated Variant methods directly. Variant callbacks are
 * registered by reflection from 7.1.0 and through plain onVariants below it. shouldUseASM decides
 * from the project flag and the version whether this path is taken at all.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.extension.AndroidComponentsExtension
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import io.embrace.android.gradle.swazzler.util.AgpVersion

import java.lang.reflect.Method

import org.gradle.api.Action
import org.gradle.api.Project

object AsmCompatibilityHelper {
    /**
     * Uses the same 8.0.0 cut-off as transformClassesWith, so both calls for one variant take the
     * same path.
     */
    fun setAsmFramesComputationMode(variant: Variant, framesComputationMode: FramesComputationMode) {
        if (isInstrumentationAvailable()) {
            Agp8_0_0.setAsmFramesComputationMode(variant, framesComputationMode)
        } else {
            Agp4_2_2.setAsmFramesComputationMode(variant, framesComputationMode)
        }
    }

    /**
     * The configuration lambda is passed on unchanged as the parameter setup for
     * SwazzleAsmClassVisitorFactory; only the 8.0.0 path needs project, and only for logging.
     */
    fun transformClassesWith(
        variant: Variant,
        scope: InstrumentationScope,
        project: Project,
        instrumentationConfiguration: (SwazzleParams) -> Unit,
    ) {
        if (isInstrumentationAvailable()) {
            Agp8_0_0.transformClassesWith(variant, scope, project, instrumentationConfiguration)
        } else {
            Agp4_2_2.transformClassesWith(variant, scope, instrumentationConfiguration)
        }
    }

    /**
     * Uses a 7.1.0 cut-off, unlike the other dispatchers, so AGP from 7.1.0 up to 8.0.0 registers
     * by reflection but still sets modes and transforms through the direct Variant calls.
     */
    fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
        if (AgpVersion.isAtLeast(AgpVersion.AGP_7_1_0)) {
            Agp7_1_0.registerAsmFactory(project, asmCallback)
        } else {
            Agp4_2_2.registerAsmFactory(project, asmCallback)
        }
    }

    /**
     * The result is true on AGP 8.0.0 or newer whatever the flag, with an info log if the flag is
     * off. Below 8.0.0 with the flag on, it is true only from 4.2.2; otherwise it warns and
     * returns false. With the flag off below 8.0.0 it is false; for example, AGP 7.4 with the flag
     * unset gives false.
     */
    fun shouldUseASM(project: Project): Boolean {
        val useAsmTransformApi: Boolean = project.getUseAsmTransformApi()
        if (AgpVersion.isAtLeast(AgpVersion.AGP_8_0_0)) {
            if (!useAsmTransformApi) {
                project.logger.info(
                    "Will use ASM transform api, even though " +
                        "embrace.useAsmTransformApi hasn't been set to true, " +
                        "because running version of AGP has removed previous transform api.",
                )
            }

            return true
        } else if (useAsmTransformApi) {
            if (!AgpVersion.isAtLeast(AgpVersion.AGP_4_2_2)) {
                project.logger.warn(
                    "Will not use ASM transform api, because AGP version must be at least 4.2.2. " +
                        "Will fall back to old transform api.",
                )

                return false
            }

            return true
        } else {
            return false
        }
    }

    private fun isInstrumentationAvailable(): Boolean = AgpVersion.isAtLeast(AgpVersion.AGP_8_0_0)

    /**
     * Used by the nested objects, while the 8.0.0 transform path logs through the project logger
     * instead.
     */
    private val logger: Logger<*> = Logger.newLogger(AsmCompatibilityHelper::class.java)

    private object Agp8_0_0 {
        // These strings must match the instrumentation object's public method names exactly,
        // because the lookups are made by name at run time.
        private const val SET_FRAMES_COMP_MODE_METHOD_NAME: String = "setAsmFramesComputationMode"
        private const val TRANSFORM_CLASSES_WITH_METHOD_NAME: String = "transformClassesWith"
        private const val GET_INSTRUMENTATION_METHOD_NAME: String = "getInstrumentation"

        fun setAsmFramesComputationMode(variant: Variant, framesComputationMode: FramesComputationMode) {
            logger.debug("Setting FramesComputationMode=${framesComputationMode.name} for agp >= 8.0.0")
            val instrumentationInstance: Any = getInstrumentationInstance(variant)
            // getMethod matches the exact parameter type FramesComputationMode and throws
            // NoSuchMethodException if no public method has that signature.
            val asmFramesComputationModeMethod: Method =
                instrumentationInstance.javaClass.getMethod(
                    SET_FRAMES_COMP_MODE_METHOD_NAME,
                    FramesComputationMode::class.java,
                )

            asmFramesComputationModeMethod.invoke(
                instrumentationInstance,
                framesComputationMode,
            )

            logger.debug("Successfully set frames computation mode")
        }

        fun transformClassesWith(
            variant: Variant,
            scope: InstrumentationScope,
            project: Project,
            instrumentationConfiguration: (SwazzleParams) -> Unit,
        ) {
            val instrumentationInstance: Any = getInstrumentationInstance(variant)
            val transformClassesWithMethod = getTransformClassesWithMethod(instrumentationInstance)

            // The method is found by name only, so its parameter count is not checked; invoke
            // passes the factory class, the scope and the configuration lambda in that order.
            if (transformClassesWithMethod != null) {
                transformClassesWithMethod.invoke(
                    instrumentationInstance,
                    SwazzleAsmClassVisitorFactory::class.java,
                    scope,
                    instrumentationConfiguration,
                )
                project.logger.debug(
                    "Successfully called $TRANSFORM_CLASSES_WITH_METHOD_NAME method through reflection " +
                        "for agp >= 8.0.0",
                )
            } else {
                val errorMessage =
                    "$TRANSFORM_CLASSES_WITH_METHOD_NAME method was not found by reflection. " +
                        "Variant=${variant.name} will not be swazzled!"
                project.logger.warn(errorMessage)
                // The warning is logged before the throw, so the failure is on record even if a
                // caller catches the exception, as RegisterAsmTasksAction does.
                throw TransformClassesWithReflectionException(errorMessage)
            }
        }

        private fun getTransformClassesWithMethod(instrumentationInstance: Any): Method? =
            instrumentationInstance.javaClass.methods.find {
                it.name == TRANSFORM_CLASSES_WITH_METHOD_NAME
            }

        private fun getInstrumentationInstance(variant: Variant): Any {
            // getMethod with no parameter types selects the no-argument getter; a missing method
            // throws NoSuchMethodException rather than returning null.
            return variant.javaClass.getMethod(GET_INSTRUMENTATION_METHOD_NAME).invoke(variant)
        }
    }

    /**
     * Suppresses the deprecation warnings for the Variant and extension methods called directly in
     * this object.
     */
    @Suppress("DEPRECATION")
    private object Agp4_2_2 {
        fun setAsmFramesComputationMode(variant: Variant, framesComputationMode: FramesComputationMode) {
            variant.setAsmFramesComputationMode(framesComputationMode)
            logger.debug(
                "Successfully set FramesComputationMode=${framesComputationMode.name} " +
                    "for agp >= 4.2.2 and variant=${variant.name}",
            )
        }

        fun transformClassesWith(
            variant: Variant,
            scope: InstrumentationScope,
            instrumentationConfiguration: (SwazzleParams) -> Unit,
        ) {
            variant.transformClassesWith(
                SwazzleAsmClassVisitorFactory::class.java,
                scope,
                instrumentationConfiguration,
            )
            logger.debug("Successfully transformClassesWith for agp >= 4.2.2 and variant=${variant.name}")
        }

        fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
            val extension = project.extensions.getByType(AndroidComponentsExtension::class.java)
            // onVariants is called with no selector, so the callback runs once for every variant.
            extension.onVariants { variant ->
                asmCallback.execute(variant)
            }
        }
    }

    private object Agp7_1_0 {
        @Suppress("MaxLineLength")
        private const val VARIANT_SELECTOR_FULL_CLASS_NAME: String = "com.android.build.api.variant.VariantSelector"

        @Suppress("MaxLineLength")
        private const val ANDROID_COMPONENTS_EXTENSION_FULL_CLASS_NAME: String = "com.android.build.api.variant.AndroidComponentsExtension"
        private const val ON_VARIANTS_METHOD_NAME: String = "onVariants"
        private const val SELECTOR_METHOD_NAME: String = "selector"
        private const val ALL_METHOD_NAME: String = "all"

        fun registerAsmFactory(
            project: Project,
            asmCallback: Action<Variant>,
        ) {
            project.logger.debug("Will try to register for asm factory through reflection for agp >= 7.1.0")
            // The variant selector and the onVariants method are looked up through reflection.
            val variantSelectorClass =
                Class.forName(VARIANT_SELECTOR_FULL_CLASS_NAME)
            val androidComponentClass =
                Class.forName(ANDROID_COMPONENTS_EXTENSION_FULL_CLASS_NAME)
            val onVariantsMethod = androidComponentClass.getMethod(
                ON_VARIANTS_METHOD_NAME,
                variantSelectorClass,
                Action::class.java,
            )
            // selector() on the extension, then all() on its result, build the selector argument
            // that onVariants receives together with the callback.
            val selectorMethod = androidComponentClass.getMethod(SELECTOR_METHOD_NAME)
            // The extension is fetched by the reflectively loaded class, so the selector and
            // onVariants calls are made on an object of that exact type.
            val extension = project.extensions.getByType(androidComponentClass)
            val variantSelectorInstance = selectorMethod.invoke(extension)
            val variantSelectorAllMethod = variantSelectorClass.getMethod(ALL_METHOD_NAME)
            val allSelectorArg = variantSelectorAllMethod.invoke(variantSelectorInstance)
            onVariantsMethod.invoke(
                extension,
                allSelectorArg,
                asmCallback,
            )
            project.logger.debug("Successfully registered for asm factory through reflection for agp >= 7.1.0")
        }
    }
}
