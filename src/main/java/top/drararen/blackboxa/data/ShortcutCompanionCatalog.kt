/*
 * Holds a fixed table that pairs each virtual package with its shortcut companion package and the
 * download slugs for both. It indexes the table two ways, so a lookup from either package name
 * reaches the same Entry. The init block checks the table once, on first access to the object: it
 * requires exactly 17 entries, unique packages and slugs, and an exact match with
 * CompatibleCloneCatalog's package names and download slugs. Any failed check throws
 * IllegalStateException from that first access.
 */
package top.drararen.blackboxa.data

/**
 *  Maps every virtual clone in the compatible catalog to its ReUse
 *  shortcut companion.
 */
object ShortcutCompanionCatalog {
    /**
     * minimumReuseVersionCode falls back to the shared constant, and the entry helper never passes
     * it, so every catalog entry carries 752.
     */
    data class Entry(
        val displayName: String,
        val virtualPackageName: String,
        val applicationDownloadSlug: String,
        val companionPackageName: String,
        val companionDownloadSlug: String,
        val minimumReuseVersionCode: Int = MINIMUM_REUSE_VERSION_CODE,
    )

    /**
     * Declared const, so it is a compile-time constant and can be used wherever a constant
     * expression is required, such as annotation arguments.
     */
    const val LAUNCH_PERMISSION: String =
        "com.rtxapps.reuse.permission.LAUNCH_SHORTCUT_COMPANION"

    /**
     * Reaches each entry only through Entry's default parameter, so changing it moves the minimum
     * for all 17 companions at once.
     */
    const val MINIMUM_REUSE_VERSION_CODE: Int = 752

    /**
     * Object properties and init run in the order they are written, so this list must stay above
     * the two maps and the init block or they would read it before it is set.
     */
    val entries: List<Entry> = listOf(
        entry(
            "UniTV ReUse",
            "com.global.unitviptv",
            "unitv-tv",
            "com.rtxapps.reuse.shortcut.unitvtv",
            "unitv-tv-atalho",
        ),
        entry(
            "TudoTV ReUse",
            "com.szm.droid.tudotv.stb",
            "tudotv-tv",
            "com.rtxapps.reuse.shortcut.tudotvtv",
            "tudotv-tv-atalho",
        ),
        entry(
            "TudoTV Mobile ReUse",
            "com.szm.droid.tudotv.mobile",
            "tudotv-mobile",
            "com.rtxapps.reuse.shortcut.tudotvmobile",
            "tudotv-mobile-atalho",
        ),
        entry(
            "NEXOCINE ReUse",
            "com.tv.client.droid.nexocine",
            "nexocine",
            "com.rtxapps.reuse.shortcut.nexocine",
            "nexocine-atalho",
        ),
        entry(
            "UniCine ReUse",
            "com.vod.unicine.tvapp",
            "unicine",
            "com.rtxapps.reuse.shortcut.unicine",
            "unicine-atalho",
        ),
        entry(
            "Estrela Cinema ReUse",
            "com.tv.client.droid.estrela",
            "estrela",
            "com.rtxapps.reuse.shortcut.estrela",
            "estrela-atalho",
        ),
        entry(
            "Cine Pipoca ReUse",
            "com.tv.client.droid.pipoca",
            "cinepipoca",
            "com.rtxapps.reuse.shortcut.cinepipoca",
            "cinepipoca-atalho",
        ),
        entry(
            "NovaTV ReUse",
            "com.mm.droid.livetv.otvstb",
            "novatv-tv",
            "com.rtxapps.reuse.shortcut.novatvtv",
            "novatv-tv-atalho",
        ),
        entry(
            "UniTVNet ReUse",
            "com.unitvnet.tvod",
            "unitvnet",
            "com.rtxapps.reuse.shortcut.unitvnet",
            "unitvnet-atalho",
        ),
        entry(
            "YouCine ReUse",
            "com.world.youcinetv",
            "youcine",
            "com.rtxapps.reuse.shortcut.youcine",
            "youcine-atalho",
        ),
        entry(
            "Tele Latino ReUse",
            "com.global.latinotv",
            "telelatino",
            "com.rtxapps.reuse.shortcut.telelatino",
            "telelatino-atalho",
        ),
        entry(
            "NexaTV ReUse",
            "com.apptv.android.nexabox",
            "nexatv",
            "com.rtxapps.reuse.shortcut.nexatv",
            "nexatv-atalho",
        ),
        entry(
            "PotroPlay ReUse",
            "com.android.potroplay.stb",
            "potroplay",
            "com.rtxapps.reuse.shortcut.potroplay",
            "potroplay-atalho",
        ),
        entry(
            "BonitoTV ReUse",
            "com.android.bonito.stb",
            "bonitotv",
            "com.rtxapps.reuse.shortcut.bonitotv",
            "bonitotv-atalho",
        ),
        entry(
            "LupiTV ReUse",
            "com.android.lupi.stb",
            "lupitv",
            "com.rtxapps.reuse.shortcut.lupitv",
            "lupitv-atalho",
        ),
        entry(
            "XPrime TV ReUse",
            "com.brt.ttv",
            "xprime-tv",
            "com.rtxapps.reuse.shortcut.xprimetv",
            "xprime-tv-atalho",
        ),
        entry(
            "BrasTV ReUse",
            "com.stream.bras",
            "brastv",
            "com.rtxapps.reuse.shortcut.brastv",
            "brastv-atalho",
        ),
    )

