package top.drararen.blackboxa.view.list

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import cbfg.rvadapter.RVAdapter
import com.ferfalk.simplesearchview.SimpleSearchView
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.compat.BoxSpaceCompatibilityProfile
import top.drararen.blackboxa.R
import top.drararen.blackboxa.activation.SecureHttpClient
import top.drararen.blackboxa.app.AppCapacity
import top.drararen.blackboxa.app.AutomaticAppInstallPolicy
import top.drararen.blackboxa.app.AutomaticRecloneManager
import top.drararen.blackboxa.app.CompatibleAppInstaller
import top.drararen.blackboxa.app.ShortcutCompanionDownloadManager
import top.drararen.blackboxa.bean.CompatibleAppAvailability
import top.drararen.blackboxa.bean.InstalledAppBean
import top.drararen.blackboxa.data.CompatibleAppCatalogClient
import top.drararen.blackboxa.data.CompatibleCloneCatalog
import top.drararen.blackboxa.data.ShortcutCompanionCatalog
import top.drararen.blackboxa.data.ShortcutCompanionCatalogClient
import top.drararen.blackboxa.databinding.ActivityListBinding
import top.drararen.blackboxa.databinding.DialogCompatibleAppDownloadBinding
import top.drararen.blackboxa.util.ApkDownloadCache
import top.drararen.blackboxa.util.ApkImportStager
import top.drararen.blackboxa.util.NavigationCompat
import top.drararen.blackboxa.view.base.CatLoadingArtworkAnimator
import top.drararen.blackboxa.view.main.MainActivity

/**
 * Adds apps to a virtual user: the host's launchable apps, or (catalog mode) the compatible
 * catalog with each entry's availability, plus an APK chosen from storage.
 */
class ListActivity : AppCompatActivity() {

    private enum class Outcome { INSTALLED, LIMIT, FAILED }

    private lateinit var binding: ActivityListBinding
    private val adapter = RVAdapter<InstalledAppBean>(ListAdapter())
    private var userId = 0
    private var catalogMode = false
    private var apps: List<InstalledAppBean> = emptyList()
    // True while an app is being staged and installed; the list is not reloaded meanwhile.
    private var busy = false
    // A catalog app handed to the system installer, added once it is installed natively.
    private var pendingAutomaticPackage: String? = null

    private val apkPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(::importApk)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        userId = intent.getIntExtra(EXTRA_USER_ID, 0)
        catalogMode = intent.getBooleanExtra(EXTRA_CATALOG_MODE, false)

