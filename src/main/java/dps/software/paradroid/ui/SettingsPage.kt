/*
 * Shows gg.remoteHost in the host field when the view is built, and stores the edited text back
 * only when the save button is pressed, so leaving the page without saving keeps the old value.
 */
package dps.software.paradroid.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import dps.software.paradroid.R
import dps.software.paradroid.gg

// The module's address, which Port2026 and HandleTCP read again on every connect.
class SettingsPage : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root: View = inflater.inflate(R.layout.all_settings, container, false)
        root.findViewById<EditText>(R.id.settings_host).setText(gg.remoteHost)
        root.findViewById<Button>(R.id.settings_save).setOnClickListener {
            // The field is looked up again inside the listener, and trim() removes leading and
            // trailing whitespace before the value is stored.
            gg.remoteHost = root.findViewById<EditText>(R.id.settings_host).text.toString().trim()
        }
        return root
    }
}
