/*
 * Launches packages inside the BlackBoxCore virtual space and blocks the calling thread while it
 * does so. Packages accepted by BoxSpaceCompatibilityProfile.isUnitv get a longer preparation
 * path. Each entry point begins or resumes an AppLaunchExclusivity session, and launchSession then
 * runs under it: activation, reclone and runtime APK checks, followed by either a launchApk retry
 * loop or launchUnitv. launchUnitv repairs the virtual base.apk, caches compatibility paths,
 * extracts native libraries, and waits for services, the ":black" process and a minimum warm time
 * before starting an explicit activity. Between steps a cancel lambda, joined with the session's
 * superseded predicate, is polled. The session generation travels in EXTRA_LAUNCH_GENERATION, so
 * later calls can resume the same session and fail once a newer one exists.
 */
package top.drararen.blackboxa.view.lab

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.os.SystemClock
import android.util.Log

import java.io.File
import java.util.zip.ZipFile

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.compat.BoxSpaceCompatibilityProfile
import top.drararen.blackboxa.activation.ActivationAccess
import top.drararen.blackboxa.app.AppLaunchExclusivity
import top.drararen.blackboxa.app.AutomaticRecloneManager
import top.drararen.blackboxa.app.LaunchPerformanceTrace
import top.drararen.blackboxa.app.NativeLibraryExtractionCache
import top.drararen.blackboxa.app.NativePackageUpdateReceiver
import top.drararen.blackboxa.app.RuntimeApkCoherenceManager
import top.drararen.blackboxa.app.UnitvWarmupState
import top.drararen.blackboxa.view.main.MainActivity

/**
 * Holds no mutable fields of its own; launch state lives in AppLaunchExclusivity sessions,
 * UnitvWarmupState, BoxSpaceCompatibilityProfile and files under the host's data directory.
 */
object UnitvLaunchProfile {

    private const val TAG = "UnitvLaunchProfile"
    /**
     * Explicit launch targets picked by launchActivityFor; if starting the chosen class throws,
     * launchExplicitWelcome falls back to core.launchApk.
     */
    private const val WELCOME_ACTIVITY = "com.interactive.brasiliptv.ui.activity.WelcomeActivity"
    private const val MOBILE_SPLASH_ACTIVITY = "com.mobile.brasiltv.activity.SplashAty"
    /**
     * Upper bound for waitForProcess; reaching it is only logged, and the launch continues.
     */
    private const val PROCESS_WAIT_MS = 8_000L
    /**
     * Passed to waitForServicesAvailable; any exception from that wait is logged and ignored.
     */
    private const val SERVICE_WAIT_MS = 15_000L
    /**
     * Minimum time measured from the start of launchUnitv to activity start, applied only for a
     * full warmup or after a package sync. If preparation took 6000 ms, waitForMinimumWarmup still
     * sleeps about 14000 ms.
     */
    private const val DIRECT_MIN_WARM_MS = 20_000L
    /**
     * Sent only as the host_prewarm_ms extra; launchAfterHostPrewarmBlocking itself passes
     * minWarmMs = 0, so this file adds no warm wait on that path.
     */
    const val HOST_ACTIVITY_PREWARM_MS = 22_000L
    /**
     * Intent extra key carrying session.generation, so a later call can resume the same session
     * through AppLaunchExclusivity.resume.
     */
    const val EXTRA_LAUNCH_GENERATION = "reuse_launch_generation"
    /**
     * Retry window for launchGenericApplication after a reclone or APK repair. With the 250 ms
     * poll that is about 32 sleeps, or roughly 33 launch attempts.
     */
    private const val RECREATED_PACKAGE_READY_TIMEOUT_MS = 8_000L
    private const val RECREATED_PACKAGE_READY_POLL_MS = 250L

    // Delay before the alarm-driven second launch on NovaTV boxes.
    private const val NOVA_RELAUNCH_DELAY_MS = 30_000L

    /**
     * Decides whether launchSession takes the launchUnitv path or the generic launchApk path.
     */
    fun isProfiled(packageName: String?): Boolean =
        BoxSpaceCompatibilityProfile.isUnitv(packageName)

    /**
     * Blocks the calling thread with sleeps and waits, so calling it from the main thread would
     * stall the UI. No delayed relaunch is scheduled and full warmup is not forced, but
     * UnitvWarmupState or a package sync can still require the full wait.
     */
    fun launchBlocking(
        context: Context,
        packageName: String?,
        userId: Int,
        shouldCancel: () -> Boolean = { false },
    ): Boolean {
        return launchNewSession(context, packageName, userId, DIRECT_MIN_WARM_MS, allowNovaRelaunch = false, forceFullWarmup = false, shouldCancel = shouldCancel)
    }

