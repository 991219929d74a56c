/*
 * Shows a grid of 32 zone buttons whose colours follow a polled panel status dump, and speaks the
 * state of one chosen zone. onCreateView sets up local state shared by nested functions and
 * listeners. When online, readPanel launches a coroutine that reads four configuration blocks
 * once. Every 100 ms it then reads the status dump, recolours each configured zone and handles any
 * pending label read or write. Click listeners only set flags and the current zone, and the loop
 * acts on them at the top of its next pass. onDestroyView cancels the loop, frees speech and
 * restarts the activity's keep loop that the job stopped.
 */
package dps.software.paradroid.ui.zones

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SPzoneTest : Fragment() {

    /**
     * Assigned only inside readPanel, so it stays uninitialized when the panel is offline;
     * onDestroyView checks this before cancelling.
     */
    lateinit var job: Job
    private var tts: TextToSpeech? = null
    /**
     * One flag per zone button; the click listener leaves at most one true, so only that zone is
     * ever spoken.
     */
    var needVoice = BooleanArray(32){false}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.sp_zone_test, container, false)
        val xMa = activity as MainActivity

        // Initialisation completes asynchronously; the UK locale is applied only when the status
        // is not ERROR.
        tts = TextToSpeech(activity) { status ->
            if (status != TextToSpeech.ERROR) {
                tts!!.language = Locale.UK
            }
        }

        // Last state spoken: 0 before any announcement, else 1 closed, 2 open, 3 alarm. Resetting
        // it to 0 forces the next poll to announce again.
        var previousWasPlaying = 0

        // These locals are captured by the nested functions and click listeners, so the listeners
        // and the polling loop share them on the main thread.
        var saveCounter = 0
        var saveString = ""
        var currentZone = 0
        var needSaveLabel = false
        var needShowLabel = false
        val zones = arrayOf(
            R.id.test_z_1, R.id.test_z_2, R.id.test_z_3, R.id.test_z_4, R.id.test_z_5,
            R.id.test_z_6, R.id.test_z_7, R.id.test_z_8, R.id.test_z_9, R.id.test_z_10,
            R.id.test_z_11, R.id.test_z_12, R.id.test_z_13, R.id.test_z_14, R.id.test_z_15,
            R.id.test_z_16, R.id.test_z_17, R.id.test_z_18, R.id.test_z_19, R.id.test_z_20,
            R.id.test_z_21, R.id.test_z_22, R.id.test_z_23, R.id.test_z_24, R.id.test_z_25,
            R.id.test_z_26, R.id.test_z_27, R.id.test_z_28, R.id.test_z_29, R.id.test_z_30,
            R.id.test_z_31, R.id.test_z_32
        )

        fun mySayText(text: String) {
            // QUEUE_FLUSH drops anything still being spoken, so a new state cuts off the old
            // phrase.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        }

        // Announces the zone state when it differs from the last announced one
        fun playZoneSound(state: Int) {
            // A repeated state only counts up saveCounter; nothing is spoken, so the 100 ms loop
            // does not repeat the phrase.
            if (state == previousWasPlaying) {
                saveCounter++
                return
            }
            previousWasPlaying = state
            saveCounter = 0
            saveString = when (state) {
                1 -> "Zone closed"
                2 -> "Zone open"
                else -> "Zone alarm"
            }
            mySayText(saveString)
        }

        fun readPanel() {
            // Polls the panel on the main thread
            job = GlobalScope.launch(Dispatchers.Main) {

                // Stopped before this job's own reads; startKeepPanelLoop in onDestroyView
                // restarts it.
                xMa.stopKeepPanelLoop()
                // zone configuration, 3 bytes per zone, 8 zones per block
                val zoneSub10Get = tcp.sendAndGetSP(1840)
                val zoneSub18Get = tcp.sendAndGetSP(1864)
                val zoneSub26Get = tcp.sendAndGetSP(1888)
                val zoneSub34Get = tcp.sendAndGetSP(1912)
                // Hidden once the configuration reads finish, and shown again only while a label
                // is being saved.
                xMa.ventilator.visibility = View.GONE

                while (true) {

                    if (needSaveLabel) {
                        xMa.ventilator.visibility = View.VISIBLE
                        // Each zone's label sits at its own 16-byte step; for the third button,
                        // currentZone 2 gives (1+2)*16 = 48.
                        val labelAddress = (1 + currentZone) * 0x10
                        val saveSP = tcp.sendAndGetSP(labelAddress)
                        // clear saveSP
                        for (i in 0..15) {
                            // Filling with 0x20 (space) means a shorter new label leaves none of
                            // the old characters behind.
                            saveSP[i] = 0x20
                        }
                        // write text field
                        val labelEdit = root.findViewById<EditText>(R.id.edit_z_label)
                        val labelText = labelEdit.text.toString().toByteArray()
                        // Only the first 16 bytes are the label; a longer UTF-8 text is cut there.
                        labelText.copyInto(saveSP, 0, 0, minOf(labelText.size, 16))
                        //set data and send to SP
                        tcp.sendAndGetSP(labelAddress, 96, saveSP)
                        needSaveLabel = false
                        xMa.ventilator.visibility = View.GONE
                    }
                    if (needShowLabel) {
                        val labelAddress = (1 + currentZone) * 0x10
                        val readLabel = tcp.sendAndGetSP(labelAddress)
                        val labelEdit = root.findViewById<EditText>(R.id.edit_z_label)
                        // Decoded as UTF-8, so the trailing padding spaces remain in the edit
                        // field.
                        labelEdit.setText(String(readLabel.sliceArray(0..15)))
                        needShowLabel = false
                    }
                    val byteZoneAddress = tcp.sendAndGetSP(32768) // main memory dump for zones
                    val zoneArray: Array<ByteArray> =
                        arrayOf(zoneSub10Get, zoneSub18Get, zoneSub26Get, zoneSub34Get)
                    // Status byte offsets per block: open bits at 15..18 and alarm bits at 19..22,
                    // one bit per zone of the block.
                    val addrZoneArray = arrayOf(15, 16, 17, 18)
                    val addrAlarmArray = arrayOf(19, 20, 21, 22)

                    // check each configured zone of the four blocks
                    var indexZ = 0
                    for (n in zoneArray.indices) { // 4
                        for (i in 0..7) { // 8
                            // A zero first byte of a zone's 3-byte configuration entry marks it
                            // unused; the button is skipped but indexZ still advances, so indexZ
                            // always equals n*8+i.
                            if (zoneArray[n][i * 3].toInt() == 0) {
                                indexZ++
                                continue
                            }
                            val addZ = addrZoneArray[n]
                            val addZa = addrAlarmArray[n]
                            // Example: block n=1 and i=3 give button index 11 and bitZone 8,
                            // testing bit 3 of bytes 16 and 20.
                            val bitZone = 1 shl i

                            // set actual alarm status
                            var zoneState: Int

                            val zoneButton = root.findViewById<Button>(zones[indexZ])
                            // compare hex for bits zone alarm and if need set background
                            val backRes: Int = if ((byteZoneAddress[addZ].toInt() and bitZone) == 0) {
                                zoneState = 1
                                R.color.my_mid_green
                            } else {
                                zoneState = 2
                                R.color.my_lght_blue
                            }
                            zoneButton.setBackgroundResource(backRes)

                            // set background as alarm bit
                            if ((byteZoneAddress[addZa].toInt() and bitZone) != 0) {
                                zoneState = 3
                                zoneButton.setBackgroundResource(R.color.my_red)
                            }

                            if (needVoice[indexZ]) {
                                playZoneSound(zoneState)
                            }
                            indexZ++
                        }
                    }
                    // delay suspends, keeping the main thread free between polls, and is the point
                    // where job.cancel stops the loop.
                    delay(100)
                }
            } // job end here

            zones.forEachIndexed { index, i ->
                val zoneButton = root.findViewById<Button>(i)
                zoneButton.setOnClickListener {
                    currentZone = index
                    // Replacing the array silences the previously chosen zone.
                    needVoice = BooleanArray(32){false}
                    previousWasPlaying = 0
                    needVoice[currentZone] = true
                    val tv = root.findViewById<TextView>(R.id.text_zone_on_test)
                    // The index is zero-based, so the first button shows as "Zone 01 on test".
                    tv.text = String.format("Zone %02d on test", currentZone + 1)
                    needShowLabel = true
                }
            }

            val butSave = root.findViewById<Button>(R.id.but_save_label)
            butSave.setOnClickListener {
                needSaveLabel = true
            }
        }

        // With no panel, readPanel never runs, so no listeners are set and the buttons and Save do
        // nothing.
        if (gg.panelOnline) {
            readPanel()
        } else {
            Toast.makeText(activity, "Panel Offline", Toast.LENGTH_LONG).show()
        }

        return root
    }


    override fun onDestroyView() {
        super.onDestroyView()
        if (::job.isInitialized) {
            job.cancel()
        }

        if (tts != null) {
            tts!!.stop()
            tts!!.shutdown()
        }
        // Cleared so a recreated view starts with no zone announced.
        needVoice = BooleanArray(32){false}
        val xMa = activity as MainActivity
        // Restarts the loop the job stopped; this also runs when readPanel never ran.
        xMa.startKeepPanelLoop()
    }

}
