/*
 * Shows each GmsBean as an item_gms row in a RecyclerView: the factory inflates the layout into a
 * GmsVH, which shows the user name and ticks the checkbox from isInstalledGms. A tap on the
 * checkbox is passed on as a click on the row.
 */
package top.drararen.blackboxa.view.gms

import android.view.View
import android.view.ViewGroup
import cbfg.rvadapter.RVHolder
import cbfg.rvadapter.RVHolderFactory
import top.drararen.blackboxa.R
import top.drararen.blackboxa.bean.GmsBean
import top.drararen.blackboxa.databinding.ItemGmsBinding
import top.drararen.blackboxa.util.NavigationCompat

class GmsAdapter : RVHolderFactory() {
    class GmsVH(itemView: View) : RVHolder<GmsBean>(itemView) {
        private val binding = ItemGmsBinding.bind(itemView)

        init {
            NavigationCompat.configureFocusableItem(itemView)
        }

        override fun setContent(item: GmsBean, isSelected: Boolean, payload: Any?) {
            itemView.isSelected = isSelected
            binding.tvTitle.text = item.userName
            binding.checkbox.isChecked = item.isInstalledGms
            // The listener is replaced on every bind. The isPressed check filters out programmatic
            // changes, such as the isChecked assignment above, which still reaches the previous
            // listener. Only a real user tap is turned into a click on the root view.
            binding.checkbox.setOnCheckedChangeListener { compoundButton, _ ->
                if (compoundButton.isPressed) {
                    binding.root.performClick()
                }
            }
        }
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int, item: Any): RVHolder<*> {
        return GmsVH(inflate(R.layout.item_gms, parent))
    }
}
