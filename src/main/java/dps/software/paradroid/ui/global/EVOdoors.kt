package dps.software.paradroid.ui.global

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EVOdoors : Fragment() {
    val TAG = "my"

    /**
     * The three ranges are back to back: 13244 + 128 = 13372 for options, and 13372 + 32 = 13404
     * for labels.
     */
    val startAddrSerial:Int = 13244   //2 blocks of 64 bytes
    val startAddrOptions:Int = 13372  //1 block of 32 bytes
    val startAddrASCII:Int = 13404  //8 blocks of 64 bytes

    var serialsAra=ByteArray(0)
    var optionsAra=ByteArray(0)
    var asciiAra=ByteArray(0)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.evo_doors, container, false)


        if (gg.panelOnline) {
            val xMa = getActivity() as MainActivity
            // The keep loop stays paused through all reads and row building and is restarted at the
            // end of the coroutine, which ends with the view.
            xMa.stopKeepPanelLoop()

            val layoutParamsDoor = TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT //This will define table width
            )

            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {

                //read the serials
                serialsAra = tcp.sendAndGetEVO(addr2Bytes = startAddrSerial, dataOrBackLena = ubyteArrayOf(64.toUByte()))
                // Two 64-byte blocks give 128 bytes, 4 per door for 32 doors.
                serialsAra += tcp.sendAndGetEVO(addr2Bytes = startAddrSerial+64, dataOrBackLena = ubyteArrayOf(64.toUByte()))

                //read to see door or not
                optionsAra = tcp.sendAndGetEVO(addr2Bytes = startAddrOptions, dataOrBackLena = ubyteArrayOf(32.toUByte()))

                asciiAra = byteArrayOf()
                //read the ascii labels
                for (cnt in 0..7) {
                    // Eight 64-byte blocks give 512 bytes, 16 per door.
                    asciiAra += tcp.sendAndGetEVO(addr2Bytes = startAddrASCII + (cnt * 64), dataOrBackLena = ubyteArrayOf(64.toUByte()))
                }

                for(cnt in 0..31){ //serial 4 bytes, label 16 bytes per door
                    // Door cnt=31 uses serial bytes 124..127.
                    val from=cnt*4  //fromIndex
                    val to=from+3  //toIndex
                    var nr=String.format("%02d", cnt+1)

                    val dynamicInflatedView = inflater.inflate(R.layout.blank_door_add_row, container, false)
                    val doorRow = dynamicInflatedView.findViewById<TableLayout>(R.id.new_door_layout)
                    doorRow.findViewById<TextView>(R.id.new_door_nr).text = nr
                    doorRow.findViewById<TextView>(R.id.new_door_serial).text = gg.stringFromHexArray(serialsAra.sliceArray(from..to))
                    // Read as unsigned so option bytes of 0x80 and above still mark the door.
                    if(optionsAra[cnt].toUByte().toUInt()>0u) doorRow.findViewById<TextView>(R.id.new_door_serial).setBackgroundResource(R.drawable.type3_area12_default) //mark doors with options set
                    // cnt=1 takes label bytes 16..31.
                    doorRow.findViewById<TextView>(R.id.new_door_label).text=String(asciiAra.sliceArray(0+(cnt*16)..15+(cnt*16)), Charsets.US_ASCII)
                    // Index cnt+1 needs one child already in the table, which stays first.
                    root.findViewById<TableLayout>(R.id.old_door_layout).addView(doorRow, cnt+1, layoutParamsDoor)
                }
            } finally { xMa.startKeepPanelLoop() } }
        } else Toast.makeText(getActivity(), "Panel Offline", Toast.LENGTH_LONG).show()

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        gg.tcpIsBusy = false //reset the IP busy var
    }
}
