/*
 * Finds the module name of a given object's class by reflection on the module API. It resolves the
 * three needed methods once and caches them for all later calls.
 */
package unnamed

import java.lang.reflect.Method

object ModuleNameResolver {
    private var cachedMethods: ModuleMethods? = null
    // モジュール API を解決できなかったことを表す番兵
    private val unavailable = ModuleMethods(null, null, null)

    private class ModuleMethods(
        val getModuleMethod: Method?,
        val getDescriptorMethod: Method?,
        val nameMethod: Method?
    )

    private fun resolveMethods(continuation: CoroutineContinuation): ModuleMethods {
        return try {
            val getModule = Class::class.java.getDeclaredMethod("getModule")
            // The classes are loaded through the class loader of the argument's class.
            val desc = continuation.javaClass.classLoader
                .loadClass("java.lang.Module")
                .getDeclaredMethod("getDescriptor")
            val name = continuation.javaClass.classLoader
                .loadClass("java.lang.module.ModuleDescriptor")
                .getDeclaredMethod("name")
            ModuleMethods(getModule, desc, name).also { cachedMethods = it }
        } catch (_: Exception) {
            unavailable.also { cachedMethods = it }
        }
    }

    fun getModuleName(continuation: CoroutineContinuation): String? {
        val methods = cachedMethods ?: resolveMethods(continuation)
        if (methods === unavailable) return null
        // Any step may yield null, for example a class in an unnamed module has no descriptor, and
        // the first null ends the chain with a null result.
        val module = methods.getModuleMethod?.invoke(continuation.javaClass) ?: return null
        val descriptor = methods.getDescriptorMethod?.invoke(module) ?: return null
        return methods.nameMethod?.invoke(descriptor) as? String
    }
}
