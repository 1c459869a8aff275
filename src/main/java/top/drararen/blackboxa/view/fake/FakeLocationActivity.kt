package top.drararen.blackboxa.view.fake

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
import top.drararen.blackbox.core.VirtualAppPolicy
import top.drararen.blackbox.fake.location.FakeLocationManager
import top.drararen.blackboxa.R
import top.drararen.blackboxa.bean.FakeLocationBean
import top.drararen.blackboxa.databinding.ActivityListBinding
import top.drararen.blackboxa.util.NavigationCompat

/** The user's virtual apps with the location pattern and fake location the engine keeps. */
class FakeLocationActivity : AppCompatActivity() {

    private lateinit var binding: ActivityListBinding
    private val adapter = RVAdapter<FakeLocationBean>(FakeLocationAdapter())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbarLayout.activationTitle.setText(R.string.fake_location_title)
        binding.searchView.isVisible = false
        binding.stateView.setEmptyText(getString(R.string.list_empty))
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        NavigationCompat.configureRecyclerView(binding.recyclerView)
        binding.recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        load(intent.getIntExtra(EXTRA_USER_ID, 0))
    }

    private fun load(userId: Int) {
        binding.stateView.showLoading()
        lifecycleScope.launch {
            val beans = withContext(Dispatchers.IO) {
                val pm = packageManager
                runCatching { BlackBoxCore.get().getInstalledApplications(0, userId) }.getOrDefault(emptyList())
                    .filter { VirtualAppPolicy.countsTowardsLimit(it.packageName) }
                    .map { info ->
                        FakeLocationBean(
                            packageName = info.packageName,
                            name = runCatching { pm.getApplicationLabel(info).toString() }
                                .getOrDefault(info.packageName),
                            icon = runCatching { pm.getApplicationIcon(info) }.getOrNull(),
                            fakeLocationPattern = FakeLocationManager.getPattern(userId, info.packageName),
                            fakeLocation = FakeLocationManager.getLocation(userId, info.packageName)
                        )
                    }
            }
            adapter.setItems(beans)
            if (beans.isEmpty()) binding.stateView.showEmpty() else binding.stateView.showContent()
        }
    }

    companion object {
        const val EXTRA_USER_ID = "userId"
    }
}
