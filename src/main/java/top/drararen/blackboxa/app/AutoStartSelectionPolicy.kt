package top.drararen.blackboxa.app

/**
 * Decides when a stale auto-start package reference may be forgotten.
 *
 * A selection is kept while it is visible or installed authoritatively.
 */
object AutoStartSelectionPolicy {
    /**
     * True only for a non-blank selection that is neither visible nor authoritatively installed.
     * Blank selections are never cleared here.
     */
    fun shouldClearMissingSelection(
        selectedPackage: String,
        visiblePackages: Set<String>,
        installedAuthoritatively: Boolean,
    ): Boolean =
        selectedPackage.isNotBlank() &&
                selectedPackage !in visiblePackages &&
                !installedAuthoritatively
}
