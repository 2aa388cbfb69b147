/*
 * Hands AGP one SwazzleClassVisitor per class, built from the rules in its parameters. Every class
 * is offered for instrumentation, and calls that no rule names pass through unchanged.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor

abstract class SwazzleAsmClassVisitorFactory : AsmClassVisitorFactory<SwazzleParams> {
    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor =
        SwazzleClassVisitor(parameters.get().rules.get(), nextClassVisitor)

    override fun isInstrumentable(classData: ClassData): Boolean = true
}
