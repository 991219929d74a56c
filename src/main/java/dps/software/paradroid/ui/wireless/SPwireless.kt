/*
 * Shows and edits the serial numbers of 32 wireless zones held by a panel reached through tcp.
 * When the view is created and the panel is online, it pauses the keep-panel loop, reads 64 serial
 * bytes and four zone-nature blocks into two buffers, and paints a table of zone cells from them.
 * Tapping a zone cell first stores the six-digit field into the slots of the zone shown so far,
 * then moves wzoneIndex and shows the new zone. Save stores the field the same way and writes both
 * 32-byte serial halves back, again with the loop paused.
 */
package dps.software.paradroid.ui.wireless

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.iterator
import androidx.fragment.app.Fragment

import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SPwireless : Fragment() {

    val TAG = "my"
    /**
     * Zone shown in the edit field, 0 to 31. saveData writes into this zone, so it may change only
     * after saveData has run.
     */
    var wzoneIndex = 0
    /**
     * Start of the first 32-byte serial block. The second block lies at addrfirst + 32, and save
     * writes to the same two addresses.
     */
    var addrfirst = 0x0ca8
    /**
     * Zone i keeps its low serial byte at 2*i and its high byte at 2*i+1, 64 bytes, all zero
     * until loaded; both buffers keep their full size, also offline and while loading.
     */
    var serialsBuffer64 = ByteArray(64)
    /**
     * One flag per zone in table-cell order. A zero flag makes coloring clear that cell's
     * background.
     */
    var zoneEnableBuffer = ByteArray(32)


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sp_wireless, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Used to pause and restart the keep-panel loop around every panel exchange below.
        val xMa = activity as MainActivity

//__________ buffer receiving data ______________________________________________________________

        if (gg.panelOnline) viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main){ try {
            // This coroutine runs in the view's lifecycle scope, so it is cancelled with the view.
            // The finally block restarts the loop on normal end, on an exception and on
            // cancellation.
            xMa.stopKeepPanelLoop()
// serialnumbers
            tcp.sendAndGetSP(addrfirst).copyInto(serialsBuffer64)
            // The second half lands at offset 32, so zone index 16 reads buffer bytes 32 and 33,
            // which are bytes 0 and 1 of this block.
            tcp.sendAndGetSP(addrfirst + 32).copyInto(serialsBuffer64, 32)
// nature of the zone A
            var enableBuffer = byteArrayOf()
            // Each of the four nature blocks gives every third byte from index 0 to 21, eight
            // flags per block. Blocks A to D in this order fill flags 0 to 31, so zone index 8
            // takes byte 0 of the 0x748 block.
            var tempAra = tcp.sendAndGetSP(0x730)
            for (i in 0..21 step 3)
                enableBuffer += tempAra[i]
// nature of the zone B
            tempAra = tcp.sendAndGetSP(0x748)
            for (i in 0..21 step 3)
                enableBuffer += tempAra[i]
// nature of the zone C
            tempAra = tcp.sendAndGetSP(0x760)
            for (i in 0..21 step 3)
                enableBuffer += tempAra[i]
// nature of the zone D
            tempAra = tcp.sendAndGetSP(0x778)
            for (i in 0..21 step 3)
                enableBuffer += tempAra[i]
            // The field is replaced only after all four reads are done, so a failed read leaves
            // the earlier flags in place.
            zoneEnableBuffer = enableBuffer
//
            showData(requireView().findViewById(R.id.wzone_1))
            coloring()
            // showData just enabled Save. Turning it off here keeps it disabled after loading
            // until a zone cell is tapped.
            requireView().findViewById<Button>(R.id.bt_sp_save_wzones).isEnabled = false
//
            requireView().findViewById<EditText>(R.id.sp_wirel_serial)
                .setSelection(requireView().findViewById<EditText>(R.id.sp_wirel_serial).text.length)
        } finally { xMa.startKeepPanelLoop() } }
        else Toast.makeText(activity, "Panel Offline", Toast.LENGTH_LONG).show()


