/*
 * Lists the contact groups in one column and saves changes to them when the screen is paused. When
 * the view is created, it observes the view model's groups and swaps two system names for
 * localized labels. It then keeps a cloned snapshot, sorts the shown list and the snapshot with
 * the stored sort mode, and hands the shown list to the adapter. On pause, the adapter's items are
 * compared with the snapshot, position by position, on their checked and hidden flags. Only when
 * one differs are the groups written back. Choosing colours and selecting all are gated by
 * ensureProAccess.
 */
package com.soltedex.contactsonmap.ui.group

import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.GridLayoutManager
import analytics.AnalyticsEvent
import billing.BillingViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.soltedex.contactsonmap.R
import com.soltedex.contactsonmap.ui.color.ChooseColorActivity
import databinding.FragmentGroupBinding
import groups.GroupAdapter
import groups.GroupViewModel
import model.ContactGroup
import model.ContactGroupUtils
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import prefs.SortPreferences

class GroupFragment : Fragment(), LifecycleObserver {

    private var _binding: FragmentGroupBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private val billingManager: BillingViewModel by viewModel()
    private val groupViewModel: GroupViewModel by viewModel()
    private val analytics: FirebaseAnalytics by inject()
    /**
     * Set in the groups observer, so reading it before the first load throws. hasGroupChanged
     * compares it to adapter.items by index, so it must stay in the same order as the displayed
     * list.
     */
    private lateinit var groupsCopy: List<ContactGroup>
    /**
     * Both callbacks go through ensureProAccess, so a user without the pro version gets the
     * purchase dialog and the action is refused.
     */
    private val colorListener = object: GroupAdapter.ColorListener {
        override fun onGroupClick(group: ContactGroup) {
            if (!ensureProAccess()) {
                return
            }
            analytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                param("group_select_color", 0L)
            }
            startActivity(ChooseColorActivity.createIntent(requireContext(), group))
        }

        override fun canSelectGroup(): Boolean {
            return ensureProAccess()
        }
    }
    /**
     * Created with the fragment, so it outlives each view; onDestroyView detaches it from the
     * RecyclerView.
     */
    private val adapter = GroupAdapter(colorListener)
    private val preferences: SharedPreferences by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Made as the screen opens, so what is owned has been read before the first tap on a box.
        billingManager
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGroupBinding.inflate(inflater, container, false)

        // A grid with a span count of 1 lays items out as a single vertical column.
        val layoutManager = GridLayoutManager(requireContext(), 1)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter

        return binding.root
    }

    override fun onDestroyView() {
        // Detaching the adapter keeps it, which lives as long as the fragment, from holding on to
        // the destroyed view's RecyclerView.
        binding.recyclerView.adapter = null
        _binding = null

        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.group, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Without pro the dialog is shown and true is still returned, so the menu event counts
            // as handled.
            R.id.menu_check_all -> {
                if (!ensureProAccess()) {
                    return true
                }
                analytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                    param("group_check_all", 0L)
                }
                adapter.selectAll()
            }

            // The submenu entry has no action of its own and reaches the final return true.
            R.id.menu_sort -> {}
            R.id.menu_sort_alphabetic -> {
                analytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                    param("group_sort_by_alphabetic", 0L)
                }
                // Mode 1 means sort by name and mode 0 the other order, matching the == 1 checks
                // in the groups observer.
                SortPreferences.setSortMode(preferences, 1)
                adapter.setSortByName(true)
                // The snapshot is re-sorted with the same flag as the adapter, so the index
                // comparison in hasGroupChanged pairs the same groups.
                ContactGroupUtils.applySort(groupsCopy, true)
            }

            R.id.menu_sort_number -> {
                analytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                    param("group_sort_by_count", 0L)
                }
                SortPreferences.setSortMode(preferences, 0)
                adapter.setSortByName(false)
                ContactGroupUtils.applySort(groupsCopy, false)
            }

            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onPause() {
        super.onPause()

        // Writes back only when a checked or hidden flag differs from the snapshot taken at load,
        // so leaving without edits causes no update.
        if (hasGroupChanged()) {
            groupViewModel.updateGroups(adapter.items)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        try {
            // The groups are observed and loaded only when the host is GroupActivity.
            if (activity is GroupActivity) {
                // Bound to viewLifecycleOwner, so the observer stops with the view; each emission
                // rebuilds the snapshot as well as the list.
                groupViewModel.groups.observe(viewLifecycleOwner) { groups ->
                    val sortedGroups = groups.toMutableList()
                    // System group names are shown with localized labels
                    sortedGroups.forEach { group ->
                        if (group.name == "Starred in Android") {
                            // toMutableList copies the list but not its elements, so this renames
                            // the emitted group objects themselves.
                            group.name = getString(R.string.favorites)
                        } else if (group.name == "NO_GROUP_DEFAULT_NAME") {
                            group.name = getString(R.string.not_in_a_group)
                        }
                    }
                    // The snapshot is cloned after names are localized, so it sorts by the same
                    // labels as the displayed list.
                    groupsCopy = ContactGroupUtils.cloneGroups(sortedGroups)
                    // The shown list and the snapshot are sorted with the same flag, so equal
                    // indexes refer to the same group.
                    ContactGroupUtils.applySort(sortedGroups, SortPreferences.getSortMode(preferences) == 1)
                    ContactGroupUtils.applySort(groupsCopy, SortPreferences.getSortMode(preferences) == 1)
                    adapter.setSortByName(SortPreferences.getSortMode(preferences) == 1)
                    adapter.submitList(sortedGroups)
                }
                groupViewModel.load()

            }
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement MainActivityApi")
        }
    }

    /**
     * For example, adapter items [A checked, B unchecked] against snapshot [A checked, B checked]
     * differ at index 1, so this returns true. The loop runs over the adapter's size, so the
     * snapshot needs at least that many entries.
     */
    private fun hasGroupChanged(): Boolean {
        for (i in 0 until adapter.items.size) {
            if (adapter.items[i].isChecked != groupsCopy[i].isChecked || adapter.items[i].isHidden != groupsCopy[i].isHidden) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true for pro users. Otherwise it shows a cancelable dialog whose buy button starts
     * the "pro_version" purchase and returns false at once, so the caller does not wait for the
     * purchase and the user must repeat the action afterwards.
     */
    private fun ensureProAccess(): Boolean {
        val hasFreeAccess = !billingManager.hasProVersion()
        if (hasFreeAccess) {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setMessage(R.string.group_features_not_available)
            builder.setCancelable(true)
            builder.setPositiveButton(R.string.buy_pro_version) { _, _ ->
                billingManager.purchase(requireActivity(), "pro_version")
            }

            builder.create().show()
            return false
        }
        return true
    }

    companion object {
        /**
         * Builds the fragment with no arguments; all of its data comes from the view model and
         * preferences.
         */
        fun newInstance() = GroupFragment()
    }

}
