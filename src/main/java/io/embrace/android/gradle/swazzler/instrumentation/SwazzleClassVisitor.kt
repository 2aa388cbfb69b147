package io.embrace.android.gradle.swazzler.instrumentation

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Rewrites each call that a rule names into a static call of the same-named method on the rule's
 * hook class; an instance method's receiver becomes the first argument. Calls inside a hook class
 * are left alone, so a hook can call the method it stands for.
 */
class SwazzleClassVisitor(
    private val rules: List<SwazzleRule>,
    next: ClassVisitor,
) : ClassVisitor(Opcodes.ASM7, next) {
    private var className = ""

    override fun visit(
        version: Int,
        access: Int,
        name: String,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?,
    ) {
        className = name
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?,
    ): MethodVisitor? {
        val next = super.visitMethod(access, name, descriptor, signature, exceptions) ?: return null
        return object : MethodVisitor(Opcodes.ASM7, next) {
            override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
                val rule = rules.find {
                    it.owner.replace('.', '/') == owner && it.method == name && it.hook.replace('.', '/') != className
                }
                if (rule == null || opcode == Opcodes.INVOKESPECIAL) {
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                    return
                }
                val hookDescriptor = if (opcode == Opcodes.INVOKESTATIC) descriptor else "(L$owner;" + descriptor.substring(1)
                super.visitMethodInsn(Opcodes.INVOKESTATIC, rule.hook.replace('.', '/'), name, hookDescriptor, false)
            }
        }
    }
}
