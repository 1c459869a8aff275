/*
 * Lists the engine's installed Xposed modules and flips a module's enabled state on tap. load
 * reads the modules on the IO dispatcher inside lifecycleScope, then fills the adapter and
 * switches the state view between empty and content on the main thread. Each tap writes the
 * inverted flag to BlackBoxCore and reloads the whole list, so rows always show the engine's
 * stored state rather than a local copy.
 */
package top.drararen.blackboxa.view.xp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import cbfg.rvadapter.RVAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.XposedModule
import top.drararen.blackboxa.R
import top.drararen.blackboxa.databinding.ActivityListBinding
import top.drararen.blackboxa.util.NavigationCompat

/** The engine's Xposed modules; a tap enables or disables one. */
class XpActivity : AppCompatActivity() {

    private lateinit var binding: ActivityListBinding
    /**
     * Rows are created through XpAdapter, whose holders each bind one XposedModule.
     */
    private val adapter = RVAdapter<XposedModule>(XpAdapter())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbarLayout.activationTitle.setText(R.string.xp_title)
        // The shared list layout has a search field that this screen hides.
        binding.searchView.isVisible = false
        binding.stateView.setEmptyText(getString(R.string.xp_empty))
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        NavigationCompat.configureRecyclerView(binding.recyclerView)
        binding.recyclerView.adapter = adapter
        adapter.setItemClickListener { _, item, _ ->
            BlackBoxCore.get().setXposedModuleEnabled(item.packageName, !item.enable)
            load()
        }
        load()
    }

    private fun load() {
        // Runs on lifecycleScope, so a load still running when the activity is destroyed is
        // cancelled. Overlapping loads are not serialised, and whichever finishes last sets the
        // list.
        lifecycleScope.launch {
            val modules = withContext(Dispatchers.IO) {
                // A failure while reading the modules is shown as the empty state, not as an
                // error.
                runCatching { BlackBoxCore.get().getInstalledXposedModules() }.getOrDefault(emptyList())
            }
            adapter.setItems(modules)
            if (modules.isEmpty()) binding.stateView.showEmpty() else binding.stateView.showContent()
        }
    }
}
