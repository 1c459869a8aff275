/*
 * Creates and binds the rows of the Xposed module list. createViewHolder inflates item_xp for
 * every item, and XpVH fills icon, name, description and checkbox from an XposedModule. The
 * checkbox never changes a module by itself: a pressed checkbox replays the tap as a row click,
 * which the list's item-click listener handles.
 */
package top.drararen.blackboxa.view.xp

import android.view.View
import android.view.ViewGroup
import cbfg.rvadapter.RVHolder
import cbfg.rvadapter.RVHolderFactory
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.XposedModule
import top.drararen.blackboxa.R
import top.drararen.blackboxa.databinding.ItemXpBinding
import top.drararen.blackboxa.util.NavigationCompat

/** Rows of the engine's Xposed modules; the checkbox shows whether one is enabled. */
class XpAdapter : RVHolderFactory() {
    class XpVH(itemView: View) : RVHolder<XposedModule>(itemView) {
        private val binding = ItemXpBinding.bind(itemView)

        init {
            // Runs once per holder, not on every bind.
            NavigationCompat.configureFocusableItem(itemView)
        }

        override fun setContent(item: XposedModule, isSelected: Boolean, payload: Any?) {
            itemView.isSelected = isSelected
            binding.icon.setImageDrawable(
                runCatching { BlackBoxCore.getPackageManager().getApplicationIcon(item.applicationInfo) }.getOrNull()
            )
            binding.name.text = item.name
            binding.desc.text = item.desc
            // isChecked is set before the listener is replaced, so this line can fire the previous
            // bind's listener, which acts only while the box is pressed.
            binding.enable.isChecked = item.enable
            // As in the GMS list, a real tap on the checkbox is handed to the row, whose click
            // handler alone changes the module.
            binding.enable.setOnCheckedChangeListener { compoundButton, _ ->
                if (compoundButton.isPressed) binding.root.performClick()
            }
        }
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int, item: Any): RVHolder<*> {
        return XpVH(inflate(R.layout.item_xp, parent))
    }
}