        binding.toolbarLayout.activationTitle.setText(
            if (catalogMode) R.string.list_catalog_title else R.string.list_title
        )
        binding.toolbarLayout.toolbar.apply {
            if (!catalogMode) addMenuItem(MENU_CATALOG, R.string.list_menu_catalog)
            addMenuItem(MENU_IMPORT, R.string.list_menu_import)
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    MENU_CATALOG -> startActivity(
                        Intent(this@ListActivity, ListActivity::class.java)
                            .putExtra(EXTRA_USER_ID, userId)
                            .putExtra(EXTRA_CATALOG_MODE, true)
                    )
                    MENU_IMPORT -> apkPicker.launch(arrayOf(APK_MIME_TYPE))
                }
                true
            }
        }

        binding.stateView.setEmptyText(getString(R.string.list_empty))
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        NavigationCompat.configureRecyclerView(binding.recyclerView)
        binding.recyclerView.adapter = adapter
        adapter.setItemClickListener { _, item, _ -> onAppChosen(item) }
        binding.searchView.setOnQueryTextListener(object : SimpleSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                showFiltered()
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                showFiltered()
                return true
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every return, so an app installed natively meanwhile shows its new state.
        if (!busy) loadApps()
    }

    private fun androidx.appcompat.widget.Toolbar.addMenuItem(id: Int, title: Int) {
        menu.add(0, id, 0, title).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    private fun loadApps() {
        binding.stateView.showLoading()
        lifecycleScope.launch {
            apps = withContext(Dispatchers.IO) { if (catalogMode) catalogApps() else hostApps() }
            showFiltered()
            val pending = pendingAutomaticPackage ?: return@launch
            val entry = apps.firstOrNull { it.packageName == pending } ?: return@launch
            if (entry.availability == CompatibleAppAvailability.READY_TO_ADD) {
                pendingAutomaticPackage = null
                addInstalledApp(entry.packageName, entry.name)
            }
        }
    }

    /** The host's launchable apps (phone and TV launchers), this app excepted. */
    private fun hostApps(): List<InstalledAppBean> {
        val pm = packageManager
        return listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)
            .flatMap { category ->
                pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0)
            }
            .mapNotNull { it.activityInfo?.applicationInfo }
            .filter { it.packageName != packageName }
            .distinctBy { it.packageName }
            .map { info ->
                val installed = isInVirtualSpace(info.packageName)
                InstalledAppBean(
                    name = info.loadLabel(pm).toString(),
                    icon = runCatching { info.loadIcon(pm) }.getOrNull(),
                    packageName = info.packageName,
                    isInstall = installed,
                    catalogMode = false,
                    availability = if (installed) CompatibleAppAvailability.ADDED
                    else CompatibleAppAvailability.READY_TO_ADD
                )
            }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    }

    /** Every catalog entry, in catalog order, with where it stands for this user. */
    private fun catalogApps(): List<InstalledAppBean> = CompatibleCloneCatalog.entries.map { entry ->
        val installed = isInVirtualSpace(entry.packageName)
        val nativeInfo = runCatching { packageManager.getApplicationInfo(entry.packageName, 0) }.getOrNull()
        InstalledAppBean(
            name = entry.displayName,
            icon = nativeInfo?.let { runCatching { it.loadIcon(packageManager) }.getOrNull() },
            packageName = entry.packageName,
            isInstall = installed,
            catalogMode = true,
            availability = when {
                installed -> CompatibleAppAvailability.ADDED
                nativeInfo != null -> CompatibleAppAvailability.READY_TO_ADD
                else -> CompatibleAppAvailability.DOWNLOAD_REQUIRED
            }
        )
    }

    private fun isInVirtualSpace(packageName: String): Boolean =
        runCatching { BlackBoxCore.get().isInstalled(packageName, userId) }.getOrDefault(false)

    private fun isInstalledOnHost(packageName: String): Boolean =
        runCatching { packageManager.getApplicationInfo(packageName, 0) }.isSuccess

    /** Shows the apps whose name or package contains the search query. */
    private fun showFiltered() {
        val query = binding.searchView.query.trim()
        val shown = if (query.isEmpty()) apps else apps.filter {
            it.name.contains(query, ignoreCase = true) || it.packageName.contains(query, ignoreCase = true)
        }
        adapter.setItems(shown)
        if (shown.isEmpty()) binding.stateView.showEmpty() else binding.stateView.showContent()
    }

    private fun onAppChosen(item: InstalledAppBean) {
        if (busy) return
        if (!item.catalogMode) {
            addInstalledApp(item.packageName, item.name)
            return
        }
        when (item.availability) {
            CompatibleAppAvailability.ADDED -> ShortcutCompanionCatalog.findByVirtualPackage(item.packageName)
                ?.takeUnless { isInstalledOnHost(it.companionPackageName) }
                ?.let(::downloadShortcutCompanion)
                ?: showMessage(getString(R.string.list_already_added, item.name))
            CompatibleAppAvailability.READY_TO_ADD -> addInstalledApp(item.packageName, item.name)
            CompatibleAppAvailability.DOWNLOAD_REQUIRED ->
                CompatibleCloneCatalog.find(item.packageName)?.let(::downloadCatalogApp)
        }
    }

    private fun addInstalledApp(packageName: String, label: String) {
        if (!AppCapacity.canAdd(packageName, userId)) {
            showMessage(getString(R.string.list_limit_reached))
            return
        }
        installStaged(getString(R.string.list_install_failed, label)) {
            ApkImportStager.stagePackageSource(this, packageName) { Log.i(TAG, it) }
        }
    }

    private fun importApk(uri: Uri) {
        installStaged(getString(R.string.list_import_failed)) {
            ApkImportStager.stage(this, uri.toString()) { Log.i(TAG, it) }
        }
    }

    /** Stages an APK off the main thread, installs it for the user and goes back home. */
    private fun installStaged(failureMessage: String, stage: () -> File?) {
        busy = true
        binding.stateView.showLoading()
        lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                runCatching { stage()?.let(::installForUser) ?: Outcome.FAILED }
                    .onFailure { Log.e(TAG, "Unable to add application for user $userId", it) }
                    .getOrDefault(Outcome.FAILED)
            }
            busy = false
            when (outcome) {
                Outcome.INSTALLED -> {
                    startActivity(Intent(this@ListActivity, MainActivity::class.java))
                    finish()
                }
                Outcome.LIMIT -> {
                    showMessage(getString(R.string.list_limit_reached))
                    showFiltered()
                }
                Outcome.FAILED -> {
                    showMessage(failureMessage)
                    showFiltered()
                }
            }
        }
    }

    /** Installs a staged APK for the user with its package's required profile. */
    private fun installForUser(staged: File): Outcome {
        val packageName = packageManager.getPackageArchiveInfo(staged.absolutePath, 0)?.packageName
            ?: return Outcome.FAILED.also { ApkImportStager.discard(this, staged) }
        // An imported APK's package is known only once staged, so the limit is checked here too.
        if (!AppCapacity.canAdd(packageName, userId)) {
            ApkImportStager.discard(this, staged)
            return Outcome.LIMIT
        }
        val result = BlackBoxCore.get().installPackageAsUser(staged, userId)
        if (!result.success) {
            Log.w(TAG, "Install failed package=$packageName user=$userId: ${result.msg}")
            ApkImportStager.discard(this, staged)
            return Outcome.FAILED
        }
        val installed = result.packageName ?: packageName
        BoxSpaceCompatibilityProfile.setProfileForPackage(
            installed,
            userId,
            AutomaticRecloneManager.canonicalProfile(installed, userId)
        )
        ApkImportStager.discard(this, staged) { Log.i(TAG, it) }
        Log.i(TAG, "Application added package=$installed user=$userId")
        return Outcome.INSTALLED
    }

    private fun downloadCatalogApp(entry: CompatibleCloneCatalog.Entry) =
        runDownload(entry.displayName, entry.packageName, automaticInstall = true) { fetched, isCancelled, onProgress ->
            val download = CompatibleAppCatalogClient(this).fetchActive().getValue(entry.packageName)
            fetched.set(true)
            ShortcutCompanionDownloadManager(this).downloadAndValidate(
                ApkDownloadCache.applicationsDirectory(this), download.slug, download.downloadUrl,
                ShortcutCompanionDownloadManager.Expected(download.fileSize, download.sha256, download.packageName,
                    download.versionCode, download.versionName, download.certificateSha256),
                onProgress, isCancelled,
            )
        }

    /** A clone in the virtual space whose shortcut companion is missing gets the companion APK. */
    private fun downloadShortcutCompanion(entry: ShortcutCompanionCatalog.Entry) =
        runDownload(entry.displayName, entry.companionPackageName, automaticInstall = false) { fetched, isCancelled, onProgress ->
            val shortcut = ShortcutCompanionCatalogClient(this).fetchActive().getValue(entry.virtualPackageName)
            fetched.set(true)
            ShortcutCompanionDownloadManager(this).downloadAndValidate(shortcut, onProgress, isCancelled)
        }

    private fun runDownload(
        displayName: String,
        packageName: String,
        automaticInstall: Boolean,
        fetchAndDownload: (fetched: AtomicBoolean, isCancelled: () -> Boolean, onProgress: (Int) -> Unit) -> File,
    ) {
        val dialogBinding = DialogCompatibleAppDownloadBinding.inflate(layoutInflater)
        dialogBinding.catalogDownloadTitle.text = getString(R.string.catalog_download_title, displayName)
        dialogBinding.catalogDownloadMessage.setText(R.string.catalog_download_fetching)
        dialogBinding.catalogDownloadProgressBar.progress = 0
        dialogBinding.catalogDownloadPercent.text = getString(R.string.catalog_download_percent, 0)
        val dialog = AlertDialog.Builder(this).setView(dialogBinding.root).setCancelable(false).create()
        val cancelled = AtomicBoolean(false)
        val job = lifecycleScope.launch {
            val fetched = AtomicBoolean(false)
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    var shown = 0
                    fetchAndDownload(fetched, { cancelled.get() }) { percent ->
                        if (percent != shown) {
                            shown = percent
                            runOnUiThread {
                                dialogBinding.catalogDownloadMessage.setText(R.string.catalog_download_downloading)
                                dialogBinding.catalogDownloadProgressBar.progress = percent
                                dialogBinding.catalogDownloadPercent.text =
                                    getString(R.string.catalog_download_percent, percent)
                            }
                        }
                    }
                }
            }.mapCatching { file ->
                dialogBinding.catalogDownloadMessage.setText(R.string.catalog_download_installing)
                CompatibleAppInstaller(this@ListActivity).launch(file, packageName)
            }
            if (cancelled.get()) return@launch
            result.fold({
                if (automaticInstall && AutomaticAppInstallPolicy.isEnabled(this@ListActivity)) {
                    pendingAutomaticPackage = packageName
                }
                dialog.dismiss()
            }, { error ->
                Log.w(TAG, "Download failed package=$packageName", error)
                dialogBinding.catalogDownloadMessage.setText(downloadFailureMessage(error, fetched.get()))
                dialogBinding.catalogDownloadProgressBar.visibility = View.GONE
                dialogBinding.catalogDownloadPercent.visibility = View.GONE
                dialogBinding.catalogDownloadCancel.setText(R.string.catalog_download_close)
            })
        }
        dialogBinding.catalogDownloadCancel.setOnClickListener {
            cancelled.set(true)
            job.cancel()
            dialog.dismiss()
        }
        val artwork = CatLoadingArtworkAnimator(
            orbit = dialogBinding.catalogDownloadOrbit,
            cat = dialogBinding.catalogDownloadCatArt,
            eyes = listOf(dialogBinding.catalogDownloadEyeLeft, dialogBinding.catalogDownloadEyeRight)
        )
        dialog.setOnDismissListener { artwork.stop() }
        dialog.show()
        artwork.start()
    }

    private fun downloadFailureMessage(error: Throwable, fetched: Boolean): Int = when (error) {
        is CompatibleAppInstaller.InstallerPermissionRequiredException -> R.string.catalog_download_permission
        is CompatibleAppInstaller.InstallerUnavailableException -> R.string.catalog_download_installer_unavailable
        is SecureHttpClient.NetworkException,
        is SecureHttpClient.TemporalTlsException,
        is SecureHttpClient.ConfigurationException,
        is SecureHttpClient.DownloadProtocolException,
        is SecureHttpClient.IncompleteDownloadException -> R.string.catalog_download_network_error
        // The active catalog did not list this app.
        is NoSuchElementException -> R.string.catalog_download_unavailable
        // The licence server refused or could not be asked (no activation, rejected envelope).
        else -> if (fetched) R.string.catalog_download_invalid else R.string.catalog_download_activation_error
    }

    private fun showMessage(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    companion object {
        const val EXTRA_USER_ID = "userId"
        const val EXTRA_CATALOG_MODE = "catalogMode"
        private const val TAG = "ListActivity"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        internal const val MENU_CATALOG = 1
        internal const val MENU_IMPORT = 2
    }
}
