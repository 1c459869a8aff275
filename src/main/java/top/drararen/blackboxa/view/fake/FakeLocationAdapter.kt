/*
 * Builds the list rows for fake-location entries. Every view type inflates item_fake, and the
 * holder shows a FakeLocationBean's icon and name, then either its coordinates or the
 * real-location label.
 */
package top.drararen.blackboxa.view.fake

import android.view.View
import android.view.ViewGroup
import cbfg.rvadapter.RVHolder
import cbfg.rvadapter.RVHolderFactory
import top.drararen.blackboxa.R
import top.drararen.blackboxa.bean.FakeLocationBean
import top.drararen.blackboxa.databinding.ItemFakeBinding
import top.drararen.blackboxa.util.NavigationCompat
import top.drararen.blackboxa.util.getString

class FakeLocationAdapter : RVHolderFactory() {
    override fun createViewHolder(parent: ViewGroup?, viewType: Int, item: Any): RVHolder<out Any> {
        return FakeLocationVH(inflate(R.layout.item_fake, parent))
    }

    class FakeLocationVH(itemView: View) : RVHolder<FakeLocationBean>(itemView) {
        private val binding = ItemFakeBinding.bind(itemView)

        init {
            NavigationCompat.configureFocusableItem(itemView)
        }

        override fun setContent(item: FakeLocationBean, isSelected: Boolean, payload: Any?) {
            // Copies the adapter's selection flag onto the row view.
            itemView.isSelected = isSelected

            binding.icon.setImageDrawable(item.icon)
            binding.name.text = item.name
            // Coordinates show only when a location exists and its pattern is nonzero. A pattern
            // of 0 falls back to the real-location text even when a location is stored. %f prints
            // six decimals, so 39.9 shows as 39.900000.
            if (item.fakeLocation != null && item.fakeLocationPattern != 0) {
                binding.fakeLocation.text = String.format("%f, %f", item.fakeLocation!!.latitude, item.fakeLocation!!.longitude)
            } else {
                binding.fakeLocation.text = getString(R.string.real_location)
            }
            binding.cornerLabel.visibility = View.VISIBLE
        }
    }
}
