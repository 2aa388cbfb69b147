/*
 * Tests both bytecode paths that redirect calls named by a SwazzleRule to a hook. One is the ASM
 * visitor factory set on AGP's transformDebugClassesWithAsm task, and the other is the
 * SwazzleTransform registered on the Android extension. Each test compiles three small Java
 * classes, rewrites them through the plugin's code and loads the result in an isolated class
 * loader. Caller.call on "ab" returns 2 when left alone, and 42 once its length() call goes to
 * Hooks.length, which adds 40. Plain has no matching call and must come out byte for byte
 * unchanged.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.android.build.gradle.tasks.TransformClassesWithAsmTask
import io.embrace.android.gradle.swazzler.AndroidProject
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform
import java.io.File
import java.lang.reflect.Proxy
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.tools.ToolProvider
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

class SwazzleTest {
    private val rule = SwazzleRule("java.lang.StringBuilder", "length", "app.Hooks")

    /**
     * The rule is added in beforeEvaluate, so it is in place before the project is evaluated.
     */
    private fun swazzled(properties: Map<String, Any> = emptyMap()): Project =
        AndroidProject.create(properties) { it.extensions.getByType(SwazzlerExtension::class.java).rule(rule.owner, rule.method, rule.hook) }

    /**
     * Compiles to Java 8 class files, as an app's are: a class that calls StringBuilder.length(),
     * the hook that adds 40 to it, and a class with no such call.
     */
    private fun compiledClasses(): File {
        val dir = Files.createTempDirectory("classes").toFile()
        val sources = mapOf(
            "Caller" to "public class Caller { public static int call(StringBuilder s) { return s.length(); } }",
            "Hooks" to "public class Hooks { public static int length(StringBuilder s) { return 40 + s.length(); } }",
            "Plain" to "public class Plain { public static int call(String s) { return s.length(); } }",
        ).map { (name, body) -> File(dir, "$name.java").apply { writeText("package app; $body") }.path }
        // --release 8 makes javac emit Java 8 class files, and the null streams make it use the
        // console.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, *(listOf("--release", "8", "-d", dir.path) + sources).toTypedArray())
        // Deleting the sources leaves only class files under app, which the tests rewrite or pack
        // one by one.
        sources.forEach { File(it).delete() }
        return dir
    }

    /**
     * With a null parent, Caller and Hooks load only from classPath and never from the test's own
     * class path, while StringBuilder still comes from the bootstrap loader.
     */
    private fun callCaller(classPath: File): Any? = URLClassLoader(arrayOf(classPath.toURI().toURL()), null)
        .loadClass("app.Caller").getMethod("call", StringBuilder::class.java).invoke(null, StringBuilder("ab"))

    /**
     * Each interface method of the proxy returns the answer mapped to its Java name, such as
     * getFile, or null when no answer is given.
     */
    private inline fun <reified T> fake(vararg answers: Pair<String, Any?>): T = answers.toMap().let { map ->
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> map[method.name] } as T
    }

    @Test
    fun `ASM path registers AGP's task with the rules, and its visitor calls the hook`() {
        val project = swazzled(mapOf("embrace.useAsmTransformApi" to "true"))
        val task = project.tasks.getByName("transformDebugClassesWithAsm") as TransformClassesWithAsmTask
        // single() fails the test unless exactly one visitor factory was set on the task.
        val factory = task.visitorsList.get().single() as SwazzleAsmClassVisitorFactory
        assertEquals(listOf(rule), factory.parameters.get().rules.get())
        assertEquals("debug", factory.parameters.get().variantName.get())

        val classes = compiledClasses()
        File(classes, "app").listFiles()!!.forEach { file ->
            val reader = ClassReader(file.readBytes())
            // Building the writer from the reader lets ASM copy unchanged methods as they are,
            // which is what keeps Plain identical; flag 0 asks ASM to compute no frames or maxes.
            val writer = ClassWriter(reader, 0)
            reader.accept(factory.createClassVisitor(fake<ClassContext>(), writer), 0)
            if (file.name == "Plain.class") assertArrayEquals(file.readBytes(), writer.toByteArray())
            // The rewritten bytes replace the files in place, so callCaller loads them.
            file.writeBytes(writer.toByteArray())
        }
        // "ab".length() gives 2, and the hook adds 40.
        assertEquals(42, callCaller(classes))
    }

    @Test
    fun `Transform path swazzles directories and jars`() {
        val project = swazzled()
        // getByName throws if the Transform path registered no swazzler task for debug.
        project.tasks.getByName("transformClassesWithSwazzlerForDebug")
        val transform = project.extensions.getByType(AppExtension::class.java).transforms.single() as SwazzleTransform

        val classes = compiledClasses()
        // The jar holds the same three classes under app/, so both the directory input and the jar
        // input carry a Caller to rewrite.
        val jar = File(classes.parentFile, "${classes.name}.jar")
        ZipOutputStream(jar.outputStream()).use { zip ->
            File(classes, "app").listFiles()!!.forEach { zip.putNextEntry(ZipEntry("app/${it.name}")); zip.write(it.readBytes()) }
        }
        val scopes = mutableSetOf(QualifiedContent.Scope.PROJECT)
        val input = fake<TransformInput>(
            "getDirectoryInputs" to listOf(fake<com.android.build.api.transform.DirectoryInput>("getName" to "dir", "getFile" to classes, "getScopes" to scopes)),
            "getJarInputs" to listOf(fake<com.android.build.api.transform.JarInput>("getName" to "lib", "getFile" to jar, "getScopes" to scopes)),
        )
        val out = Files.createTempDirectory("out").toFile()
        // Output goes to out/name, with .jar appended for the JAR format, so the asserts below can
        // find dir and lib.jar.
        val output = object : TransformOutputProvider {
            override fun deleteAll() = Unit

            override fun getContentLocation(
                name: String,
                types: Set<QualifiedContent.ContentType>?,
                scopes: MutableSet<in QualifiedContent.Scope>?,
                format: Format,
            ) = File(out, if (format == Format.JAR) "$name.jar" else name)
        }
        // The invocation proxy answers only getInputs and getOutputProvider.
        transform.transform(fake<TransformInvocation>("getInputs" to listOf(input), "getOutputProvider" to output))

        // URLClassLoader reads a directory or a jar alike, so the same 42 check covers both
        // outputs.
        assertEquals(42, callCaller(File(out, "dir")))
        assertEquals(42, callCaller(File(out, "lib.jar")))
        // The source class file is unchanged because this test writes only into out.
        assertArrayEquals(File(classes, "app/Plain.class").readBytes(), File(out, "dir/app/Plain.class").readBytes())
    }
}
