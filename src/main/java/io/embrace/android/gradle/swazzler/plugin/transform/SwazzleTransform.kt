/*
 * Runs as a non-incremental AGP Transform over the classes of the project, its subprojects and its
 * external libraries. It clears the earlier output, then copies every directory file and jar entry
 * to the location AGP gives for it. Along the way, .class files pass through SwazzleClassVisitor
 * with the rules from Context.swazzlerConfiguration.
 */
package io.embrace.android.gradle.swazzler.plugin.transform

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.instrumentation.SwazzleClassVisitor
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

/**
 * Swazzles the classes of the whole app, its own and its libraries', through AGP's Transform API.
 */
class SwazzleTransform(
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") androidExtension: AppExtension,
) : Transform() {
    /**
     * AGP derives this transform's task and output names from it.
     */
    override fun getName() = "swazzler"

    override fun getInputTypes(): Set<QualifiedContent.ContentType> = setOf(QualifiedContent.DefaultContentType.CLASSES)

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = mutableSetOf(
        QualifiedContent.Scope.PROJECT,
        QualifiedContent.Scope.SUB_PROJECTS,
        QualifiedContent.Scope.EXTERNAL_LIBRARIES,
    )

    /**
     * Without incremental runs, AGP hands over every input each time, so every output must be
     * rewritten.
     */
    override fun isIncremental() = false

    override fun transform(invocation: TransformInvocation) {
        val output = invocation.outputProvider
        // Clearing first keeps files from an earlier run out of the output.
        output.deleteAll()
        invocation.inputs.forEach { input ->
            input.directoryInputs.forEach { dir ->
                val dest = output.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY)
                // Each file keeps its path relative to its input folder, e.g. in/com/a/B.class
                // goes to dest/com/a/B.class.
                dir.file.walkTopDown().filter { it.isFile }.forEach { file ->
                    val target = dest.resolve(file.relativeTo(dir.file))
                    target.parentFile.mkdirs()
                    target.writeBytes(swazzle(file.name, file.readBytes()))
                }
            }
            input.jarInputs.forEach { jar ->
                val dest = output.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR)
                dest.parentFile.mkdirs()
                // Jars are rewritten entry by entry. New entries copy only the name, so the
                // original timestamps and other entry metadata are not kept.
                ZipInputStream(jar.file.inputStream()).use { zipIn ->
                    ZipOutputStream(dest.outputStream()).use { zipOut ->
                        generateSequence { zipIn.nextEntry }.forEach { entry ->
                            zipOut.putNextEntry(ZipEntry(entry.name))
                            // Directory entries are written with their name and no data.
                            if (!entry.isDirectory) {
                                zipOut.write(swazzle(entry.name, zipIn.readBytes()))
                            }
                            zipOut.closeEntry()
                        }
                    }
                }
            }
        }
    }

    /**
     * Classes go through the swazzle rules unless they are turned off; other files stay as they are.
     */
    private fun swazzle(name: String, bytes: ByteArray): ByteArray {
        // Resources, and all files while the rules are disabled, come back byte for byte.
        if (!name.endsWith(".class") || context.disableSwazzlingRules) {
            return bytes
        }
        val reader = ClassReader(bytes)
        // Flags 0 keeps the existing max stack and frames. The rewrite swaps one call for a static
        // call that takes the same values off the stack, so neither needs recomputing.
        val writer = ClassWriter(reader, 0)
        // A null configuration, as before evaluation, gives an empty rule list, so the class is
        // rewritten with nothing changed.
        reader.accept(SwazzleClassVisitor(context.swazzlerConfiguration?.rules.orEmpty(), writer), 0)
        return writer.toByteArray()
    }
}
