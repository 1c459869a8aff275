/*
 * Keeps the activation state as an encrypted blob in no-backup storage, sealed and opened through
 * the device key store with fixed associated data. Every public method runs inside
 * withExclusiveLock and calls the private unlocked load, save and reset helpers. This makes
 * read-modify-write steps such as the sequence counters atomic across threads and processes. The
 * unlocked helpers must only run while that lock is held.
 */
package top.drararen.blackboxa.activation

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.RandomAccessFile
import kotlin.use
import org.json.JSONObject
import top.drararen.blackboxa.security.Base64Url
import top.drararen.blackboxa.security.CanonicalFields

class ActivationStateStore(context: Context, private val keys: DeviceKeyStore = DeviceKeyStore(context)) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "reuse_activation/state.gcm"))
    private val lockFile = File(context.noBackupFilesDir, "reuse_activation/state.lock")
    /**
     * The same bytes go to both encryptLocal and decryptLocal, so they must stay identical between
     * a write and a later read.
     */
    private val aad = CanonicalFields.serialize(linkedMapOf("v" to 1, "purpose" to "reuse-activation-state", "package_name" to "com.rtxapps.reuse")).toByteArray()

    fun load(): ActivationState? = withExclusiveLock { loadUnlocked() }

    /**
     * Returns a state only if it is provisioned with complete key material, or if it holds a full
     * pending bootstrap for version code 753 with bootstrap material. Any other case wipes both
     * the file and the keys.
     */
    fun prepareForGate(): ActivationState? = withExclusiveLock {
        // A load that throws, for example on an unreadable or undecryptable file, is treated as
        // corrupt and reset instead of being propagated.
        val state = runCatching { loadUnlocked() }.getOrElse {
            resetUnlocked()
            return@withExclusiveLock null
        }
        // 753 is the app version code a pending bootstrap has to belong to.
        when {
            state == null -> resetUnlocked()
            state.isProvisioned && !keys.hasCompleteProvisioningMaterial() -> resetUnlocked()
            !state.isProvisioned && (state.pendingBootstrapDeviceId.isEmpty() ||
                state.pendingBootstrapEnvelope.isEmpty() ||
                state.pendingBootstrapAppVersionCode != 753 ||
                !keys.hasBootstrapProvisioningMaterial()) ->
                resetUnlocked()
            else -> return@withExclusiveLock state
        }
        // Reached only after one of the reset branches has run.
        null
    }

    fun save(state: ActivationState) = withExclusiveLock {
        saveUnlocked(state)
    }

    fun update(transform: (ActivationState) -> ActivationState): ActivationState =
        withExclusiveLock {
            // An empty store starts from a default ActivationState. If transform throws, nothing
            // is written.
            val next = transform(loadUnlocked() ?: ActivationState())
            saveUnlocked(next)
            next
        }

    /**
     * Applies [transform] to the stored state under the process/file lock and
     * persists the result only if it changed. Returns false when no state is stored.
     */
    internal fun validateAndUpdate(transform: (ActivationState) -> ActivationState): Boolean =
        withExclusiveLock {
            val current = loadUnlocked() ?: return@withExclusiveLock false
            val next = transform(current)
            // Skips the disk write when the transform returns an equal state.
            if (next != current) saveUnlocked(next)
            true
        }

    fun reserveOutboundSequence(expectedDeviceId: String): ActivationState = update { state ->
        require(state.isProvisioned && state.deviceId == expectedDeviceId)
        // Guards against overflow. The returned state carries the newly reserved number.
        require(state.outboundSequence < Long.MAX_VALUE)
        state.copy(outboundSequence = state.outboundSequence + 1)
    }

    fun acceptInboundSequence(expectedDeviceId: String, sequence: Long): ActivationState = update { state ->
        require(state.isProvisioned && state.deviceId == expectedDeviceId)
        // Strictly greater rejects replays and duplicates: with inbound 5, sequence 5 fails and 6
        // is stored. A failed require throws before any save.
        require(sequence > state.inboundSequence)
        state.copy(inboundSequence = sequence)
    }

    fun invalidateAuthorization() = withExclusiveLock {
        // Nothing is stored, so there is no authorization to clear.
        val existing = loadUnlocked() ?: return@withExclusiveLock
        saveUnlocked(existing.copy(
            authorizationStatus = "connection_required",
            gateGrantedBootId = "",
            gateGrantedElapsedMs = 0
        ))
    }

    fun resetForReprovision() = withExclusiveLock {
        resetUnlocked()
    }

    fun savePendingBootstrap(deviceId: String, envelope: ByteArray): ActivationState =
        update { state ->
            require(deviceId.matches(Regex("^[0-9a-f]{64}$")) && envelope.isNotEmpty())
            state.copy(
                pendingBootstrapDeviceId = deviceId,
                pendingBootstrapEnvelope = Base64Url.encode(envelope),
                pendingBootstrapAppVersionCode = 753,
            )
        }

    fun clearPendingBootstrap(): ActivationState = update { state ->
        state.copy(
            pendingBootstrapDeviceId = "",
            pendingBootstrapEnvelope = "",
            pendingBootstrapAppVersionCode = 0,
        )
    }

    private fun loadUnlocked(): ActivationState? {
        if (!file.baseFile.isFile) return null
        val blob = file.openRead().use { it.readBytes() }
        return ActivationState.fromJson(JSONObject(String(keys.decryptLocal(blob, aad))))
    }

    private fun saveUnlocked(state: ActivationState) {
        file.baseFile.parentFile?.mkdirs()
        val blob = keys.encryptLocal(state.toJson().toString().toByteArray(), aad)
        val stream = file.startWrite()
        try {
            stream.write(blob)
            // Syncs the data to disk before finishWrite commits it. On any failure, failWrite
            // drops the partial write and the error is rethrown.
            stream.fd.sync()
            file.finishWrite(stream)
        } catch (t: Throwable) {
            file.failWrite(stream)
            throw t
        }
    }

    private fun resetUnlocked() {
        // Deletes the state and the key material together, so neither survives without the other.
        file.delete()
        keys.resetForReprovision()
    }

    /**
     * The monitor serializes threads in this process, and the file lock excludes other processes.
     * Both are released when the block ends, including when it throws.
     */
    private inline fun <T> withExclusiveLock(block: () -> T): T = synchronized(PROCESS_LOCK) {
        lockFile.parentFile?.mkdirs()
        RandomAccessFile(lockFile, "rw").channel.use { channel ->
            channel.lock().use { block() }
        }
    }

    /**
     * One lock object shared by every store instance in the process.
     */
    private companion object { val PROCESS_LOCK = Any() }
}