//_______buttons_ 1 - 16___________________________________________________________________________

        requireView().findViewById<TextView>(R.id.wzone_1).setOnClickListener {
            // saveData must run before wzoneIndex changes, because it stores the field into the
            // zone being left. Each of the 32 handlers follows this order, and its index is the
            // cell number minus one.
            saveData()
            wzoneIndex = 0
            showData(requireView().findViewById(R.id.wzone_1))
        }
        requireView().findViewById<TextView>(R.id.wzone_2).setOnClickListener{
            saveData()
            wzoneIndex = 1
            showData(requireView().findViewById(R.id.wzone_2))
        }
        requireView().findViewById<TextView>(R.id.wzone_3).setOnClickListener{
            saveData()
            wzoneIndex = 2
            showData(requireView().findViewById(R.id.wzone_3))
        }
        requireView().findViewById<TextView>(R.id.wzone_4).setOnClickListener{
            saveData()
            wzoneIndex = 3
            showData(requireView().findViewById(R.id.wzone_4))
        }
        requireView().findViewById<TextView>(R.id.wzone_5).setOnClickListener{
            saveData()
            wzoneIndex = 4
            showData(requireView().findViewById(R.id.wzone_5))
        }
        requireView().findViewById<TextView>(R.id.wzone_6).setOnClickListener{
            saveData()
            wzoneIndex = 5
            showData(requireView().findViewById(R.id.wzone_6))
        }
        requireView().findViewById<TextView>(R.id.wzone_7).setOnClickListener{
            saveData()
            wzoneIndex = 6
            showData(requireView().findViewById(R.id.wzone_7))
        }
        requireView().findViewById<TextView>(R.id.wzone_8).setOnClickListener{
            saveData()
            wzoneIndex = 7
            showData(requireView().findViewById(R.id.wzone_8))
        }
        requireView().findViewById<TextView>(R.id.wzone_9).setOnClickListener{
            saveData()
            wzoneIndex = 8
            showData(requireView().findViewById(R.id.wzone_9))
        }
        requireView().findViewById<TextView>(R.id.wzone_10).setOnClickListener{
            saveData()
            wzoneIndex = 9
            showData(requireView().findViewById(R.id.wzone_10))
        }
        requireView().findViewById<TextView>(R.id.wzone_11).setOnClickListener{
            saveData()
            wzoneIndex = 10
            showData(requireView().findViewById(R.id.wzone_11))
        }
        requireView().findViewById<TextView>(R.id.wzone_12).setOnClickListener{
            saveData()
            wzoneIndex = 11
            showData(requireView().findViewById(R.id.wzone_12))
        }
        requireView().findViewById<TextView>(R.id.wzone_13).setOnClickListener{
            saveData()
            wzoneIndex = 12
            showData(requireView().findViewById(R.id.wzone_13))
        }
        requireView().findViewById<TextView>(R.id.wzone_14).setOnClickListener{
            saveData()
            wzoneIndex = 13
            showData(requireView().findViewById(R.id.wzone_14))
        }
        requireView().findViewById<TextView>(R.id.wzone_15).setOnClickListener{
            saveData()
            wzoneIndex = 14
            showData(requireView().findViewById(R.id.wzone_15))
        }
        requireView().findViewById<TextView>(R.id.wzone_16).setOnClickListener{
            saveData()
            wzoneIndex = 15
            showData(requireView().findViewById(R.id.wzone_16))
        }

