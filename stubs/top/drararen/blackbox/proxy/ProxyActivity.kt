/*
 * Stand-in for the virtualization engine's proxy activity and manifest names, for tests and runs of this
 * app only; not the engine. No guest activity is proxied, and no app-lock session is ever opened
 * through it.
 */
package top.drararen.blackbox.proxy

import top.drararen.blackbox.BlackBoxCore

object ProxyActivity {
    /** No lock session is held by a proxy here, so there is nothing to clear. */
    @JvmStatic
    fun clearAppLockSession(packageName: String, userId: Int) = Unit
}

object ProxyManifest {
    /** Authority of top.drararen.blackbox.fake.provider.FileProvider in the manifest. */
    @JvmStatic
    fun getProxyFileProvider(): String = BlackBoxCore.getHostPkg() + ".fileprovider"
}
