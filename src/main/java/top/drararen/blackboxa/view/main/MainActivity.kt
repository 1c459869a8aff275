package top.drararen.blackboxa.view.main

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.format.Formatter
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updateMargins
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackboxa.R
import top.drararen.blackboxa.activation.ActivationAccess
import top.drararen.blackboxa.activation.ActivationBranding
import top.drararen.blackboxa.app.AppContextMenuPolicy
import top.drararen.blackboxa.app.AppLaunchVisibilityMonitor
import top.drararen.blackboxa.app.AppLockManager
import top.drararen.blackboxa.app.AppLockPinPolicy
import top.drararen.blackboxa.app.AppRecloneManager
import top.drararen.blackboxa.app.AutoStartManager
import top.drararen.blackboxa.app.AutomaticRecloneManager
import top.drararen.blackboxa.app.HomeRuntimeCleaner
import top.drararen.blackboxa.app.SettingsAccessSession
import top.drararen.blackboxa.app.SettingsPinPolicy
import top.drararen.blackboxa.app.ShortcutLaunchContract
import top.drararen.blackboxa.bean.AppInfo
import top.drararen.blackboxa.databinding.ActivityMainBinding
import top.drararen.blackboxa.databinding.DialogAppLockPinBinding
import top.drararen.blackboxa.databinding.DialogReuseLoadingBinding
import top.drararen.blackboxa.databinding.DialogSettingsPinBinding
import top.drararen.blackboxa.util.ExternalNavigation
import top.drararen.blackboxa.util.LowStorageMonitor
import top.drararen.blackboxa.util.NavigationCompat
import top.drararen.blackboxa.view.base.CatLoadingArtworkAnimator
import top.drararen.blackboxa.view.base.LoadingDialogLayoutPolicy
import top.drararen.blackboxa.view.lab.UnitvLaunchProfile
import top.drararen.blackboxa.view.list.ListActivity
import top.drararen.blackboxa.view.setting.SettingActivity

