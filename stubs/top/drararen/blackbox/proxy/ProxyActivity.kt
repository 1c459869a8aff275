/*
 * Stand-in for the virtualization engine's proxy activity and manifest names, for tests and runs of this
 * app only; not the engine. No guest activity is proxied: the activity just finishes, and no
 * app-lock session is ever opened through it.
 */
package top.drararen.blackbox.proxy

import android.app.Activity
import android.os.Bundle
import top.drararen.blackbox.BlackBoxCore

class ProxyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

    companion object {
        /** No lock session is held by a proxy here, so there is nothing to clear. */
        @JvmStatic
        fun clearAppLockSession(packageName: String, userId: Int) = Unit
    }
}

object ProxyManifest {
    /** Authority of top.drararen.blackbox.fake.provider.FileProvider in the manifest. */
    @JvmStatic
    fun getProxyFileProvider(): String = BlackBoxCore.getHostPkg() + ".fileprovider"
}
