/*
 * Receives a shortcut companion's launch request, picks which cloned package to open and forwards
 * a ShortcutLaunchContract request to MainActivity, then finishes without showing anything. If the
 * caller is a known companion, the target is that companion's own clone. Otherwise the target is
 * the requested package, provided the catalog lists it as a clone. Requests are always made for
 * user 0.
 */
package top.drararen.blackboxa.view.shortcut

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import top.drararen.blackboxa.R
import top.drararen.blackboxa.app.ShortcutLaunchContract
import top.drararen.blackboxa.data.ShortcutCompanionCatalog
import top.drararen.blackboxa.view.main.MainActivity

/**
 * Entry point for the shortcut companions (guarded by ShortcutCompanionCatalog.LAUNCH_PERMISSION).
 * The companion's request is turned into a signed handoff for MainActivity, which launches the
 * clone; a request for a package outside the catalog is refused.
 */
class ShortcutLaunchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A known companion always opens its own clone; otherwise the requested package must be
        // one of the catalog's clones.
        val caller = callingPackage ?: referrer?.host
        val requested = intent.getStringExtra(EXTRA_PACKAGE_NAME)
        val target = ShortcutCompanionCatalog.findByCompanionPackage(caller)?.virtualPackageName
            ?: ShortcutCompanionCatalog.findByVirtualPackage(requested)?.virtualPackageName
        // create may also return null, and that is refused exactly like an unknown target.
        val request = target?.let { ShortcutLaunchContract.create(this, it, VISIBLE_USER_ID) }
        if (request == null) {
            Log.w(TAG, "shortcut request refused caller=$caller package=$requested")
            Toast.makeText(this, R.string.shortcut_unknown_package, Toast.LENGTH_LONG).show()
        } else {
            val handoff = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(ShortcutLaunchContract.putInto(handoff, request))
        }
        // Both branches end here, so this activity never stays on screen.
        finish()
    }

    companion object {
        private const val TAG = "ShortcutLaunchActivity"
        const val EXTRA_PACKAGE_NAME = "package_name"
        private const val VISIBLE_USER_ID = 0
    }
}
