/*
 * Sets JSON decoding to skip keys that the target class does not declare.
 */
package vet.inpulse.shared.cloud

import kotlinx.serialization.json.JsonBuilder

fun JsonBuilder.defaultCloudConfiguration() {
    ignoreUnknownKeys = true
}
