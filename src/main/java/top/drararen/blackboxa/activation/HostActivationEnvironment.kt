/*
 * Pairs a collected device identity with the host's raw boot identifier.
 */
package top.drararen.blackboxa.activation

import top.drararen.blackboxa.security.DeviceIdentity

internal data class HostActivationEnvironment(
    val identity: DeviceIdentity,
    val bootId: String
)
