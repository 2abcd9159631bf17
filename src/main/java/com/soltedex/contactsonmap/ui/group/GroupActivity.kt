/*
 * Hosts the group list screen: it sets up a white-on-primary toolbar with an up arrow and puts a
 * GroupFragment into the fragment container. Both back and up close the whole activity.
 */
package com.soltedex.contactsonmap.ui.group

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.soltedex.contactsonmap.R
import databinding.ActivityGroupBinding

class GroupActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGroupBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setItemColor(Color.WHITE)
        binding.toolbar.setBackgroundColor(
            ContextCompat.getColor(this, R.color.colorPrimary)
        )

        supportActionBar?.run {
            title = "   " + getString(R.string.groups)
            setDisplayHomeAsUpEnabled(true)
        }

        // The tag lookup finds a fragment the system restored after recreation, so a second
        // GroupFragment is not stacked on top of it.
        val groupFragment: GroupFragment? = supportFragmentManager
            .findFragmentByTag("TAG_GROUP_FRAGMENT") as GroupFragment?

        if (groupFragment == null) {
            val groupFragment = GroupFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, groupFragment, "TAG_GROUP_FRAGMENT")
                .addToBackStack("TAG_GROUP_FRAGMENT")
                .commit()
        }
    }

    /**
     * Calling finish skips the default back handling, which would first pop the transaction added
     * to the back stack and leave an empty container.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /**
         * Callers use this to open the group screen; it adds no extras.
         */
        fun createIntent(context: Context) = Intent(context, GroupActivity::class.java)
    }
}
