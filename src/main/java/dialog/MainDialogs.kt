/*
 * Builds the main screen's alert dialogs. Most pass fixed title and message resources to
 * MessageDialogFragment, whose build step adds the message and an OK button; subclasses either
 * extend that step or replace it to show items. Two inject dependencies: the survey logs to
 * analytics, and the unlocalized list reads the shared phonebook LiveData.
 */
package dialog

import analytics.AnalyticsEvent
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData
import app.OnMapContactListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.soltedex.contactsonmap.R
import model.Contact
import org.koin.android.ext.android.inject
import phonebook.Phonebook

/** The main screen's dialogs: a title, and a message with OK unless [build] is overridden. */
open class MessageDialogFragment(private val title: Int, private val message: Int) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        build(AlertDialog.Builder(requireContext()).setTitle(title)).create()

    open fun build(builder: AlertDialog.Builder): AlertDialog.Builder =
        builder.setMessage(message).setPositiveButton(android.R.string.ok, null)
}

/**
 * Like each subclass here, it has a no-argument constructor that fixes both resource ids, so the
 * default fragment factory can recreate it.
 */
class NoContactFoundDialogFragment :
    MessageDialogFragment(R.string.no_contact_found, R.string.no_contact_found_message) {
    companion object { fun newInstance() = NoContactFoundDialogFragment() }
}

class NoGpsCoordinateFoundDialogFragment :
    MessageDialogFragment(R.string.no_gps_coordinate_found, R.string.no_gps_coordinate_found_message) {
    companion object { fun newInstance() = NoGpsCoordinateFoundDialogFragment() }
}

class RunningOutOfMemoryDialogFragment : MessageDialogFragment(R.string.out_of_memory, R.string.out_of_memory_message) {
    companion object { fun newInstance() = RunningOutOfMemoryDialogFragment() }
}

class LikeTheAppDialogFragment : MessageDialogFragment(R.string.like_the_app, R.string.like_the_app_message) {
    /**
     * The super call adds the message and OK, and Yes then replaces OK as the positive button; Not
     * really only dismisses.
     */
    override fun build(builder: AlertDialog.Builder): AlertDialog.Builder = super.build(builder)
        .setPositiveButton(R.string.yes) { _, _ -> (activity as OnMapContactListener).onShowDonationDialog() }
        .setNegativeButton(R.string.not_really, null)

    companion object { fun newInstance() = LikeTheAppDialogFragment() }
}

/** Asks one question; the answer's index goes to analytics. */
class SurveyDialogFragment : MessageDialogFragment(R.string.survey_question, 0) {
    private val analytics: FirebaseAnalytics by inject()

    /**
     * Not calling super leaves out the message and OK. Each tap logs the answer's position as a
     * long, 0 for the first.
     */
    override fun build(builder: AlertDialog.Builder): AlertDialog.Builder =
        builder.setItems(R.array.survey_answers) { _, i ->
            analytics.logEvent(AnalyticsEvent.SURVEY.key) { param("answer", i.toLong()) }
        }

    companion object { fun newInstance() = SurveyDialogFragment() }
}

/** Lists the contacts of the published phonebook whose address could not be placed. */
class UnlocalizedAddressDialogFragment : MessageDialogFragment(R.string.unlocalized_address, 0) {
    private val phonebook: MutableLiveData<Phonebook> by inject()

    override fun build(builder: AlertDialog.Builder): AlertDialog.Builder {
        // With no published phonebook, the list is empty and the dialog shows only its title and
        // OK.
        val items = phonebook.value?.unlocalizedContacts.orEmpty()
            .map { "${it.name}\n${it.address}" }
            .toTypedArray()
        // The zero message id is never read, since this build does not call super.
        return builder
            .setPositiveButton(android.R.string.ok, null)
            .setItems(items, null)
    }

    companion object { fun newInstance() = UnlocalizedAddressDialogFragment() }
}

class ContactNoteDialogFragment : DialogFragment() {
    /**
     * Name and note come from the arguments, so they survive recreation; with no note, the dialog
     * shows only the title and OK.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(requireArguments().getString("name"))
        .setMessage(requireArguments().getString("note"))
        .setPositiveButton(android.R.string.ok, null)
        .create()

    companion object {
        fun newInstance(contact: Contact) =
            ContactNoteDialogFragment().apply { arguments = bundleOf("name" to contact.name, "note" to contact.note) }
    }
}
