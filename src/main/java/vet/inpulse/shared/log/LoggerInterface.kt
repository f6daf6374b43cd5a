/*
 * Logging contract with debug, warning and error levels, each taking its message as a lambda.
 */
package vet.inpulse.shared.log

interface LoggerInterface {
    fun d(message: () -> String)
    fun w(throwable: Throwable?, message: () -> String)
    fun e(throwable: Throwable?, message: () -> String)
}
