/*
 * Shows the about screen: tints the status bar with the dark primary color and places
 * AboutFragment into the window's root content view, replacing whatever fragment is there on every
 * create.
 */
package com.soltedex.contactsonmap.ui.about

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.soltedex.contactsonmap.R
import aboutpage.AboutFragment

internal class AboutActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this flag the statusBarColor assignment on the next line has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        setTitle(R.string.about)

        supportFragmentManager
            .beginTransaction()
            .replace(
                android.R.id.content,
                AboutFragment()
            )
            .commit()
    }

}
