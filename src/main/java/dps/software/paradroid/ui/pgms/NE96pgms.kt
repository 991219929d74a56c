/*
 * Reads the programming of three PGM outputs from the panel in one row request and shows it in the
 * ne96_pgms layout. When the view is created and the panel is online, a coroutine tied to the
 * view's lifecycle fetches the row. It splits the row into three ten-byte blocks, one per PGM:
 * four bytes for the activation event, four for the deactivation event, one timer byte and one
 * options byte. EVOEventsArray turns the event bytes into text, while timer and option bytes are
 * shown directly. MainActivity's keep-panel loop is stopped before the read and restarted after
 * it.
 */
package dps.software.paradroid.ui.pgms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp
import dps.software.paradroid.ui.EVOEventsArray
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NE96pgms : Fragment() {
    val TAG = "my"

    /**
     * Only inflates the layout; every field is filled later in onViewCreated, so the views hold
     * their layout values until the read completes.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        val root = inflater.inflate(R.layout.ne96_pgms, container, false)

        return root
    }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            // When offline the method returns before stopping the keep-panel loop, so there is
            // nothing to restart and the fields keep their layout values.
            if (!gg.panelOnline) {
                Toast.makeText(this.activity, "Panel Offline", Toast.LENGTH_LONG).show()

                return
            }

            // The cast assumes the host is MainActivity; any other host throws ClassCastException
            // here.
            var thisActivity:MainActivity = activity as MainActivity
            var hexAddrRow:Int

            // The keep-panel loop stays paused for the whole row read. It is started again as the
            // last step of the coroutine, after all three PGMs are shown or when it ends early.
            thisActivity.stopKeepPanelLoop()
            // panel address of the row holding the PGM 1..3 programming
            hexAddrRow = 0x0BB0
            var events:EVOEventsArray = EVOEventsArray()
            // The scope belongs to viewLifecycleOwner, so the work is cancelled when the view is
            // destroyed. The finally block still runs in that case and restarts the loop. The
            // view!! and context!! calls below expect the fragment to stay attached while this
            // block runs.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {
                // The reply is indexed up to 29, so it must hold at least 30 bytes. A shorter one
                // throws, leaving the fields filled so far and going straight to the finally
                // block.
                val backDataArray = tcp.sendAndGetSP(hexAddrRow)
                // Bytes 0..3 hold the PGM 1 activation event. Any text other than "not programmed"
                // is drawn in my_blue, so unprogrammed events keep the layout's text color.
                var act1String:String =
                    events.getEventFromArra(backDataArray[0],backDataArray[1],backDataArray[2],backDataArray[3],true)
                this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_act1_string).setText(act1String)
                if(act1String != "not programmed") {
                    this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_act1_string).setTextColor(ContextCompat.getColor(context!!, R.color.my_blue))
                }
                var deact1String:String =
                    events.getEventFromArra(backDataArray[4],backDataArray[5],backDataArray[6],backDataArray[7],true)
                this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_deact1_string).setText(deact1String)
                if(deact1String != "not programmed") {
                    this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_deact1_string).setTextColor(ContextCompat.getColor(context!!, R.color.my_blue))
                }
                // Masking with 0xff reads the byte as unsigned before zero-padding it to three
                // digits. For example, byte -56 becomes 200 and shows "200", and byte 5 shows
                // "005".
                this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_pgm1_timer).setText(String.format("%03d",backDataArray[8].toInt() and 0xff))
                // Bits 0 and 1 each select a background for the timer label. When both are set,
                // bit 1's drawable is applied last and replaces bit 0's. With neither set, the
                // label keeps its layout background.
                var optionsPGM:Int = (backDataArray[9]).toInt() and 0xff
                if((optionsPGM and 1) != 0){
                    this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_pgm1_timer_txt).setBackgroundResource(R.drawable.type1_area1_default)
                }
                if((optionsPGM and 2) != 0){
                    this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_pgm1_timer_txt).setBackgroundResource(R.drawable.type3_area12_default)
                }

                // PGM 2 follows the PGM 1 layout shifted by ten bytes: events at 10..13 and
                // 14..17, timer at 18, options at 19.
                var act2String:String =
                    events.getEventFromArra(backDataArray[10],backDataArray[11],backDataArray[12],backDataArray[13],true)
                this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_act2_string).setText(act2String)
                if(act2String != "not programmed") {
                    this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_act2_string).setTextColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.my_blue
                        )
                    )
                }
                var deact2String:String =
                    events.getEventFromArra(backDataArray[14],backDataArray[15],backDataArray[16],backDataArray[17],true)
                this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_deact2_string).setText(deact2String)
                if(deact2String != "not programmed") {
                    this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_deact2_string).setTextColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.my_blue
                        )
                    )
                }
                this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_pgm2_timer).setText(String.format("%03d",backDataArray[18].toInt() and 0xff))
                optionsPGM = (backDataArray[19]).toInt() and 0xff
                if((optionsPGM and 1) != 0){
                    this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_pgm2_timer_txt).setBackgroundResource(R.drawable.type1_area1_default)
                }
                if((optionsPGM and 2) != 0){
                    this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_pgm2_timer_txt).setBackgroundResource(R.drawable.type3_area12_default)
                }
                // PGM 3 is shifted by twenty bytes: events at 20..23 and 24..27, timer at 28,
                // options at 29.
                var act3String:String =
                    events.getEventFromArra(backDataArray[20],backDataArray[21],backDataArray[22],backDataArray[23],true)
                this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_act3_string).setText(act3String)
                if(act3String != "not programmed") {
                    this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_act3_string).setTextColor(ContextCompat.getColor(context!!, R.color.my_blue))
                }
                var deact3String:String =
                    events.getEventFromArra(backDataArray[24],backDataArray[25],backDataArray[26],backDataArray[27],true)
                this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_deact3_string).setText(deact3String)
                if(deact3String != "not programmed") {
                    this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_deact3_string).setTextColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.my_blue
                        )
                    )
                }
                this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_pgm3_timer).setText(String.format("%03d",backDataArray[28].toInt() and 0xff))
                optionsPGM = (backDataArray[29]).toInt() and 0xff
                if((optionsPGM and 1) != 0){
                    this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_pgm3_timer_txt).setBackgroundResource(R.drawable.type1_area1_default)
                }
                if((optionsPGM and 2) != 0){
                    this@NE96pgms.view!!.findViewById<TextView>(R.id.ne96_pgm3_timer_txt).setBackgroundResource(R.drawable.type3_area12_default)
                }
            } finally { thisActivity.startKeepPanelLoop() } }
        }
}
