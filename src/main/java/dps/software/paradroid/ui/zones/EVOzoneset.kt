package dps.software.paradroid.ui.zones

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class EVOzoneset : Fragment() {
    var zoneOption = 0
    val TAG = "my"
    var startReadAddr  = 496
    var startASCII  = 1072

    fun getRightIndex():Int{
        var zindex = 0
        // A field that is empty or not a whole number counts as zone 0.
        val zoneNr = requireView().findViewById<EditText>(R.id.evo_zone_nr).text.toString().toIntOrNull() ?: 0
        zindex = zoneNr - 1
        //zones above 96 are stored in a second memory block
        if (zindex > 95){
            // Each block holds 96 zones, so zone 100 becomes index 3 in the second block. This
            // call also switches startReadAddr and startASCII, so it must run before either is
            // used.
            zindex -= 96
            startReadAddr  = 24759
            startASCII  = 25335
        }else{
            startReadAddr  = 496
            startASCII  = 1072
        }
        return zindex
    }

    fun showUserData(){
        if (gg.panelOnline) {
            val xMa = (activity as MainActivity)
            xMa.stopKeepPanelLoop()
            // The read ends with the view; the keep loop restarts after it either way.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {
                gg.tcpIsBusy = true
                xMa.ventilator.visibility = View.VISIBLE
                val rowIndex = getRightIndex()

                // Each zone record is two bytes, hence the index added twice: zone 5 reads from
                // 496 + 4 + 4 = 504.
                val zoneDataArray = tcp.sendAndGetEVO (addr2Bytes = startReadAddr + rowIndex + rowIndex, dataOrBackLena = ubyteArrayOf(2u))
                //set type of zone
                val zoneDefinition = (zoneDataArray[0].toUByte().toInt() and 0xFF and 0xf0) shr 4
                requireView().findViewById<Spinner>(R.id.zone_type_spiner).setSelection(zoneDefinition, true)
                //set partition no
                val partitionAssignment =  (zoneDataArray[0].toUByte().toInt() and 0xFF) and 0x0f
                // Partitions are stored 1-based but spinner positions start at 0, so partition 3
                // selects position 2.
                requireView().findViewById<Spinner>(R.id.partition_spiner).setSelection(partitionAssignment-1, true)
                //set zone options
                zoneOption = zoneDataArray[1].toUByte().toInt() and 0xFF
                gg.coloringOptions(zoneOption, requireView().findViewById<LinearLayout>(R.id.evo_option_layout_zones))

                /////////////////////////////// get zone label ////////////////////////////
                val zoneLabelAra = tcp.sendAndGetEVO(addr2Bytes = startASCII + rowIndex * 16, dataOrBackLena = ubyteArrayOf(16u))
                requireView().findViewById<EditText>(R.id.evo_zone_label).setText(String(zoneLabelAra, Charsets.US_ASCII))

            } finally { xMa.startKeepPanelLoop() } }
        }else{
            Toast.makeText(requireActivity(), "Panel Offline", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.evo_zone_set, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        showUserData()

        //////////////////////////////////////// load data of the selected zone ///////////////////////
        requireView().findViewById<Button>(R.id.bt_select_zone).setOnClickListener {
            showUserData()
        }

        //////////////////////////////////////// on zone option button clicks coloring toggle ///////////////////////
        for (i in 1..8){
            val subChildes = requireView().findViewById<LinearLayout>(R.id.evo_option_layout_zones).getChildAt(i)
            subChildes.setOnClickListener {
                // Option children 1 to 8 map to bits 0 to 7; child 0 is not an option.
                val compa = 1 shl (i-1)
                // The bit is tested before the xor, so a set bit means it is being cleared.
                if ((zoneOption and compa) > 0){
                    subChildes.setBackgroundResource(R.color.my_white)
                } else{
                    subChildes.setBackgroundResource(R.drawable.textview_border)
                }
                zoneOption = zoneOption xor compa
            }
        }

        //////////////////////////////////////// zone name set buttton ///////////////////////
        requireView().findViewById<Button>(R.id.bt_evo_save_zones).setOnClickListener {
            val zoneNr = requireView().findViewById<EditText>(R.id.evo_zone_nr).text.toString().toIntOrNull() ?: 0
            // Two blocks of 96 give 192 zones at most; zone 0, or no number, saves nothing.
            if (zoneNr in 1..192){
                if (gg.panelOnline) {
                    val xMa = (activity as MainActivity)
                    xMa.stopKeepPanelLoop()
                    val rowIndex = getRightIndex()
                    // Inverse of the read packing: type 2 and partition position 2 give 2 * 16 + 3
                    // = 0x23.
                    val zoneData = (requireView().findViewById<Spinner>(R.id.zone_type_spiner).selectedItemPosition * 16) +
                    (requireView().findViewById<Spinner>(R.id.partition_spiner).selectedItemPosition + 1)
                    val sendAra = ubyteArrayOf(zoneData.toUByte(), zoneOption.toUByte())
                    // The label is taken now, as the view may be gone when the first write is done.
                    val label = requireView().findViewById<EditText>(R.id.evo_zone_label).text.toString()
                    GlobalScope.launch(Dispatchers.Main)
                    {
                       tcp.sendAndGetEVO(0x60, addr2Bytes = startReadAddr + rowIndex + rowIndex, dataOrBackLena = sendAra)

                       val emptyName = ubyteArrayOf(0x20u, 0x20u, 0x20u, 0x20u, 0x20u, 0x20u, 0x20u, 0x20u,
                                                        0x20u, 0x20u, 0x20u, 0x20u, 0x20u, 0x20u, 0x20u, 0x20u )
                        // Pads the label with spaces to 16 bytes; of a label whose UTF-8 form is
                        // longer than 16 bytes, the first 16 are written.
                        val sendAra2 = label.toByteArray(Charsets.UTF_8).take(16).toByteArray().toUByteArray().copyInto(emptyName)
                        tcp.sendAndGetEVO(0x60, addr2Bytes = startASCII + rowIndex * 16, dataOrBackLena = sendAra2)

                        xMa.startKeepPanelLoop()
                    }
                }else{
                    Toast.makeText(requireActivity(), "Panel Offline", Toast.LENGTH_LONG).show()
                }
            }
        }//button click
    }//onViewCreated

}
