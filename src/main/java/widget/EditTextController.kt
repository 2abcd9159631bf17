package widget

import android.view.KeyEvent
import android.view.View
import android.widget.EditText

/** Runs [onSearch] when the user submits the field (IME action or Enter) or empties it with [clearButton]. */
class EditTextController(private val editText: EditText, clearButton: View, onSearch: Runnable) {
    val query: String get() = editText.text.toString()

    init {
        editText.setOnEditorActionListener { _, _, event ->
            if (event?.action != KeyEvent.ACTION_UP) onSearch.run()
            false
        }
        clearButton.setOnClickListener {
            editText.text.clear()
            onSearch.run()
        }
    }
}