/** Home: one apps page per virtual user, launching, the app menu and the settings PIN. */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var branding: ActivationBranding
    private var userIds: List<Int> = emptyList()

    private fun currentUserId(): Int = userIds.getOrElse(binding.viewPager.currentItem) { 0 }
    private var launchJob: Job? = null
    private var cleanupJob: Job? = null
    private var loadingDialog: Dialog? = null
    private var loadingAnimator: CatLoadingArtworkAnimator? = null
    private var recentlyLaunched: Pair<String, Int>? = null
    private var returnedHome = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        branding = ActivationBranding.load(this, getString(R.string.app_name))
        binding.toolbarLayout.activationTitle.text = branding.title
        val subtitle = branding.subtitle(this)
        binding.toolbarLayout.activationSubtitle.text = subtitle
        binding.toolbarLayout.activationSubtitle.isVisible = subtitle != null

        setUpActions()
        warnIfLowStorage()

        binding.stateView.showLoading()
        lifecycleScope.launch {
            // With no users listed the engine still has user 0.
            userIds = withContext(Dispatchers.IO) {
                runCatching { BlackBoxCore.get().users.map { it.id } }.getOrDefault(emptyList())
                    .ifEmpty { listOf(0) }
            }
            binding.viewPager.adapter = PagesAdapter()
            binding.dotsIndicator.setViewPager2(binding.viewPager)
            binding.dotsIndicator.isVisible = userIds.size > 1
            binding.stateView.showContent()
            // A shortcut request takes the place of the auto-start app.
            if (savedInstanceState == null && !handleShortcut(intent)) launchAutoStartOnce()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleShortcut(intent)
    }

    override fun onRestart() {
        super.onRestart()
        returnedHome = true
    }

    override fun onResume() {
        super.onResume()
        if (returnedHome) {
            returnedHome = false
            scheduleRuntimeCleanup()
        }
    }

    override fun onPause() {
        super.onPause()
        cleanupJob?.cancel()
    }

    override fun onDestroy() {
        dismissLoading()
        super.onDestroy()
    }

    private fun setUpActions() {
        val configuration = resources.configuration
        val layout = HomeActionLayoutPolicy.resolve(
            smallestScreenWidthDp = configuration.smallestScreenWidthDp,
            isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
            prefersRemoteNavigation = NavigationCompat.prefersRemoteNavigation(this)
        )
        val compact = layout == HomeActionLayout.COMPACT
        // The compact layout adds apps from the FAB; the expanded bar carries that button itself.
        binding.bottomActionBar.isVisible = true
        binding.fab.isVisible = compact
        binding.bottomAddApps.isVisible = !compact
        val resellerUrl = branding.resellerUrl
        binding.bottomReseller.isVisible =
            resellerUrl != null && HomeActionLayoutPolicy.allowsResellerNavigation(layout)

        val openList = View.OnClickListener {
            startActivity(Intent(this, ListActivity::class.java).putExtra(ListActivity.EXTRA_USER_ID, currentUserId()))
        }
        binding.fab.setOnClickListener(openList)
        binding.bottomAddApps.setOnClickListener(openList)
        binding.bottomSettings.setOnClickListener { showSettingsPin() }
        binding.bottomReseller.setOnClickListener {
            resellerUrl?.let { ExternalNavigation.openWeb(this, it) }
        }
    }

    private fun warnIfLowStorage() {
        val snapshot = LowStorageMonitor.read(this) ?: return
        if (!snapshot.isLow) return
        Toast.makeText(
            this,
            getString(R.string.home_low_storage, Formatter.formatShortFileSize(this, snapshot.availableBytes)),
            Toast.LENGTH_LONG
        ).show()
    }

    /** Reloads every page, after an app was stopped, removed, reset or cleaned. */
    private fun refreshPages() {
        supportFragmentManager.fragments.filterIsInstance<AppsFragment>().forEach { it.loadApps() }
    }

    private inner class PagesAdapter : FragmentStateAdapter(this) {
        override fun getItemCount(): Int = userIds.size

        override fun createFragment(position: Int): Fragment = AppsFragment.newInstance(userIds[position])
    }

    /** A click on a grid app: a locked app asks its PIN first. */
    internal fun onAppClicked(app: AppInfo, userId: Int) {
        if (AppLockManager.isLocked(this, app.packageName, userId)) {
            showUnlockPin(app, userId, getString(R.string.home_pin_message_open, app.name)) {
                launch(app.packageName, app.name, userId)
            }
        } else {
            launch(app.packageName, app.name, userId)
        }
    }

    private fun launch(packageName: String, label: String, userId: Int, freshClone: Boolean = false) {
        if (launchJob?.isActive == true) return
        cleanupJob?.cancel()
        val cancelled = AtomicBoolean(false)
        showLoading(getString(R.string.home_launch_loading, label)) { cancelled.set(true) }
        launchJob = lifecycleScope.launch {
            val appContext = applicationContext
            val launched = withContext(Dispatchers.IO) {
                if (freshClone) {
                    UnitvLaunchProfile.launchFreshCloneBlocking(appContext, packageName, userId)
                } else {
                    UnitvLaunchProfile.launchBlocking(appContext, packageName, userId) { cancelled.get() }
                }
            }
            if (!launched) {
                dismissLoading()
                if (cancelled.get()) return@launch
                val granted = withContext(Dispatchers.IO) { ActivationAccess.isGranted(appContext) }
                showMessage(
                    getString(
                        if (granted) R.string.home_launch_failed else R.string.home_launch_activation_denied,
                        label
                    )
                )
                return@launch
            }
            recentlyLaunched = packageName to userId
            val outcome = AppLaunchVisibilityMonitor.awaitVisible(
                packageName,
                userId,
                isCancelled = { cancelled.get() },
                isHostResumed = { lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
            )
            dismissLoading()
            Log.i(TAG, "launch package=$packageName user=$userId outcome=$outcome")
            if (outcome == AppLaunchVisibilityMonitor.Outcome.DIED_EARLY ||
                outcome == AppLaunchVisibilityMonitor.Outcome.TIMED_OUT
            ) {
                showMessage(getString(R.string.home_launch_failed, label))
            }
        }
    }

    private fun launchAutoStartOnce() {
        if (autoStartHandled) return
        autoStartHandled = true
        lifecycleScope.launch {
            val (app, userId) = withContext(Dispatchers.IO) {
                userIds.firstNotNullOfOrNull { userId ->
                    val selected = AutoStartManager.selectedPackage(this@MainActivity, userId)
                        ?.takeIf { AutoStartManager.isInstalled(userId, it) }
                    selected?.let { packageName ->
                        val app = AutoStartManager.installedApps(userId).firstOrNull { it.packageName == packageName }
                            ?: AutoStartManager.InstalledApp(packageName, packageName)
                        app to userId
                    }
                }
            } ?: return@launch
            launchChecked(app.packageName, app.label, userId, profiled = false)
        }
    }

    /** Reads a shortcut companion's signed handoff; returns whether the intent carried one. */
    private fun handleShortcut(intent: Intent?): Boolean {
        if (!ShortcutLaunchContract.isHandoff(intent)) return false
        // Handled once: a recreated activity must not replay it.
        setIntent(Intent(this, MainActivity::class.java))
        val request = ShortcutLaunchContract.read(this, intent)
        if (request == null || !ShortcutLaunchContract.isTargetAvailable(request)) {
            Log.w(TAG, "shortcut handoff refused")
            showMessage(getString(R.string.home_shortcut_refused))
            return true
        }
        val label = AutoStartManager.installedApps(request.userId)
            .firstOrNull { it.packageName == request.packageName }?.label ?: request.packageName
        launchChecked(request.packageName, label, request.userId, UnitvLaunchProfile.isProfiled(request.packageName))
        return true
    }

    /** Launch outside a grid click: the lock still applies. */
    private fun launchChecked(packageName: String, label: String, userId: Int, profiled: Boolean) {
        val start: () -> Unit = {
            if (profiled) {
                // The profiled path starts the lab service, which does not ask the licence itself.
                lifecycleScope.launch {
                    if (withContext(Dispatchers.IO) { ActivationAccess.isGranted(applicationContext) }) {
                        UnitvLaunchProfile.startProfiledLaunch(this@MainActivity, packageName, userId)
                    } else {
                        showMessage(getString(R.string.home_launch_activation_denied, label))
                    }
                }
            } else {
                launch(packageName, label, userId)
            }
        }
        if (AppLockManager.isLocked(this, packageName, userId)) {
            showUnlockPin(null, userId, getString(R.string.home_pin_message_open, label), packageName, start)
        } else {
            start()
        }
    }

    private fun scheduleRuntimeCleanup() {
        val recent = recentlyLaunched
        val delayMs = HomeRuntimeCleaner.cleanupDelayMs(recent != null)
        cleanupJob?.cancel()
        cleanupJob = lifecycleScope.launch {
            delay(delayMs)
            val uiEligible = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                launchJob?.isActive != true
            withContext(Dispatchers.IO) {
                val foreground = recent?.let { (packageName, userId) ->
                    runCatching {
                        BlackBoxCore.getBActivityManager().isPackageForeground(packageName, userId)
                    }.getOrDefault(false)
                } ?: false
                if (!HomeRuntimeCleaner.shouldRun(uiEligible, foreground)) return@withContext
                userIds.forEach { userId ->
                    val result = HomeRuntimeCleaner.stopUserApplications(
                        userId,
                        recent?.takeIf { it.second == userId }?.first
                    )
                    Log.i(TAG, "home cleanup user=$userId $result")
                }
                recentlyLaunched = null
            }
            refreshPages()
        }
    }

    private fun showLoading(text: String, onCancel: (() -> Unit)?) {
        dismissLoading()
        val dialogBinding = DialogReuseLoadingBinding.inflate(layoutInflater)
        val configuration = resources.configuration
        val layout = LoadingDialogLayoutPolicy.resolve(
            viewportWidthDp = configuration.screenWidthDp,
            viewportHeightDp = configuration.screenHeightDp,
            hasCancelAction = onCancel != null,
            isLargeScreen = configuration.smallestScreenWidthDp >= LARGE_SCREEN_MIN_WIDTH_DP
        )
        dialogBinding.reuseLoadingArtwork.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin = dp(layout.animationTopDp)
        }
        dialogBinding.reuseLoadingText.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            updateMargins(
                left = dp(layout.horizontalContentMarginDp),
                top = dp(layout.textTopDp),
                right = dp(layout.horizontalContentMarginDp)
            )
        }
        dialogBinding.reuseLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, layout.textSizeSp)
        dialogBinding.reuseLoadingText.text = text
        dialogBinding.reuseLoadingCancel.isVisible = onCancel != null
        dialogBinding.reuseLoadingCancel.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            height = dp(layout.buttonHeightDp)
            updateMargins(
                left = dp(layout.horizontalContentMarginDp),
                right = dp(layout.horizontalContentMarginDp),
                bottom = dp(layout.buttonBottomDp)
            )
        }
        dialogBinding.reuseLoadingCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, layout.buttonTextSizeSp)

        val dialog = Dialog(this)
        dialog.setContentView(
            dialogBinding.root,
            ViewGroup.LayoutParams(dp(layout.widthDp), dp(layout.heightDp))
        )
        dialog.setCancelable(false)
        dialogBinding.reuseLoadingCancel.setOnClickListener {
            onCancel?.invoke()
            dismissLoading()
        }
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        loadingAnimator = CatLoadingArtworkAnimator(
            orbit = dialogBinding.reuseLoadingMouse,
            cat = dialogBinding.reuseLoadingCat,
            eyes = listOf(dialogBinding.reuseLoadingEyeLeft, dialogBinding.reuseLoadingEyeRight)
        ).also { it.start() }
        loadingDialog = dialog
    }

    private fun dismissLoading() {
        loadingAnimator?.stop()
        loadingAnimator = null
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    internal fun showAppMenu(app: AppInfo, userId: Int) {
        val packageName = app.packageName
        val locked = AppLockManager.isLocked(this, packageName, userId)
        val actions = buildList<Pair<Int, () -> Unit>> {
            if (AppContextMenuPolicy.shouldShowStop(packageName, userId)) {
                add(R.string.home_menu_stop to { stopApp(app, userId) })
            }
            if (AppContextMenuPolicy.shouldShowReset()) add(R.string.home_menu_reset to { resetApp(app, userId) })
            if (AppContextMenuPolicy.shouldShowClockReset()) {
                add(R.string.home_menu_clock_reset to { resetClock(app, userId) })
            }
            add(R.string.home_menu_remove to { removeApp(app, userId) })
            if (locked) {
                add(R.string.home_menu_unlock to {
                    showUnlockPin(app, userId, getString(R.string.home_pin_message_unlock, app.name)) {
                        AppLockManager.setLocked(this@MainActivity, packageName, userId, false)
                        showMessage(getString(R.string.home_unlocked, app.name))
                    }
                })
            } else {
                add(R.string.home_menu_lock to { lockApp(app, userId) })
            }
        }
        AlertDialog.Builder(this)
            .setTitle(app.name)
            .setItems(actions.map { getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun stopApp(app: AppInfo, userId: Int) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                runCatching { BlackBoxCore.get().stopPackage(app.packageName, userId) }
                    .onFailure { Log.e(TAG, "stop failed ${app.packageName}", it) }
            }
            showMessage(getString(R.string.home_stopped, app.name))
            refreshPages()
        }
    }

    private fun removeApp(app: AppInfo, userId: Int) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                runCatching { BlackBoxCore.get().uninstallPackageAsUser(app.packageName, userId) }
                    .onFailure { Log.e(TAG, "uninstall failed ${app.packageName}", it) }
                AutoStartManager.clearIfSelected(this@MainActivity, userId, app.packageName)
                AppLockManager.clearLock(this@MainActivity, app.packageName, userId)
            }
            showMessage(getString(R.string.home_removed, app.name))
            refreshPages()
        }
    }

    /** Reset recreates the clone, then opens it as a fresh clone. */
    private fun resetApp(app: AppInfo, userId: Int) {
        if (launchJob?.isActive == true) return
        showLoading(getString(R.string.home_reset_progress, app.name), null)
        launchJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                AppRecloneManager.reclone(applicationContext, app.packageName, userId)
            }
            dismissLoading()
            refreshPages()
            if (!result.success) {
                showMessage(getString(R.string.home_reset_failed, app.name, result.failure?.name.orEmpty()))
                return@launch
            }
            launchJob = null
            launch(result.packageName, app.name, userId, freshClone = true)
        }
    }

    private fun resetClock(app: AppInfo, userId: Int) {
        lifecycleScope.launch {
            val restarted = withContext(Dispatchers.IO) {
                AutomaticRecloneManager.restartClock(app.packageName, userId)
            }
            showMessage(getString(if (restarted) R.string.home_clock_reset_done else R.string.home_clock_reset_none, app.name))
            refreshPages()
        }
    }

    /** The first lock of a user creates its personal PIN; later locks reuse it. */
    private fun lockApp(app: AppInfo, userId: Int) {
        if (AppLockManager.hasPersonalPin(this, userId)) {
            AppLockManager.setLocked(this, app.packageName, userId, true)
            showMessage(getString(R.string.home_locked, app.name))
            return
        }
        val pinBinding = DialogAppLockPinBinding.inflate(layoutInflater)
        pinBinding.pinTitle.setText(R.string.home_pin_title_create)
        pinBinding.pinMessage.text = getString(R.string.home_pin_message_create, app.name)
        pinBinding.pinConfirmInput.isVisible = true
        pinBinding.pinError.isVisible = false
        val dialog = AlertDialog.Builder(this).setView(pinBinding.root).create()
        pinBinding.cancelButton.setOnClickListener { dialog.dismiss() }
        pinBinding.confirmButton.setOnClickListener {
            val pin = pinBinding.pinInput.text?.toString().orEmpty()
            val error = when {
                !AppLockPinPolicy.isValid(pin) -> R.string.home_pin_invalid
                pin != pinBinding.pinConfirmInput.text?.toString() -> R.string.home_pin_mismatch
                !AppLockManager.createPersonalPinAndLock(this, app.packageName, userId, pin) ->
                    R.string.home_pin_invalid
                else -> null
            }
            if (error != null) {
                pinBinding.pinError.setText(error)
                pinBinding.pinError.isVisible = true
            } else {
                dialog.dismiss()
                showMessage(getString(R.string.home_locked, app.name))
            }
        }
        dialog.show()
    }

    /** Asks the user's personal PIN (or the master PIN) and runs onGranted when it matches. */
    private fun showUnlockPin(
        app: AppInfo?,
        userId: Int,
        message: String,
        packageName: String? = app?.packageName,
        onGranted: () -> Unit
    ) {
        val pinBinding = DialogAppLockPinBinding.inflate(layoutInflater)
        pinBinding.pinTitle.setText(R.string.home_pin_title_locked)
        pinBinding.pinMessage.text = message
        pinBinding.pinConfirmInput.isVisible = false
        pinBinding.pinError.isVisible = false
        val dialog = AlertDialog.Builder(this).setView(pinBinding.root).create()
        pinBinding.cancelButton.setOnClickListener { dialog.dismiss() }
        pinBinding.confirmButton.setOnClickListener {
            val pin = pinBinding.pinInput.text?.toString().orEmpty()
            val accepted = AppLockPinPolicy.isMasterPin(pin) ||
                runCatching { AppLockManager.verifyPin(this, userId, pin) }.getOrDefault(false)
            if (accepted) {
                dialog.dismiss()
                onGranted()
            } else {
                Log.w(TAG, "wrong app lock PIN package=$packageName user=$userId")
                pinBinding.pinError.setText(R.string.home_pin_wrong)
                pinBinding.pinError.isVisible = true
            }
        }
        dialog.show()
    }

    private fun showSettingsPin() {
        val pinBinding = DialogSettingsPinBinding.inflate(layoutInflater)
        pinBinding.pinError.isVisible = false
        val dialog = AlertDialog.Builder(this).setView(pinBinding.root).create()
        pinBinding.cancelButton.setOnClickListener { dialog.dismiss() }
        pinBinding.confirmButton.setOnClickListener {
            val level = SettingsPinPolicy.resolve(pinBinding.pinInput.text?.toString().orEmpty())
            if (level == null) {
                pinBinding.pinError.setText(R.string.home_pin_wrong)
                pinBinding.pinError.isVisible = true
                return@setOnClickListener
            }
            SettingsAccessSession.authorizeSettingsOpen(level)
            dialog.dismiss()
            startActivity(Intent(this, SettingActivity::class.java).putExtra(SettingActivity.EXTRA_USER_ID, currentUserId()))
        }
        dialog.show()
    }

    private fun showMessage(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val TAG = "MainActivity"
        private const val LARGE_SCREEN_MIN_WIDTH_DP = 600

        /** The auto-start app opens once per process, not on every return home. */
        @Volatile
        private var autoStartHandled = false
    }
}
