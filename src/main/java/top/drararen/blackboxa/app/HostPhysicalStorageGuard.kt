/*
 * Turns on host storage guards in the current process, natively through install and at the libcore
 * layer through installJavaLayer. Both first resolve the process name. Both do nothing when the
 * name cannot be found or when it names a clone proxy process, which keeps its virtual storage
 * redirection. A native failure is caught and logged, and a failed libcore install is only logged.
 */
package top.drararen.blackboxa.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import java.io.FileInputStream
import top.drararen.blackbox.core.HostStorageOsGuard
import top.drararen.blackbox.core.NativeCore

object HostPhysicalStorageGuard {
    private const val TAG = "HostStorageGuard"

    fun install(context: Context) {
        val packageName = context.packageName
        val processName = currentProcessName(context)
        if (processName.isNullOrBlank()) {
            Log.e(TAG, "Unable to resolve process name; host storage guard was not installed")
            return
        }
        if (isCloneProxyProcess(packageName, processName)) {
            Log.i(TAG, "Clone proxy process keeps virtual storage redirection: $processName")
            return
        }
        runCatching {
            NativeCore.enableHostStorageGuard(Build.VERSION.SDK_INT, packageName)
        }.onSuccess {
            Log.i(TAG, "Host physical-storage guard requested for process=$processName")
        }.onFailure {
            Log.e(TAG, "Unable to install host physical-storage guard in $processName", it)
        }
    }

    /**
     * Installs the host's libcore storage guard, except in clone proxy processes.
     */
    fun installJavaLayer(context: Context) {
        val packageName = context.packageName
        val processName = currentProcessName(context)
        if (processName.isNullOrBlank()) return
        if (isCloneProxyProcess(packageName, processName)) return
        if (HostStorageOsGuard.install(packageName)) {
            Log.i(TAG, "Host libcore storage guard active for process=$processName")
        } else {
            Log.e(TAG, "Host libcore storage guard failed for process=$processName")
        }
    }

    internal fun isCloneProxyProcess(hostPackage: String, processName: String): Boolean {
        // For host "a.b", "a.b:p3" leaves suffix "3" and gives true. "a.b:p" leaves an empty
        // suffix and "a.b:p3x" a non-digit, so both give false. "a.b" is unchanged by
        // removePrefix, so it is also false.
        val suffix = processName.removePrefix("$hostPackage:p")
        return suffix != processName && suffix.isNotEmpty() && suffix.all(Char::isDigit)
    }

    /**
     * Tries three sources in turn and returns null only when all of them fail or give blanks.
     */
    private fun currentProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        val fromProc = runCatching {
            // cmdline holds NUL-separated arguments, so the first token is the process name; a
            // single read of at most 256 bytes cuts a longer name short.
            FileInputStream("/proc/self/cmdline").use { input ->
                val bytes = ByteArray(256)
                val count = input.read(bytes)
                if (count <= 0) return@use null
                String(bytes, 0, count, Charsets.UTF_8).substringBefore('\u0000').trim().ifBlank { null }
            }
        }.getOrNull()
        if (fromProc != null) return fromProc
        // Last resort: take the name from this pid's entry in the running process list.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return activityManager
            ?.runningAppProcesses
            ?.firstOrNull { it.pid == Process.myPid() }
            ?.processName
            ?.takeIf { it.isNotBlank() }
    }
}
