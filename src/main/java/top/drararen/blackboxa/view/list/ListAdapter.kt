/*
 * Shows InstalledAppBean items as item_package rows through ListVH. In catalog mode a row gets an
 * availability label and a background chosen by availability, and its icon turns grey when the app
 * is READY_TO_ADD. Outside catalog mode the label is hidden and the default focusable background
 * is used. The corner label follows isInstall.
 */
package top.drararen.blackboxa.view.list

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.View
import android.view.ViewGroup
import cbfg.rvadapter.RVHolder
import cbfg.rvadapter.RVHolderFactory
import top.drararen.blackboxa.R
import top.drararen.blackboxa.bean.CompatibleAppAvailability
import top.drararen.blackboxa.bean.InstalledAppBean
import top.drararen.blackboxa.databinding.ItemPackageBinding
import top.drararen.blackboxa.util.NavigationCompat

class ListAdapter : RVHolderFactory() {
    class ListVH(itemView: View) : RVHolder<InstalledAppBean>(itemView) {
        val binding = ItemPackageBinding.bind(itemView)

        init {
            NavigationCompat.configureFocusableItem(itemView)
        }

        override fun setContent(item: InstalledAppBean, isSelected: Boolean, payload: Any?) {
            itemView.isSelected = isSelected
            binding.icon.setImageDrawable(item.icon)
            binding.name.text = item.name
            binding.packageName.text = item.packageName
            binding.availabilityLabel.visibility =
                if (item.catalogMode) View.VISIBLE else View.GONE
            // The text is set even while the label is GONE. Because this when is an expression
            // over the enum, it must cover every value, so a new availability value will not
            // compile until it is handled here.
            binding.availabilityLabel.setText(
                when (item.availability) {
                    CompatibleAppAvailability.ADDED -> R.string.catalog_app_added
                    CompatibleAppAvailability.READY_TO_ADD -> R.string.catalog_app_native_ready
                    CompatibleAppAvailability.DOWNLOAD_REQUIRED ->
                        R.string.catalog_app_download_required
                }
            )
            // Non-catalog rows return the default background before availability is checked.
            // DOWNLOAD_REQUIRED is covered by else.
            itemView.setBackgroundResource(
                when {
                    !item.catalogMode -> R.drawable.focusable_item_background
                    item.availability == CompatibleAppAvailability.ADDED ->
                        R.drawable.catalog_item_added_background
                    item.availability == CompatibleAppAvailability.READY_TO_ADD ->
                        R.drawable.catalog_item_ready_background
                    else -> R.drawable.catalog_item_download_background
                }
            )
            // Holders are reused, so these view states are reset on every bind. This keeps a
            // change made to a reused view from carrying over to the next item.
            itemView.isEnabled = true
            itemView.isClickable = true
            itemView.isFocusable = true
            itemView.alpha = 1f
            // Saturation 0 gives a greyscale icon. The else branch clears the filter, so a reused
            // view does not keep the grey from an earlier READY_TO_ADD item.
            if (
                item.catalogMode &&
                    item.availability == CompatibleAppAvailability.READY_TO_ADD
            ) {
                binding.icon.colorFilter = ColorMatrixColorFilter(
                    ColorMatrix().apply { setSaturation(0f) }
                )
            } else {
                binding.icon.clearColorFilter()
            }
            binding.cornerLabel.visibility = if (item.isInstall) View.VISIBLE else View.GONE
        }
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int, item: Any): RVHolder<*> {
        return ListVH(inflate(R.layout.item_package, parent))
    }
}
