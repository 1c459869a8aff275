package top.drararen.blackboxa.bean

/** A virtual user and whether Google services are installed in it. */
data class GmsBean(
    val userId: Int,
    val userName: String,
    val isInstalledGms: Boolean
)
