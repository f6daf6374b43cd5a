/*
 * Holds the logger module returned by registering the name "api", initialized once as a top-level
 * value.
 */
package vet.inpulse.core.client.shared.utils

import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

val apiLogModule: LoggerModule = InpulseLogger.register("api")
