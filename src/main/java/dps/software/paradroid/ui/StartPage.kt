/*
 * Runs the start screen, where the user types a PC password and picks a panel type from a spinner.
 * Picking a panel clears and refills the activity's navigation drawer menu, stores two panel-type
 * numbers in gg and navigates to that panel's home destination. After every selection, the
 * password field is copied into gg. Tapping the label shows a fixed list of setup steps, and
 * tearing down the view sets gg.tcpIsBusy to false.
 */
package dps.software.paradroid.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.navigation.NavigationView
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg

class StartPage : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val root: View = inflater.inflate(R.layout.all_start_page, container, false)
        // The cast throws ClassCastException unless MainActivity hosts this fragment; the listener
        // uses xMa to find nav_view.
        val xMa = activity as MainActivity
        // Puts the cursor after the fourth character, so the layout's password text must be at
        // least four characters long or setSelection throws.
        root.findViewById<EditText>(R.id.start_page_PC_pass).setSelection(4)
        // Selects the help entry without animation, before the listener is attached in the next
        // statement.
        root.findViewById<Spinner>(R.id.connect_spinner).setSelection(0,false);
        root.findViewById<Spinner>(R.id.connect_spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                // Looked up once, at the first selection (during inflation it is not there yet). The activity must contain
                // nav_view, because a null result fails the non-null type.
                val navView: NavigationView by lazy { xMa.findViewById(R.id.nav_view) }
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val navController = findNavController()
                    // Positions 1 to 6 follow one pattern: clear the drawer menu first, because
                    // inflateMenu adds items to what is already there, then set both numbers and
                    // navigate. For example, position 3 loads menu_left_ne96, stores 61 and 3 and
                    // goes to nav_ne96_home.
                    when (position) {
                        1 -> {
                            navView.menu.clear()
                            gg.intPanelType = 1 //SP, panel type Global (must be got from panel)
                            gg.espPanelType = 1 //SP, panel type esp-code
                            navView.inflateMenu(R.menu.menu_left_sp)
                             navController.navigate(R.id.nav_sp_home)
                        }

                        // Uses the same menu and destination as position 1; only the numbers
                        // differ (17 and 2 instead of 1 and 1).
                        2 -> {
                            navView.menu.clear()
                            navView.inflateMenu(R.menu.menu_left_sp)
                            gg.intPanelType = 17 //MG5050 panel type Global (must be got from panel)
                            gg.espPanelType = 2 //MG5050 panel type esp-code
                            navController.navigate(R.id.nav_sp_home)
                        }
                        3 -> {
                            navView.menu.clear()
                            navView.inflateMenu(R.menu.menu_left_ne96)
                            gg.intPanelType = 61
                            gg.espPanelType = 3 //ne96
                            navController.navigate(R.id.nav_ne96_home)
                        }

                        // Positions 4 and 5 both store espPanelType 5 and use the evo menu; only
                        // intPanelType (60 or 62) tells them apart.
                        4 -> {
                            navView.menu.clear()
                            navView.inflateMenu(R.menu.menu_left_evo)
                            gg.intPanelType = 60
                            gg.espPanelType = 5
                            navController.navigate(R.id.nav_evo_home)
                        }

                        5 -> {
                            navView.menu.clear()
                            navView.inflateMenu(R.menu.menu_left_evo)
                            gg.intPanelType = 62
                            gg.espPanelType = 5
                            navController.navigate(R.id.nav_evo_home)
                        }
                        6 -> {
                            navView.menu.clear()
                            navView.inflateMenu(R.menu.menu_left_evo)
                            gg.intPanelType = 63 //evoHA
                            gg.espPanelType = 6
                            navController.navigate(R.id.nav_evo_home)
                        }
                        // Resets only intPanelType; espPanelType, the drawer menu and the current
                        // destination keep what an earlier choice set.
                        0 -> {
                            gg.intPanelType = 0
                            root.findViewById<TextView>(R.id.start_page_lable).text = getString(R.string.start_page_help)
                        }
                        else -> {
                            root.findViewById<TextView>(R.id.start_page_lable).text = "Not Implemented Yet"
                        }
                    }
                    // Runs after every branch, including 0 and the fallback, and needs the
                    // fragment's view to exist, or the !! throws.
                    val strPCpass: String = this@StartPage.view!!.findViewById<EditText>(R.id.start_page_PC_pass).text.toString()
                    gg.pcPassString = strPCpass
                    // Only a four-character entry updates pcPass0 and pcPass1, taken from the
                    // first two entries of gg.byteArrayFromHexString's result. For any other
                    // length, pcPassString changes but both keep their old values. The help text's
                    // example 'AAAA' takes this branch.
                    if (strPCpass.length == 4) {
                        val codesAra = gg.byteArrayFromHexString(strPCpass)
                        gg.pcPass0 = codesAra[0]
                        gg.pcPass1 = codesAra[1]


                    }
                }
            }
        // Each tap turns the label black and overwrites whatever text a spinner selection put
        // there.
        root.findViewById<TextView>(R.id.start_page_lable)
            .setOnClickListener {
                root.findViewById<TextView>(R.id.start_page_lable)
                    .setTextColor(Color.BLACK)
                root.findViewById<TextView>(R.id.start_page_lable)
                    .setText("1. Turn On WiFi.\n2. Connect to \"paradroid\" or \"InstallerTools\" network.\n3. Use password 87654321.\n4. \"Yes\" to connect without Internet.\n3. If On, turn Off Mobile Data (GSM, LTE).\n4. If PC Panel Password not Default (0000), change it in row below.\nNote. it is HEX entry: '0' is empty value. It is equal to 'SLEEP' when you use keypad.\nAs instance, if on keypad PCpass was setted like 00000, here it should be 'AAAA'\n5. Select Panel Type.")
            }
        return root
    }

    /**
     * Runs whenever this view is torn down, including when a panel choice navigates away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        gg.tcpIsBusy = false
    }

}