    /**
     * associateBy keeps the last entry for a repeated key, so a duplicate package would quietly
     * shrink the map instead of failing; the size checks in init catch that.
     */
    private val byVirtualPackage = entries.associateBy { it.virtualPackageName }
    private val byCompanionPackage = entries.associateBy { it.companionPackageName }

    /**
     * Adding or removing an entry means changing the count of 17 here and the matching
     * CompatibleCloneCatalog entry together, or the first access throws.
     */
    init {
        check(entries.size == 17)
        check(byVirtualPackage.size == entries.size)
        check(byCompanionPackage.size == entries.size)
        // A set drops duplicates, so a size equal to the list size proves every companion slug is
        // distinct; the next line checks application slugs the same way.
        check(entries.map { it.companionDownloadSlug }.toSet().size == entries.size)
        check(entries.map { it.applicationDownloadSlug }.toSet().size == entries.size)
        // Set equality fails on a package that is missing from either catalog as well as on an
        // extra one.
        check(byVirtualPackage.keys == CompatibleCloneCatalog.entries.map { it.packageName }.toSet())
        for (allowed in CompatibleCloneCatalog.entries) {
            // For example, the entry for com.global.unitviptv must carry the same slug, unitv-tv,
            // as the clone catalog gives that package. A missing entry yields null, which never
            // equals a slug.
            check(byVirtualPackage[allowed.packageName]?.applicationDownloadSlug == allowed.downloadSlug)
        }
    }

    /**
     * A null name returns null without touching the map, and an unknown name also gives null.
     */
    fun findByVirtualPackage(packageName: String?): Entry? =
        packageName?.let(byVirtualPackage::get)

    fun findByCompanionPackage(packageName: String?): Entry? =
        packageName?.let(byCompanionPackage::get)

    /**
     * Omits minimumReuseVersionCode, so every entry built here takes Entry's default.
     */
    private fun entry(
        displayName: String,
        virtualPackageName: String,
        applicationDownloadSlug: String,
        companionPackageName: String,
        companionDownloadSlug: String,
    ): Entry =
        Entry(
            displayName = displayName,
            virtualPackageName = virtualPackageName,
            applicationDownloadSlug = applicationDownloadSlug,
            companionPackageName = companionPackageName,
            companionDownloadSlug = companionDownloadSlug,
        )
}
