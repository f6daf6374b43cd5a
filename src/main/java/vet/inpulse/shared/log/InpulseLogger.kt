/*
 * Hands out loggers that print a level letter, module name and tag before each message on standard
 * error. A module is created by name through InpulseLogger and then gives one logger per class or
 * tag. coreLogModule is the module named core.
 */
package vet.inpulse.shared.log

import kotlin.reflect.KClass

val coreLogModule: LoggerModule = InpulseLogger.register("core")

object InpulseLogger {
    fun register(name: String): LoggerModule = LoggerModule(name)
}

class LoggerModule(private val name: String) {
    /**
     * Uses the class's toString as the tag when it has no simple name, as with anonymous classes.
     */
    fun getLogger(kClass: KClass<*>): LoggerInterface = getLogger(kClass.simpleName ?: kClass.toString())
    fun getLogger(tag: String): LoggerInterface = StandardErrorLogger(name, tag)
}

// Writes each message to standard error, followed by the stack trace of its throwable
private class StandardErrorLogger(private val module: String, private val tag: String) : LoggerInterface {
    override fun d(message: () -> String) = log("D", null, message)
    override fun w(throwable: Throwable?, message: () -> String) = log("W", throwable, message)
    override fun e(throwable: Throwable?, message: () -> String) = log("E", throwable, message)

    /**
     * The message lambda is evaluated on every call. For example, level W in module core with tag
     * Foo prints "W/core/Foo: text", then the throwable's stack trace if there is one.
     */
    private fun log(level: String, throwable: Throwable?, message: () -> String) {
        System.err.println("$level/$module/$tag: ${message()}")
        throwable?.printStackTrace()
    }
}
