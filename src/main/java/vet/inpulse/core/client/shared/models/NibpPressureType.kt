/*
 * Enumerates the three pressure kinds: systolic, diastolic and mean.
 */
package vet.inpulse.core.client.shared.models

enum class NibpPressureType {
    SYSTOLIC,
    DIASTOLIC,
    MEAN
}