    /**
     * Used after a fresh clone: it forces full warmup and may schedule the delayed alarm relaunch.
     */
    fun launchFreshCloneBlocking(context: Context, packageName: String?, userId: Int): Boolean {
        return launchNewSession(context, packageName, userId, DIRECT_MIN_WARM_MS, allowNovaRelaunch = true, forceFullWarmup = true)
    }

    /**
     * Runs the cheap gates before creating a session. Activation, a blank package and an early
     * cancel each return false before AppLaunchExclusivity.begin is called.
     */
    private fun launchNewSession(
        context: Context,
        packageName: String?,
        userId: Int,
        minWarmMs: Long,
        allowNovaRelaunch: Boolean,
        forceFullWarmup: Boolean,
        shouldCancel: () -> Boolean = { false },
    ): Boolean {
        // Started before every gate so that each early return finishes the trace with a distinct
        // detail code.
        val trace = LaunchPerformanceTrace.start(
            packageName = packageName.orEmpty(),
            userId = userId,
            flow = "launch_session",
        )
        if (!ActivationAccess.isGranted(context)) {
            Log.w(TAG, "launch blocked by activation gate")
            trace.finish(success = false, detail = "activation_denied")
            return false
        }
        trace.mark("activation_validated")
        if (packageName.isNullOrBlank()) {
            Log.w(TAG, "launch ignored: empty package")
            trace.finish(success = false, detail = "empty_package")
            return false
        }
        if (shouldCancel()) {
            Log.i(TAG, "launch cancelled before preparation package=$packageName user=$userId")
            trace.finish(success = false, detail = "cancelled_before_preparation")
            return false
        }
        // From here on, a newer session for the same package and user can mark this one as
        // superseded.
        val session = AppLaunchExclusivity.begin(packageName, userId)
        // The alarm is scheduled before the launch runs, so it stays set even if this launch
        // fails. relaunchScheduled only launches while this session's generation can still be
        // resumed.
        if (allowNovaRelaunch && requiresNovaDelayedRelaunch(packageName)) {
            scheduleNovaRelaunch(context.applicationContext, session)
        }
        return launchSession(
            context,
            session,
            minWarmMs,
            forceFullWarmup,
            shouldCancel,
            trace,
        )
    }

    /**
     * The body runs inside AppLaunchExclusivity.run, which supplies a superseded predicate. The
     * default trace is used only when a caller does not pass one.
     */
    private fun launchSession(
        context: Context,
        session: AppLaunchExclusivity.Session,
        minWarmMs: Long,
        forceFullWarmup: Boolean = false,
        shouldCancel: () -> Boolean = { false },
        trace: LaunchPerformanceTrace = LaunchPerformanceTrace.start(
            packageName = session.packageName,
            userId = session.userId,
            flow = "launch_session",
        ),
    ): Boolean = AppLaunchExclusivity.run(session) { superseded ->
        val appContext = context.applicationContext
        // Every later check uses this combined lambda, so an external cancel and a newer session
        // stop the launch in the same way.
        val cancelled = { shouldCancel() || superseded() }
        if (cancelled()) {
            trace.finish(success = false, detail = "cancelled_before_exclusivity")
            return@run false
        }
        trace.mark("exclusive_runtime_ready")
        // The reclone check runs before the runtime APK check; either one can block the launch,
        // and each records its action name in the trace.
        val recreation = AutomaticRecloneManager.prepareForLaunch(
            appContext,
            session.packageName,
            session.userId,
        )
        trace.mark("automatic_recreation_checked", recreation.action.name)
        if (!recreation.canLaunch || cancelled()) {
            trace.finish(
                success = false,
                detail = "automatic_recreation_${recreation.action.name.lowercase()}",
            )
            return@run false
        }
        val runtimeApk = RuntimeApkCoherenceManager.prepareForLaunch(
            appContext,
            session.packageName,
            session.userId,
        )
        trace.mark("runtime_apk_checked", runtimeApk.action.name)
        if (!runtimeApk.canLaunch || cancelled()) {
            Log.e(
                TAG,
                "launch blocked by runtime APK coherence package=${session.packageName} detail=${runtimeApk.detail}",
            )
            trace.finish(
                success = false,
                detail = "runtime_apk_${runtimeApk.action.name.lowercase()}",
            )
            return@run false
        }
        // Non-profiled packages retry launchApk for up to the ready timeout when the clone was
        // just recreated or its APK repaired; otherwise only one attempt is made.
        val launched = if (!isProfiled(session.packageName)) {
            !cancelled() && launchGenericApplication(
                session.packageName,
                session.userId,
                recreation.action == AutomaticRecloneManager.Action.RECLONED ||
                    runtimeApk.action == RuntimeApkCoherenceManager.Action.REPAIRED,
                cancelled,
            )
        } else {
            // A reclone or APK repair also forces full warmup, so the clone gets the whole
            // DIRECT_MIN_WARM_MS before its activity starts.
            launchUnitv(
                appContext,
                session.packageName,
                session.userId,
                minWarmMs,
                forceFullWarmup = forceFullWarmup ||
                    recreation.action == AutomaticRecloneManager.Action.RECLONED ||
                    runtimeApk.action == RuntimeApkCoherenceManager.Action.REPAIRED,
                shouldCancel = cancelled,
                trace = trace,
            )
        }
        trace.mark("activity_launch_dispatched", "success=$launched")
        // Only successful launches are reported to AutomaticRecloneManager; failures and cancels
        // leave its record untouched.
        if (launched) AutomaticRecloneManager.recordSuccessfulLaunch(
            session.packageName,
            session.userId,
        )
        trace.finish(success = launched)
        launched
    }

