/*
 * Hosts ChooseColorFragment for one contact group under a toolbar with white items. createIntent
 * stores the group's id as an extra, and onCreate reads it back. The fragment is added only when
 * no fragment with the tag exists yet and the id is present, so a recreated activity keeps the
 * restored fragment. setContainerColor lets other code recolor the toolbar background. Back and Up
 * both finish the activity directly.
 */
package com.soltedex.contactsonmap.ui.color

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.soltedex.contactsonmap.R
import colorpicker.ChooseColorFragment
import databinding.ActivityChooseColorBinding
import model.ContactGroup

internal class ChooseColorActivity : AppCompatActivity() {
    private lateinit var binding: ActivityChooseColorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChooseColorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        binding.toolbar.setItemColor(Color.WHITE)
        binding.toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))

        supportActionBar?.let {
            it.title = getString(R.string.choose_a_color)
            it.setDisplayHomeAsUpEnabled(true)
        }

        // -1 stands for a missing extra; in that case no fragment is added and the container stays
        // empty.
        val groupId = intent.getIntExtra(EXTRA_GROUP_ID, -1)

        // A non-null result means the fragment manager restored the fragment after recreation, so
        // adding another would stack a duplicate.
        val oldFragment = supportFragmentManager.findFragmentByTag(TAG_CHOOSE_COLOR_FRAGMENT) as ChooseColorFragment?
        if (oldFragment == null && groupId != -1) {
            val fragment = ChooseColorFragment.newInstance(groupId)

            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment, TAG_CHOOSE_COLOR_FRAGMENT)
                .addToBackStack(TAG_CHOOSE_COLOR_FRAGMENT)
                .commit()
        }
    }

    /**
     * Finishing directly skips popping the fragment's back-stack entry, which would otherwise
     * leave an empty container on screen first.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Changes only the background; icon and text tint stay white as set in onCreate.
     */
    fun setContainerColor(color: Int) {
        binding.toolbar.setBackgroundColor(color)
    }

    companion object {
        private const val EXTRA_GROUP_ID = "EXTRA_GROUP_ID"
        private const val TAG_CHOOSE_COLOR_FRAGMENT = "TAG_CHOOSE_COLOR_FRAGMENT"

        fun createIntent(context: Context, group: ContactGroup): Intent {
            return Intent(context, ChooseColorActivity::class.java).apply {
                putExtra(EXTRA_GROUP_ID, group.id)
            }
        }
    }
}
