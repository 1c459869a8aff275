/*
 * Prefers the snapshot's boot id, then the kernel boot_id file, then the fixed marker
 * "elapsed-only".
 */
package top.drararen.blackboxa.activation

import java.io.File

internal object BootIdentity {
    fun current(): String = HostActivationSnapshot.current()?.bootId ?: readRaw()

    internal fun readRaw(): String = runCatching {
        File("/proc/sys/kernel/random/boot_id").readText().trim().takeIf { it.isNotEmpty() }
    }.getOrNull() ?: "elapsed-only"
}
