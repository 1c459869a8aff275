/*
 * Holds a fixed list of compatible app packages, each tied to a required profile that is looked up
 * from BoxSpaceCompatibilityProfile when the object is initialized. Lookups go through a map keyed
 * by package name. On first access, the init block checks that package names and download slugs
 * are unique and that the package set matches the validated profile registry, throwing
 * IllegalStateException if not. availableEntries narrows the list to packages present in the
 * native set but absent from the virtual set.
 */
package top.drararen.blackboxa.data

import top.drararen.blackbox.compat.BoxSpaceCompatibilityProfile

object CompatibleCloneCatalog {
    /**
     * Each validatedEntry call throws if no profile exists, so a package missing from the profile
     * registry stops object initialization.
     */
    val entries: List<Entry> = listOf(
        validatedEntry("UniTV TV", "com.global.unitviptv", "unitv-tv"),
        validatedEntry("TudoTV TV", "com.szm.droid.tudotv.stb", "tudotv-tv"),
        validatedEntry("TudoTV Mobile", "com.szm.droid.tudotv.mobile", "tudotv-mobile"),
        validatedEntry("NEXOCINE", "com.tv.client.droid.nexocine", "nexocine"),
        validatedEntry("UniCine", "com.vod.unicine.tvapp", "unicine"),
        validatedEntry("Estrela Cinema", "com.tv.client.droid.estrela", "estrela"),
        validatedEntry("Cine Pipoca", "com.tv.client.droid.pipoca", "cinepipoca"),
        validatedEntry("NovaTV TV", "com.mm.droid.livetv.otvstb", "novatv-tv"),
        validatedEntry("UniTVNet", "com.unitvnet.tvod", "unitvnet"),
        validatedEntry("YouCine", "com.world.youcinetv", "youcine"),
        validatedEntry("Tele Latino", "com.global.latinotv", "telelatino"),
        validatedEntry("NexaTV", "com.apptv.android.nexabox", "nexatv"),
        validatedEntry("PotroPlay", "com.android.potroplay.stb", "potroplay"),
        validatedEntry("BonitoTV", "com.android.bonito.stb", "bonitotv"),
        validatedEntry("LupiTV", "com.android.lupi.stb", "lupitv"),
        validatedEntry("XPrime TV", "com.brt.ttv", "xprime-tv"),
        validatedEntry("BrasTV", "com.stream.bras", "brastv")
    )

    /**
     * Kotlin initializes properties in declaration order, so this map is built after entries. A
     * duplicate package name would keep only its last entry, which the size check below catches.
     */
    private val entriesByPackage = entries.associateBy { it.packageName }

    init {
        check(entriesByPackage.size == entries.size) { "Compatible package catalog contains duplicates" }
        check(entries.map { it.downloadSlug }.toSet().size == entries.size) {
            "Compatible package catalog contains duplicate download slugs"
        }
        // Compares whole key sets, so an extra or missing package on either side fails.
        check(entriesByPackage.keys == BoxSpaceCompatibilityProfile.validatedProfilesByPackage().keys) {
            "Compatible package catalog and validated profile registry are out of sync"
        }
    }

    data class Entry(
        val displayName: String,
        val packageName: String,
        val requiredProfile: String,
        val downloadSlug: String
    )

    /**
     * A null packageName yields null, since no key in the map is null.
     */
    fun find(packageName: String?): Entry? = entriesByPackage[packageName]

    fun isCompatible(packageName: String?): Boolean = find(packageName) != null

    fun availableEntries(
        nativePackageNames: Set<String>,
        virtualPackageNames: Set<String>
    ): List<Entry> = entries.filter {
        // Keeps catalog order; a package found in both sets is excluded.
        it.packageName in nativePackageNames && it.packageName !in virtualPackageNames
    }

    private fun validatedEntry(displayName: String, packageName: String, downloadSlug: String): Entry =
        Entry(
            displayName,
            packageName,
            checkNotNull(BoxSpaceCompatibilityProfile.requiredProfileForPackage(packageName)) {
                "Missing required profile for compatible package $packageName"
            },
            downloadSlug
        )
}