//_______buttons_ 17 - 32___________________________________________________________

        requireView().findViewById<TextView>(R.id.wzone_17).setOnClickListener {
            // Same pattern for cells 17 to 32, which use the second serial block (buffer bytes 32
            // to 63).
            saveData()
            wzoneIndex = 16
            showData(requireView().findViewById(R.id.wzone_17))
        }
        requireView().findViewById<TextView>(R.id.wzone_18).setOnClickListener{
            saveData()
            wzoneIndex = 17
            showData(requireView().findViewById(R.id.wzone_18))
        }
        requireView().findViewById<TextView>(R.id.wzone_19).setOnClickListener{
            saveData()
            wzoneIndex = 18
            showData(requireView().findViewById(R.id.wzone_19))
        }
        requireView().findViewById<TextView>(R.id.wzone_20).setOnClickListener{
            saveData()
            wzoneIndex = 19
            showData(requireView().findViewById(R.id.wzone_20))
        }
        requireView().findViewById<TextView>(R.id.wzone_21).setOnClickListener{
            saveData()
            wzoneIndex = 20
            showData(requireView().findViewById(R.id.wzone_21))
        }
        requireView().findViewById<TextView>(R.id.wzone_22).setOnClickListener{
            saveData()
            wzoneIndex = 21
            showData(requireView().findViewById(R.id.wzone_22))
        }
        requireView().findViewById<TextView>(R.id.wzone_23).setOnClickListener{
            saveData()
            wzoneIndex = 22
            showData(requireView().findViewById(R.id.wzone_23))
        }
        requireView().findViewById<TextView>(R.id.wzone_24).setOnClickListener{
            saveData()
            wzoneIndex = 23
            showData(requireView().findViewById(R.id.wzone_24))
        }
        requireView().findViewById<TextView>(R.id.wzone_25).setOnClickListener{
            saveData()
            wzoneIndex = 24
            showData(requireView().findViewById(R.id.wzone_25))
        }
        requireView().findViewById<TextView>(R.id.wzone_26).setOnClickListener{
            saveData()
            wzoneIndex = 25
            showData(requireView().findViewById(R.id.wzone_26))
        }
        requireView().findViewById<TextView>(R.id.wzone_27).setOnClickListener{
            saveData()
            wzoneIndex = 26
            showData(requireView().findViewById(R.id.wzone_27))
        }
        requireView().findViewById<TextView>(R.id.wzone_28).setOnClickListener{
            saveData()
            wzoneIndex = 27
            showData(requireView().findViewById(R.id.wzone_28))
        }
        requireView().findViewById<TextView>(R.id.wzone_29).setOnClickListener{
            saveData()
            wzoneIndex = 28
            showData(requireView().findViewById(R.id.wzone_29))
        }
        requireView().findViewById<TextView>(R.id.wzone_30).setOnClickListener{
            saveData()
            wzoneIndex = 29
            showData(requireView().findViewById(R.id.wzone_30))
        }
        requireView().findViewById<TextView>(R.id.wzone_31).setOnClickListener{
            saveData()
            wzoneIndex = 30
            showData(requireView().findViewById(R.id.wzone_31))
        }
        requireView().findViewById<TextView>(R.id.wzone_32).setOnClickListener{
            saveData()
            wzoneIndex = 31
            showData(requireView().findViewById(R.id.wzone_32))
        }

//_______SAVE ______________________________________________________________________________

        requireView().findViewById<Button>(R.id.bt_sp_save_wzones).setOnClickListener {
            // Commits the current zone's field into the buffer first, so an edit is saved even
            // without tapping another zone.
            saveData()
            // GlobalScope is not tied to the view, so these writes carry on after the fragment's
            // view is gone.
            if (gg.panelOnline) GlobalScope.launch(Dispatchers.Main) {
                xMa.stopKeepPanelLoop()
                // Each half goes back to the address it was read from: zones 0 to 15 to addrfirst,
                // zones 16 to 31 to addrfirst + 32.
                tcp.sendAndGetSP(addrfirst, 96, serialsBuffer64.sliceArray(0..31))
                tcp.sendAndGetSP(addrfirst + 32, 96, serialsBuffer64.sliceArray(32..63))
                xMa.startKeepPanelLoop()
            }
            else Toast.makeText(activity, "Panel Offline", Toast.LENGTH_LONG).show()
        }
    } // on view created___________________________________________________________________



