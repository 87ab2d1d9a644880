package de.weltetix.chaosmanager.scanner

/** The gateway's session of the employee this device is paired with; the token renews with each ChaosKI answer. */
data class EmployeeSession(
    val userId: String,
    val label: String,
    val token: String,
    val expiresAt: String,
)
