/*
 * A debug screen for driving the panel link by hand. Three buttons pass a panel type of 1, 2 or 3
 * to port2026; the last two of them then show tcp's connection flag in textTCP. Three more buttons
 * each build a 37-byte frame and hand it to tcp.initPanels. Each appends the reply as hex to
 * resultWindow and puts the reply's byte count in textTCP. A last button empties resultWindow. All
 * view access happens inside click handlers set up in onViewCreated.
 */
package dps.software.paradroid.ui.tool

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.port2026
import dps.software.paradroid.tcp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Debuger : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.all_debuger, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        var activity = (activity as MainActivity)
        (view.findViewById<Button>(R.id.set19200)).setOnClickListener {
            // The coroutine runs on the main dispatcher, so the view updates inside these blocks
            // happen on the UI thread; those that update the view end with it.
            GlobalScope.launch(Dispatchers.Main) {
                port2026.setPort2026panelType(1)
            }
        }
        (view.findViewById<Button>(R.id.set38400)).setOnClickListener {
            // This scope is tied to the view's lifecycle, so the job is cancelled when the view is
            // destroyed. textTCP then shows "true" or "false" from the connection flag.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                port2026.setPort2026panelType(2)
                (requireView().findViewById<TextView>(R.id.textTCP)).text =
                    tcp.flagSocketIsConnected.toString()
            }
        }
        (view.findViewById<Button>(R.id.set57600)).setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                port2026.setPort2026panelType(3)
                (requireView().findViewById<TextView>(R.id.textTCP)).text =
                    tcp.flagSocketIsConnected.toString()
            }
        }

        (view.findViewById<Button>(R.id.sendFF)).setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
               // Every one of the 37 bytes becomes 0xFF: "FF".toInt(16) is 255, and toByte() wraps
               // it to -1.
               var tempBArray = ByteArray(37)
                for (i in 0..36){
                    tempBArray[i] =  "FF".toInt(16).toByte()
                }
                // The reply is shown twice: as hex text appended with a newline, so earlier
                // replies stay on screen, and as its length in textTCP.
                val getAra = tcp.initPanels(tempBArray)
                (requireView().findViewById<TextView>(R.id.resultWindow)).append(gg.stringFromHexArray(getAra) + "\n")
                (requireView().findViewById<TextView>(R.id.textTCP)).text =
                    getAra.size.toString()
            }
        }

        (view.findViewById<Button>(R.id.send72)).setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                var tempBArray = ByteArray(37)
                // Only byte 0 is set, to 0x72 (114); ByteArray starts zero-filled, so bytes 1 to
                // 36 stay 0.
                tempBArray[0] = "72".toInt(16).toByte()
                val getAra = tcp.initPanels(tempBArray)
                (requireView().findViewById<TextView>(R.id.resultWindow)).append(gg.stringFromHexArray(getAra) + "\n")
                (requireView().findViewById<TextView>(R.id.textTCP)).text =
                    getAra.size.toString()
            }
        }

        (view.findViewById<Button>(R.id.send5F20)).setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                var tempBArray = ByteArray(37)
                // Bytes 0 and 1 become 0x5F (95) and 0x20 (32); the other 35 stay 0.
                tempBArray[0] = "5F".toInt(16).toByte()
                tempBArray[1] = "20".toInt(16).toByte()
                val getAra = tcp.initPanels(tempBArray)
                (requireView().findViewById<TextView>(R.id.resultWindow)).append(gg.stringFromHexArray(getAra) + "\n")
                (requireView().findViewById<TextView>(R.id.textTCP)).text =
                    getAra.size.toString()
            }
        }

        (view.findViewById<Button>(R.id.clearText)).setOnClickListener {
            (requireView().findViewById<TextView>(R.id.resultWindow)).text = ""
        }
    }


}
