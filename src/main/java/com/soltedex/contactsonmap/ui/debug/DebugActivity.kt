/*
 * Debug screen that lists contacts loaded by DebugViewModel, records a marker event in Crashlytics
 * from the menu, and shares log files. onCreate registers an observer on contactsResult and then
 * calls loadContacts. Each emitted result rebuilds the list adapter from the contacts and the view
 * model's debugInfo. shareText gathers the error log and the two files from logFiles and hands
 * them to ShareHelper.
 */
package com.soltedex.contactsonmap.ui.debug

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.soltedex.contactsonmap.R
import databinding.ActivityDebugBinding
import debugtools.ContactsAdapter
import debugtools.DebugViewModel
import kotlin.LazyThreadSafetyMode
import logging.Logger
import model.ContactsResult
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getViewModel
import reporting.ReportSentEvent
import app.ShareHelper
import java.io.File
import java.io.IOException

internal class DebugActivity : AppCompatActivity() {

    // Both are resolved from the dependency container on first access
    private val crashlytics: FirebaseCrashlytics by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        get<FirebaseCrashlytics>()
    }
    /**
     * getViewModel ties the instance to this activity's ViewModelStore, so it survives
     * configuration changes; this delegate, unlike the crashlytics one, does no locking on first
     * access.
     */
    private val debugViewModel: DebugViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<DebugViewModel>()
    }
    private lateinit var binding: ActivityDebugBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDebugBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        setTitle("Debug")
        binding.recyclerView.layoutManager = LinearLayoutManager(this)

        // Bound to this activity's lifecycle, so results arrive only while it is started and the
        // observer is removed on destroy.
        debugViewModel.contactsResult.observe(this) {
            updateContactList(it)
        }

        debugViewModel.loadContacts()

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.debug, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_debug_send_report -> {
                Toast.makeText(this, "Report sent", Toast.LENGTH_SHORT).show()
                // The event is recorded as a non-fatal exception, which is what brings this report
                // into Crashlytics. The toast is shown before recording and does not wait for
                // upload.
                crashlytics.recordException(ReportSentEvent())
            }
        }

        // Every selection, including the report item, is still passed to the superclass.
        return super.onOptionsItemSelected(item)
    }

    @Throws(IOException::class)
    fun shareText(view: View) {
        val errorLog = debugViewModel.errorLogFile
        // logFiles yields two files, destructured into system events and logs; attachments are
        // sent in the order error log, system events, logs.
        val (sysEvents, logs) = debugViewModel.logFiles
        val attachments = listOf<File>(errorLog, sysEvents, logs)

        ShareHelper.shareFiles(this, "Debug", attachments)
    }

    private fun updateContactList(result: ContactsResult) {
        Logger.log("phonebook.contacts ${result.contacts}")
        // Each result replaces the adapter wholesale instead of updating the existing one.
        binding.recyclerView.adapter = ContactsAdapter(result.contacts, debugViewModel.debugInfo)
        binding.recyclerView.adapter?.notifyDataSetChanged()
    }

}