    /**
     * Polls core.launchApk until it succeeds, the deadline passes or the cancel lambda fires. With
     * waitForPackageReady false the deadline equals now, so exactly one attempt is made. With
     * true, a launch that starts succeeding at 1.1 s returns true on about the fifth try.
     */
    internal fun launchGenericApplication(
        packageName: String,
        userId: Int,
        waitForPackageReady: Boolean,
        shouldCancel: () -> Boolean = { false },
    ): Boolean {
        val deadline = SystemClock.elapsedRealtime() +
            if (waitForPackageReady) RECREATED_PACKAGE_READY_TIMEOUT_MS else 0L
        // Cancellation is checked before every attempt, including the first, so an already
        // cancelled call never reaches launchApk.
        while (!shouldCancel()) {
            if (BlackBoxCore.get().launchApk(packageName, userId)) return true
            if (!waitForPackageReady || SystemClock.elapsedRealtime() >= deadline) return false
            try {
                Thread.sleep(RECREATED_PACKAGE_READY_POLL_MS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt()
                return false
            }
        }
        return false
    }

    /**
     * Does not block: it validates, reserves a session, brings up MainActivity and hands the
     * profiled launch to BoxSpaceLabAdbService with the session generation.
     */
    fun startProfiledLaunch(context: Context, packageName: String, userId: Int) {
        if (packageName.isBlank()) {
            Log.w(TAG, "profiled launch ignored: empty package")
            return
        }
        val session = AppLaunchExclusivity.begin(packageName, userId)
        // If prepareIfCurrent fails, a newer session has taken over, and neither the host activity
        // nor the service is started.
        if (!AppLaunchExclusivity.prepareIfCurrent(session)) {
            Log.i(TAG, "profiled launch superseded before prewarm package=$packageName user=$userId")
            return
        }
        val appContext = context.applicationContext
        // The host activity is started before the service intent is sent, and
        // FLAG_ACTIVITY_NEW_TASK allows a non-activity context to start it.
        val hostIntent = Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(hostIntent)
        val intent = Intent(appContext, BoxSpaceLabAdbService::class.java)
            .setAction("com.rtxapps.reuse.lab.ACTION_PROFILED_LAUNCH")
            .putExtra("package_name", packageName)
            .putExtra("user_id", userId)
            .putExtra("host_prewarm_ms", HOST_ACTIVITY_PREWARM_MS)
            .putExtra(EXTRA_LAUNCH_GENERATION, session.generation)
        appContext.startService(intent)
        Log.i(
            TAG,
            "Unitv profiled launch scheduled via host activity prewarm package=$packageName user=$userId",
        )
    }

    /**
     * A generation above 0 resumes the matching session and returns false if it was superseded; 0
     * starts a new session. The warm wait is 0, but launchUnitv still runs its other waits.
     */
    fun launchAfterHostPrewarmBlocking(
        context: Context,
        packageName: String?,
        userId: Int,
        generation: Long = 0L,
    ): Boolean {
        if (packageName.isNullOrBlank()) return false
        val session = if (generation > 0L) {
            AppLaunchExclusivity.resume(packageName, userId, generation) ?: run {
                Log.i(
                    TAG,
                    "profiled launch superseded during prewarm package=$packageName user=$userId",
                )
                return false
            }
        } else {
            AppLaunchExclusivity.begin(packageName, userId)
        }
        return launchSession(
            context,
            session,
            minWarmMs = 0L,
            forceFullWarmup = false,
            trace = LaunchPerformanceTrace.start(
                packageName = packageName,
                userId = userId,
                flow = "profiled_after_host_prewarm",
            ),
        )
    }

    /**
     * True while the given generation can still be resumed, that is, while no newer session has
     * replaced it.
     */
    fun isLaunchCurrent(packageName: String, userId: Int, generation: Long): Boolean =
        AppLaunchExclusivity.resume(packageName, userId, generation) != null

    /**
     * Runs the alarm-driven second launch under the original session. If that generation was
     * superseded, or becomes superseded inside run, nothing is launched.
     */
    fun relaunchScheduled(packageName: String, userId: Int, generation: Long): Boolean {
        val session = AppLaunchExclusivity.resume(packageName, userId, generation)
            ?: return false
        return AppLaunchExclusivity.run(session) { superseded ->
            !superseded() && BlackBoxCore.get().launchApk(packageName, userId)
        }
    }

    /**
     * NovaTV builds on API 26 to 32 get a follow-up launch scheduled through
     * the alarm manager.
     */
    private fun requiresNovaDelayedRelaunch(packageName: String): Boolean =
        BoxSpaceCompatibilityProfile.isNovaTvStb(packageName) &&
            Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.S_V2

    /**
     * Any failure in building or scheduling the alarm is logged, and the current launch continues
     * without the delayed relaunch.
     */
    private fun scheduleNovaRelaunch(context: Context, session: AppLaunchExclusivity.Session) {
        runCatching {
            val intent = Intent(context, BoxSpaceLabAdbService::class.java)
                .setAction("com.rtxapps.reuse.lab.ACTION_NOVA_RELAUNCH")
                .putExtra("package_name", session.packageName)
                .putExtra("user_id", session.userId)
                .putExtra(EXTRA_LAUNCH_GENERATION, session.generation)
            // FLAG_UPDATE_CURRENT makes a reschedule replace the extras of an existing matching
            // PendingIntent; FLAG_IMMUTABLE is only applied from API 23.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            // From API 26 the alarm starts the service as a foreground service, because background
            // service starts are restricted there.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The request code is offset by userId, so users get separate PendingIntents while
                // repeat schedules for the same user replace each other.
                PendingIntent.getForegroundService(context, 0x4E4F5600 + session.userId, intent, flags)
            } else {
                PendingIntent.getService(context, 0x4E4F5600 + session.userId, intent, flags)
            }
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The elapsed-realtime base matches ELAPSED_REALTIME_WAKEUP, so wall-clock changes do
            // not shift the 30000 ms delay.
            val triggerAt = SystemClock.elapsedRealtime() + NOVA_RELAUNCH_DELAY_MS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the alarm may also fire while the device is in Doze; older releases
                // use setExact.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent)
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent)
            }
            Log.i(TAG, "NovaTV system relaunch scheduled delayMs=$NOVA_RELAUNCH_DELAY_MS")
        }.onFailure {
            Log.w(TAG, "NovaTV system relaunch scheduling failed: ${it.message}", it)
        }
    }

    /**
     * Runs the profiled preparation steps in a fixed order, with a cancel check and a trace mark
     * after each one. It returns false through cancelledLaunch at any checkpoint, and otherwise
     * returns the result of the explicit activity start.
     */
    private fun launchUnitv(
        context: Context,
        packageName: String,
        userId: Int,
        minWarmMs: Long,
        forceFullWarmup: Boolean,
        shouldCancel: () -> Boolean = { false },
        trace: LaunchPerformanceTrace,
    ): Boolean {
        val start = SystemClock.elapsedRealtime()
        val core = BlackBoxCore.get()
        // Name of the host's ":black" process, which waitForProcess and isProcessRunning look for.
        val processName = "${context.packageName}:black"
        // Both values are captured before any preparation, so UnitvWarmupState sees whether the
        // runtime was already up when the launch began.
        val wasProcessRunning = isProcessRunning(context, processName)
        val servicesAvailableBeforeWarmup =
            runCatching { core.areServicesAvailable() }.getOrDefault(false)
        Log.i(TAG, "Unitv profile launch requested package=$packageName user=$userId")

        // The returned file is ignored, so a failed repair is only logged and later steps still
        // run.
        ensureVirtualApk(context, packageName)
        trace.mark("unitv_virtual_apk_ready")
        if (shouldCancel()) return cancelledLaunch(packageName, userId)
        applyCompatibilityState(context, packageName, userId)
        trace.mark("unitv_compatibility_ready")
        if (shouldCancel()) return cancelledLaunch(packageName, userId)
        prepareShellLibraries(context, packageName, userId)
        trace.mark("unitv_shell_libraries_ready")
        if (shouldCancel()) return cancelledLaunch(packageName, userId)
        val warmupDecision = UnitvWarmupState.evaluate(
            context = context,
            packageName = packageName,
            userId = userId,
            forceFullWarmup = forceFullWarmup,
            servicesWereReady = servicesAvailableBeforeWarmup,
            processWasReady = wasProcessRunning,
        )
        trace.mark(
            "unitv_warmup_policy",
            "mode=${if (warmupDecision.requiresFullWarmup) "full" else "fast"} " +
                "reason=${warmupDecision.reason}",
        )

        // The first call's result is discarded; the wait's failure or timeout is only logged and
        // does not stop the launch.
        runCatching {
            core.areServicesAvailable()
            core.waitForServicesAvailable(SERVICE_WAIT_MS)
        }.onFailure {
            Log.w(TAG, "service warmup warning: ${it.message}", it)
        }
        trace.mark("unitv_services_ready")
        if (shouldCancel()) return cancelledLaunch(packageName, userId)
        // The result is ignored; a timeout costs up to 8000 ms and is logged, but the launch
        // continues.
        waitForProcess(context, processName, PROCESS_WAIT_MS)
        trace.mark("unitv_process_ready")
        if (shouldCancel()) return cancelledLaunch(packageName, userId)
        val packageSynchronized = syncNativePackageIfNewer(context, packageName, userId)
        trace.mark("unitv_native_package_checked", "updated=$packageSynchronized")
        if (shouldCancel()) return cancelledLaunch(packageName, userId)
        touchVirtualPackageManager(packageName, userId)
        trace.mark("unitv_package_manager_ready")
        // The fast path skips the minimum wait. For example, a full warmup with minWarmMs 20000
        // and 5000 ms already spent waits about 15000 ms more, while a fast decision without a
        // sync waits 0 ms.
        val effectiveMinWarmMs =
            if (warmupDecision.requiresFullWarmup || packageSynchronized) minWarmMs else 0L
        if (!waitForMinimumWarmup(start, effectiveMinWarmMs, shouldCancel)) {
            return cancelledLaunch(packageName, userId)
        }
        trace.mark("unitv_minimum_warmup_complete", "requiredMs=$effectiveMinWarmMs")
        if (shouldCancel()) return cancelledLaunch(packageName, userId)
        val launched = launchExplicitWelcome(core, packageName, userId)
        if (launched) {
            // Only a successful start records readiness, so a failed launch leaves the next
            // evaluation without this record.
            UnitvWarmupState.recordReady(context, packageName, userId)
        }
        Log.i(
            TAG,
            "Unitv profile launch result=$launched warmupMs=${SystemClock.elapsedRealtime() - start} " +
                "warmupMode=${if (warmupDecision.requiresFullWarmup) "full" else "fast"} " +
                "reason=${warmupDecision.reason}",
        )
        return launched
    }

    /**
     * Syncs only when the installed system copy has a strictly higher version code. For system 120
     * and clone 118 it syncs and returns true; equal codes, a missing clone or any exception
     * return false.
     */
    private fun syncNativePackageIfNewer(context: Context, packageName: String, userId: Int): Boolean {
        if (!BoxSpaceCompatibilityProfile.requiresSystemPackageUpdate(packageName)) return false
        return runCatching {
            val systemInfo = context.packageManager.getPackageInfo(packageName, 0)
            val cloneInfo = BlackBoxCore.getBPackageManager().getPackageInfo(packageName, 0, userId)
                ?: return false
            val systemCode = versionCodeOf(systemInfo)
            val cloneCode = versionCodeOf(cloneInfo)
            if (systemCode <= cloneCode) return false
            Log.i(
                TAG,
                "System package is newer; synchronizing clone package=$packageName native=$systemCode virtual=$cloneCode",
            )
            NativePackageUpdateReceiver.syncProtectedClone(context, packageName)
            true
        }.getOrElse {
            Log.w(TAG, "system package synchronization warning: ${it.message}", it)
            false
        }
    }

    /**
     * Only an exception from core.startActivity triggers the launchApk fallback; a call that
     * returns normally counts as a successful launch.
     */
    private fun launchExplicitWelcome(core: BlackBoxCore, packageName: String, userId: Int): Boolean {
        val activity = launchActivityFor(packageName)
        return try {
            val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(packageName, activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            core.startActivity(intent, userId)
            Log.i(TAG, "Unitv explicit launch component=$packageName/$activity")
            true
        } catch (e: Throwable) {
            Log.w(TAG, "explicit launch failed, falling back to package launch: ${e.message}", e)
            core.launchApk(packageName, userId)
        }
    }

    /**
     * Exactly one package name maps to the splash activity; every other profiled package gets the
     * welcome activity.
     */
    private fun launchActivityFor(packageName: String): String {
        return if (packageName == "com.global.unitvmobile") {
            MOBILE_SPLASH_ACTIVITY
        } else {
            WELCOME_ACTIVITY
        }
    }

    /**
     * Written as the default when getUnitvMode returns 0 or less.
     */
    private const val MODE_ADDRESS = 3

    /**
     * Every failure inside is caught and logged, so compatibility caching never blocks the launch.
     */
    private fun applyCompatibilityState(context: Context, packageName: String, userId: Int) {
        runCatching {
            val savedMode = BoxSpaceCompatibilityProfile.getUnitvMode(packageName)
            // A saved mode of 0 or less is replaced by MODE_ADDRESS and written back; a positive
            // saved mode is kept unchanged.
            val mode = if (savedMode > 0) savedMode else MODE_ADDRESS
            if (mode != savedMode) BoxSpaceCompatibilityProfile.setUnitvMode(packageName, mode)
            val packageInfo = runCatching {
                context.packageManager.getPackageInfo(packageName, 0)
            }.getOrNull()
            // Falls back to getApplicationInfo when getPackageInfo failed; both become null if the
            // package is not installed on the system.
            val appInfo = packageInfo?.applicationInfo
                ?: runCatching {
                    context.packageManager.getApplicationInfo(packageName, 0)
                }.getOrNull()
            val shellSource = findUnitvApk(context, packageName)
            // The installed system APK is preferred as the load source; findUnitvApk's result is
            // used only when no application info exists.
            val source = if (appInfo != null) File(appInfo.sourceDir) else shellSource
            // Compatible libraries are extracted from the shell source only when UnitvAbiSelector
            // reports the installed native directory unusable; otherwise null keeps
            // appInfo.nativeLibraryDir.
            val compatibleNativeLibDir = if (UnitvAbiSelector.needsExtractedNativeLibraries(appInfo?.nativeLibraryDir)) {
                prepareCompatibleNativeLibraries(context, packageName, shellSource)
            } else {
                Log.i(TAG, "unitv using installed native libs on ARM device dir=${appInfo?.nativeLibraryDir.orEmpty()}")
                null
            }
            // Without package info this caches version code -1 and an empty version name.
            BoxSpaceCompatibilityProfile.cachePackageVersionInfo(
                packageName,
                versionCodeOf(packageInfo),
                packageInfo?.versionName.orEmpty(),
                versionCodeOf(packageInfo),
                packageInfo?.versionName.orEmpty(),
            )
            // With application info, the extracted library directory, when present, replaces the
            // installed native path in the cache.
            if (appInfo != null) {
                BoxSpaceCompatibilityProfile.cacheSystemPackagePaths(
                    packageName,
                    source?.absolutePath ?: appInfo.sourceDir.orEmpty(),
                    compatibleNativeLibDir?.absolutePath ?: appInfo.nativeLibraryDir.orEmpty(),
                    appInfo.dataDir.orEmpty(),
                )
            } else {
                BoxSpaceCompatibilityProfile.cacheSystemPackageInfo(packageName)
            }
            Log.i(
                TAG,
                "Unitv compat profile applied user=$userId mode=$mode loadSource=${source?.absolutePath.orEmpty()} shellSource=${shellSource?.absolutePath.orEmpty()} compatLib=${compatibleNativeLibDir?.absolutePath.orEmpty()}",
            )
        }.onFailure {
            Log.w(TAG, "compat profile warning: ${it.message}", it)
        }
    }

    /**
     * The results are discarded; the calls only exercise the virtual package manager before the
     * activity starts, and failures are logged.
     */
    private fun touchVirtualPackageManager(packageName: String, userId: Int) {
        runCatching {
            val core = BlackBoxCore.get()
            core.isInstalled(packageName, userId)
            BlackBoxCore.getBPackageManager().getLaunchIntentForPackage(packageName, userId)
        }.onFailure {
            Log.w(TAG, "package manager warmup warning: ${it.message}", it)
        }
    }

    /**
     * Sleeps in slices of at most 100 ms, so a cancel is noticed within about 100 ms. It returns
     * true once minWarmMs has elapsed since startedAt; with minWarmMs 0 it returns true at once
     * unless the launch is already cancelled.
     */
    private fun waitForMinimumWarmup(
        startedAt: Long,
        minWarmMs: Long,
        shouldCancel: () -> Boolean,
    ): Boolean {
        while (!shouldCancel()) {
            val remaining = minWarmMs - (SystemClock.elapsedRealtime() - startedAt)
            if (remaining <= 0L) return true
            try {
                Thread.sleep(remaining.coerceAtMost(100L))
            } catch (error: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        return false
    }

    /**
     * Logs and returns false so that launchUnitv can return it directly at each checkpoint.
     */
    private fun cancelledLaunch(packageName: String, userId: Int): Boolean {
        Log.i(TAG, "launch cancelled before activity start package=$packageName user=$userId")
        return false
    }

    /**
     * Polls every 250 ms against wall-clock time, unlike the other waits, which use
     * SystemClock.elapsedRealtime.
     */
    private fun waitForProcess(context: Context, processName: String, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (isProcessRunning(context, processName)) return true
            try {
                Thread.sleep(250)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        Log.w(TAG, "process warmup timed out: $processName")
        return false
    }

    private fun isProcessRunning(context: Context, processName: String): Boolean {
        // A missing ActivityManager or a null process list counts as not running; the match is on
        // the exact process name.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return manager.runningAppProcesses?.any { it.processName == processName } == true
    }

    /**
     * Returns the existing virtual base.apk if it is non-empty. Otherwise, for profiled packages
     * only, it copies a readable source into it; other packages with a missing APK get null.
     */
    fun ensureVirtualApk(context: Context, packageName: String, preferredSource: File? = null): File? {
        val virtualApk = File(context.cacheDir.parentFile, "blackbox/data/app/$packageName/base.apk")
        if (virtualApk.isFile && virtualApk.length() > 0L) return virtualApk
        if (!BoxSpaceCompatibilityProfile.isUnitv(packageName)) return null

        val systemSource = runCatching {
            File(context.packageManager.getApplicationInfo(packageName, 0).sourceDir)
        }.getOrNull()
        // preferredSource is tried before the system install, and an empty or unreadable file is
        // skipped.
        val source = listOfNotNull(preferredSource, systemSource)
            .firstOrNull { it.isFile && it.canRead() && it.length() > 0L }
            ?: run {
                Log.e(TAG, "Unitv profile virtual APK repair failed: no readable source package=$packageName")
                return null
            }

        return runCatching {
            virtualApk.parentFile?.mkdirs()
            // The copy is written to a temporary file first and renamed afterwards, so a failed
            // copy does not leave a truncated base.apk behind.
            val temporary = File(virtualApk.parentFile, "base.apk.repair")
            if (temporary.exists()) temporary.delete()
            source.inputStream().use { input ->
                temporary.outputStream().use { output -> input.copyTo(output) }
            }
            // A size mismatch throws; the temporary file is left behind, and the next repair
            // deletes it before copying again.
            check(temporary.length() == source.length()) {
                "copied APK size mismatch source=${source.length()} target=${temporary.length()}"
            }
            // The invalid APK is deleted first, because renameTo may not replace an existing file.
            if (virtualApk.exists()) check(virtualApk.delete()) { "unable to replace invalid virtual APK" }
            check(temporary.renameTo(virtualApk)) { "unable to finalize virtual APK repair" }
            virtualApk.setReadable(true, true)
            // The repaired APK ends up read-only.
            virtualApk.setReadOnly()
            Log.i(
                TAG,
                "Unitv profile virtual APK repaired source=${source.absolutePath} " +
                    "target=${virtualApk.absolutePath} size=${virtualApk.length()}",
            )
            virtualApk
        }.onFailure {
            Log.e(TAG, "Unitv profile virtual APK repair failed: ${it.message}", it)
        }.getOrNull()
    }

    /**
     * Extracts libexec.so and libexecmain.so from the APK's assets into the clone user's files
     * directory. The step is skipped only when both files already exist, so a single missing file
     * causes both to be rewritten.
     */
    private fun prepareShellLibraries(context: Context, packageName: String, userId: Int) {
        val libDir = File(context.cacheDir.parentFile, "blackbox/data/user/$userId/$packageName/files")
        val libexec = File(libDir, "libexec.so")
        val libexecmain = File(libDir, "libexecmain.so")
        if (libexec.isFile && libexecmain.isFile) return

        val sourceApk = findUnitvApk(context, packageName)
        if (sourceApk == null) {
            Log.w(TAG, "unitv shell libs missing and apk source was not readable")
            return
        }
        // If the system lookup fails, an empty native directory is passed to the ABI selector.
        val nativeLibDir = runCatching {
            context.packageManager.getApplicationInfo(packageName, 0).nativeLibraryDir
        }.getOrDefault("")
        // The armeabi assets are the fallback; a name missing under both paths is silently
        // skipped, yet the success log is still written.
        val preferredAbi = UnitvAbiSelector.selectIjiamiAssetAbi(nativeLibDir)
        libDir.mkdirs()
        runCatching {
            ZipFile(sourceApk).use { zip ->
                listOf("libexec.so", "libexecmain.so").forEach { name ->
                    val entry = zip.getEntry("assets/ijm_lib/$preferredAbi/$name")
                        ?: zip.getEntry("assets/ijm_lib/armeabi/$name")
                        ?: return@forEach
                    File(libDir, name).also { target ->
                        zip.getInputStream(entry).use { input ->
                            target.outputStream().use { output -> input.copyTo(output) }
                        }
                        // The extracted files are made readable and executable for all users, not
                        // just the owner.
                        target.setReadable(true, false)
                        target.setExecutable(true, false)
                    }
                }
            }
            Log.i(TAG, "unitv shell libs prepared abi=$preferredAbi source=${sourceApk.absolutePath}")
        }.onFailure {
            Log.w(TAG, "unitv shell lib preparation failed: ${it.message}", it)
        }
    }

    /**
     * Deletes the extracted shell libraries and extracts them again from the
     * current APK.
     */
    fun refreshShellLibrariesAfterUpdate(context: Context, packageName: String, userId: Int) {
        // The libraries are deleted first because prepareShellLibraries returns early when both
        // files already exist.
        if (!isProfiled(packageName)) return
        val libDir = File(context.cacheDir.parentFile, "blackbox/data/user/$userId/$packageName/files")
        listOf("libexec.so", "libexecmain.so").forEach { name -> File(libDir, name).delete() }
        prepareShellLibraries(context, packageName, userId)
    }

    private fun prepareCompatibleNativeLibraries(context: Context, packageName: String, apk: File?): File? {
        if (apk == null || !apk.isFile) return null
        val abi = UnitvAbiSelector.selectRuntimePackageAbi()
        // Characters outside letters, digits, '.', '_' and '-' become '_'; for example "a b/c"
        // becomes "a_b_c".
        val packagePart = packageName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val targetDir = File(context.filesDir, "unitv_native_libs/$packagePart/$abi")
        val libPrefix = "lib/$abi/"
        val fingerprint = NativeLibraryExtractionCache.sourceFingerprint(apk, abi)
        if (NativeLibraryExtractionCache.isReady(targetDir, fingerprint)) {
            Log.i(TAG, "unitv compatible native libs cache hit abi=$abi dir=${targetDir.absolutePath}")
            return targetDir
        }

        val extracted = mutableListOf<NativeLibraryExtractionCache.Entry>()
        return runCatching {
            if (!targetDir.exists()) targetDir.mkdirs()
            // The ready state is cleared before writing, so the directory is only reported ready
            // again after record runs at the end of a complete pass.
            NativeLibraryExtractionCache.invalidate(targetDir)
            ZipFile(apk).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    if (entry.isDirectory) return@forEach
                    val name = entry.name
                    if (!name.startsWith(libPrefix) || !name.endsWith(".so")) return@forEach
                    // Only the file name is kept, so all libraries in this ABI share one flat
                    // directory.
                    val libName = name.substringAfterLast('/')
                    val target = File(targetDir, libName)
                    // A file that already exists with the entry's uncompressed size is reused
                    // without being rewritten.
                    if (!target.isFile || target.length() != entry.size) {
                        zip.getInputStream(entry).use { input ->
                            target.outputStream().use { output -> input.copyTo(output) }
                        }
                    }
                    target.setReadable(true, false)
                    target.setExecutable(true, false)
                    extracted += NativeLibraryExtractionCache.Entry(libName, target.length())
                }
            }
            // With no matching libraries the cache stays invalidated and null tells
            // applyCompatibilityState to keep the installed native path.
            if (extracted.isEmpty()) {
                Log.w(TAG, "unitv compatible native libs missing abi=$abi source=${apk.absolutePath}")
                return null
            }
            val expected = extracted.map { it.name }.toSet()
            // Deletes any .so files left over from a previous APK that the current APK no longer
            // contains.
            targetDir.listFiles()
                ?.filter { it.isFile && it.extension == "so" && it.name !in expected }
                ?.forEach { it.delete() }
            targetDir.setReadable(true, false)
            targetDir.setExecutable(true, false)
            NativeLibraryExtractionCache.record(targetDir, fingerprint, extracted)
            Log.i(TAG, "unitv compatible native libs prepared abi=$abi dir=${targetDir.absolutePath}")
            targetDir
        }.onFailure {
            Log.w(TAG, "unitv compatible native lib preparation failed: ${it.message}", it)
        }.getOrNull()
    }

    /**
     * Checks the virtual base.apk first and the system install second; a lookup failure just
     * leaves that candidate out.
     */
    private fun findUnitvApk(context: Context, packageName: String = BoxSpaceCompatibilityProfile.currentUnitvPackage()): File? {
        val candidates = mutableListOf<File>()
        candidates += File(context.cacheDir.parentFile, "blackbox/data/app/$packageName/base.apk")
        runCatching {
            candidates += File(context.packageManager.getApplicationInfo(packageName, 0).sourceDir)
        }
        return candidates.firstOrNull { it.isFile && it.canRead() }
    }

    /**
     * A null PackageInfo yields -1, so any installed version compares as newer. From API 28 the
     * full long version code is used.
     */
    private fun versionCodeOf(info: PackageInfo?): Long {
        if (info == null) return -1L
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }
}
