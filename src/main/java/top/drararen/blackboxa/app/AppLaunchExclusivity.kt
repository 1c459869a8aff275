package top.drararen.blackboxa.app

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Serializes virtual launches per Android user.
 *
 * Only the latest launch request per user stays current, so an older queued launch cannot stop a
 * newer application. The monotonic generation lets a resumed session discard itself if a newer
 * launch has started.
 */
internal object AppLaunchExclusivity {
    private const val TAG = "AppLaunchExclusivity"

    data class Session(
        val packageName: String,
        val userId: Int,
        val generation: Long,
    )

    /**
     * Generations start at 1, so resume rejects 0 or below as never issued.
     */
    private val sequence = AtomicLong(0)
    private val activeSessions = ConcurrentHashMap<Int, Session>()
    private val userLocks = ConcurrentHashMap<Int, Any>()
    private val sessionMutationLock = Any()
    private val userLockMutationLock = Any()

    fun begin(
        packageName: String,
        userId: Int,
    ): Session {
        require(packageName.isNotBlank()) { "packageName must not be blank" }
        val session =
            Session(
                packageName = packageName,
                userId = userId,
                generation = sequence.incrementAndGet(),
            )
        synchronized(sessionMutationLock) {
            // Replacing the entry makes any earlier session for this user stale, because isCurrent
            // compares whole sessions, generation included.
            activeSessions[userId] = session
        }
        return session
    }

    fun resume(
        packageName: String,
        userId: Int,
        generation: Long,
    ): Session? {
        if (packageName.isBlank() || generation <= 0L) return null
        // A rebuilt session is current only if package, user and generation all match the stored
        // one, since data class equality compares every field.
        return Session(packageName, userId, generation).takeIf(::isCurrent)
    }

    fun isCurrent(session: Session): Boolean =
        activeSessions[session.userId] == session

    /**
     * Revokes the active startup generation for a user without changing running applications.
     */
    fun cancel(userId: Int) {
        synchronized(sessionMutationLock) {
            activeSessions.remove(userId)
        }
    }

    /** Package whose startup currently owns the user. */
    fun activePackage(userId: Int): String? =
        synchronized(sessionMutationLock) { activeSessions[userId]?.packageName }

    /**
     * Revokes the active session only if it belongs to the given package, so a newer launch of
     * another package for the same user stays current.
     */
    fun cancelIfCurrent(packageName: String, userId: Int) {
        synchronized(sessionMutationLock) {
            if (activeSessions[userId]?.packageName == packageName) {
                activeSessions.remove(userId)
            }
        }
    }

    /**
     * Stops the user's other applications if the session is still current, under the user lock.
     * Returns whether the session is still current afterwards; it can be superseded right after
     * that, so the caller must re-check before acting on it.
     */
    fun prepareIfCurrent(session: Session): Boolean =
        synchronized(lockFor(session.userId)) {
            if (!isCurrent(session)) return false
            stopOtherApplications(session)
            // Checked again because a newer begin can replace the session while other apps are
            // being stopped.
            isCurrent(session)
        }

    /**
     * Re-validates the generation after acquiring the user lock. A newer launch that arrived while
     * this job waited therefore prevents this stale job from stopping the newer application.
     */
    fun run(
        session: Session,
        block: (isCancelled: () -> Boolean) -> Boolean,
    ): Boolean {
        synchronized(lockFor(session.userId)) {
            if (!isCurrent(session)) return false
            stopOtherApplications(session)
            if (!isCurrent(session)) return false
            // The block gets a callback so it can poll for supersession while it runs.
            return block { !isCurrent(session) }
        }
    }

    private fun stopOtherApplications(session: Session) {
        val result = HomeRuntimeCleaner.stopOtherUserApplications(session.userId, session.packageName)
        Log.i(TAG, "Exclusive launch package=${session.packageName} user=${session.userId} generation=${session.generation} " +
            "inspected=${result.inspectedPackages} stopped=${result.stoppedPackages} failures=${result.failures}")
    }

    /**
     * The fast path skips the global lock once a user's lock exists. The second lookup stops two
     * threads from creating different locks for one user.
     */
    private fun lockFor(userId: Int): Any =
        userLocks[userId]
            ?: synchronized(userLockMutationLock) {
                userLocks[userId] ?: Any().also { userLocks[userId] = it }
            }
}