//_____ methods ________________________________________________________________________________


    fun showData(wzone: TextView) {
        // Showing any zone enables Save. Only the load path disables it again.
        requireView().findViewById<Button>(R.id.bt_sp_save_wzones).isEnabled = true
        requireView().findViewById<TextView>(R.id.sp_wser_nr).text = "${wzoneIndex+1}"
        // Shows the high byte, then the low byte, each as three decimal digits. Low 42 and high 1
        // give "001042", which insert2ByteDataFrom6CharsString splits back into the same two
        // bytes.
        requireView().findViewById<EditText>(R.id.sp_wirel_serial).setText(String.format("%03d%03d", serialsBuffer64[wzoneIndex * 2 + 1].toInt() and 0xff, serialsBuffer64[wzoneIndex * 2].toInt() and 0xff))
        // Puts the cursor at the end of the new text.
        requireView().findViewById<EditText>(R.id.sp_wirel_serial).setSelection(requireView().findViewById<EditText>(R.id.sp_wirel_serial).text.length)
        // coloring repaints every cell, so the selection ring has to be set after it.
        coloring()
        wzone.setBackgroundResource(R.drawable.empty_blue_circle)
    }

// not defined wzones = white

    fun coloring() {
// Counts cells across all rows. Cell k uses flag k and serial bytes 2k and 2k+1, so the fifth cell
// reads flag 4 and bytes 8 and 9.
var allraysindex = 0
val myTableLayout = requireView().findViewById<TableLayout>(R.id.papa_table_layout)

for (i in myTableLayout) {
// Children of the table that are not TableRows are skipped and do not advance the counter.
if (i is TableRow) for (rr in i) {
// Resource 0 removes the background and leaves the cell blank.
if(zoneEnableBuffer[allraysindex] == 0.toByte()) rr.setBackgroundResource(0) // 0
else {
// Enabled zones start from the default drawable, which the serial check below may replace.
rr.setBackgroundResource(R.drawable.type1_area1_default)

        // The type3 drawable replaces the default when the zone's two serial bytes are not both
        // zero.
        if ((serialsBuffer64[allraysindex*2].toInt() or serialsBuffer64[allraysindex*2+1].toInt()) != 0) rr.setBackgroundResource(R.drawable.type3_area12_default)// here set type

    }

    // Advances for every cell, enabled or not, so cells stay in line with zone order.
    allraysindex ++
    } // for sub
} // for
} // end colorings



    /**
     * Parses a six-digit field into (first three digits, last three digits), each as one byte from
     * 0 to 255. "001042" gives (1, 42).
     */
    fun insert2ByteDataFrom6CharsString(strga: String): Pair<Byte, Byte> {
        var bb: Byte = 0
        var aa: Byte = 0

        try {
        // Any other length shows a toast and returns (0, 0).
        if (strga.length == 6) {
        // toUByte throws on a value above 255 or on non-digits, and the catch shows a toast. The
        // last three digits are parsed first, so a bad first group still returns them with 0 for
        // the first group: "300042" gives (0, 42).
        bb = strga.substring(3, 6).toUByte().toByte()
        aa = strga.substring(0, 3).toUByte().toByte()
        } else Toast.makeText(activity, "Wrong data length", Toast.LENGTH_LONG).show()
        }
        catch (e: Exception) { Toast.makeText(activity, "Wrong data format", Toast.LENGTH_LONG).show() }

        // The first element is the high byte and the second is the low byte, matching the digit
        // order showData writes.
        return Pair(aa, bb)
        }


    /** write screen data into display array aray  */
    fun saveData() {
        // bb receives the first three digits (high byte) and zz the last three (low byte). A
        // rejected entry writes 0 to both bytes of the zone, or 0 only to the high byte when just
        // the first group is bad.
        val (bb, zz) = insert2ByteDataFrom6CharsString(requireView().findViewById<EditText>(R.id.sp_wirel_serial).text.toString())
        // Mirrors the layout showData reads, so showing a zone again gives back the digits just
        // entered.
        serialsBuffer64[wzoneIndex * 2] = zz
        serialsBuffer64[wzoneIndex * 2 + 1] = bb
        } // end saveData


    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every view teardown, also when the load above was cancelled with the view.
        gg.tcpIsBusy = false
    } // on destroy

} // class end
