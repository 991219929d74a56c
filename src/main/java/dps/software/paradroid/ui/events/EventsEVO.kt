/*
 * Shows the panel's event log as coloured lines of text. When the view is created and the panel is
 * online, the keep-alive loop in MainActivity is paused. A coroutine tied to the view then asks
 * the panel for its current event pointer. It reads ten blocks backwards from that pointer and
 * turns each of the five records per block into one dated line. The keep-alive loop is restarted
 * in a finally block, and onDestroyView clears the shared gg.tcpIsBusy flag.
 */
package dps.software.paradroid.ui.events

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp
import dps.software.paradroid.ui.EVOEventsArray
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EventsEVO : Fragment() {

    val TAG = "my"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the inflated view to the
        // container itself.
        return inflater.inflate(R.layout.all_events, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // When the panel is offline, nothing is sent and only a toast is shown.
        if (gg.panelOnline) {

            val xMa = activity as MainActivity
            // The keep-alive loop is paused so it does not interleave with the event reads. It is
            // restarted when all 10 reads finish or the view goes.
            xMa.stopKeepPanelLoop()


            // The window is cleared first because each decoded record is appended to it below.
            requireView().findViewById<TextView>(R.id.events_window).text = ""

            var eventString: String = ""

            val events = EVOEventsArray()



            // The coroutine uses the view's lifecycle scope, so leaving the view cancels it, and
            // the finally block still restarts the keep-alive loop.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {

                val backDataArray = tcp.sendAndGetEVO(0x50, 0x8000, 0x04, ubyteArrayOf(0x17u))

                // event pointer from the panel, start 5 events before it
                var eventAddr = (backDataArray[22].toInt() and 0x00ff) * 256 + (backDataArray[21].toInt() and 0x00ff) - 5

                // Clamped to the same top value that the wrap below jumps back to.
                if (eventAddr > 3584) {
                    eventAddr = 3584
                }

                for(i in 0..9) {
                    // This reply shadows the pointer reply above. Five records are decoded from
                    // it, at offsets 48, 36, 24, 12 and 0.
                    val backDataArray: UByteArray = tcp.sendAndGetEVO(0xe0, 0x00, eventAddr, ubyteArrayOf(0x3Cu)).toUByteArray()

                    var indexEventInRow: Int = 0x30
                    for (i in 0..4) {
                        // The date fields are bit-packed across bytes 0 to 4. The day is the top
                        // five bits of byte 0, so 0x51 gives 10.
                        val dateDay = (((backDataArray[indexEventInRow].toInt() and 0x00ff) ushr 3) )
                        // The month is the low three bits of byte 0 plus the top bit of byte 1;
                        // 0x51, 0x80 gives 0x5180 >> 7 = 0xA3, and 0xA3 & 0xF = 3.
                        val dateMonth= ((backDataArray[indexEventInRow].toInt() and 0x00ff)*256 + (backDataArray[indexEventInRow + 1].toInt() and 0x00ff) ushr 7) and 0x00f
                        // The hour is the low bit of byte 2 plus the top four bits of byte 3;
                        // 0x01, 0x4B gives 0x14 = 20.
                        val dateHoure = ((backDataArray[indexEventInRow + 2].toInt() and 0x00ff)*256 + (backDataArray[indexEventInRow + 3].toInt() and 0x00ff) ushr 4) and 0x01f
                        // The minute is the low four bits of byte 3 plus the top two bits of byte
                        // 4; 0x4B, 0x00 gives 44.
                        val dateMinut= ((backDataArray[indexEventInRow + 3].toInt() and 0x00ff)*256 + (backDataArray[indexEventInRow + 4].toInt() and 0x00ff) ushr 6) and 0x03f

                        // Byte 4 is shared: its top two bits end the minute and its low six bits
                        // give the event number, 0 to 63.
                        val eventA = (backDataArray[indexEventInRow + 4].toInt() and 0x00ff) and 0x3f  // number of event a
                        var eventB = (backDataArray[indexEventInRow + 5].toInt() and 0x00ff)  // number of user or zone B1
                        val eventC = (backDataArray[indexEventInRow + 6].toInt() and 0x00ff)  //zone B2


                         // Capping the high byte keeps userNr below at most 3 * 256 + 255 = 1023.
                         if (eventB> 3) eventB = 0
                         // A fresh builder is made per record, so each span starts at 0 and covers
                         // exactly one line.
                         val s = SpannableStringBuilder()
                        when (eventA) {

                            // These events take their text directly from column 0 of
                            // all_events_array, without user or zone details.
                            2,19,20,21,24,30,33 -> { // all RED
                                eventString = events.all_events_array[eventA][0]
                                var strEventToShow = String.format(
                                    "%02d.%02d %02d:%02d %s \n",
                                    dateDay, dateMonth, dateHoure, dateMinut, eventString
                                )
                                val color = Color.rgb(255, 0, 0)
                                val start = s.length
                                s.append(strEventToShow)
                                s.setSpan(ForegroundColorSpan(color), start, s.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                            }
                            4,5,6,9,10,11,12 -> { // green text
                                // The user number is built from bytes 5 and 6; eventB = 1 and
                                // eventC = 5 give 261.
                                val userNr = (eventB * 256 + eventC)
                                eventString = events.all_events_array[eventA][0]
                                var strEventToShow = String.format(
                                    "%02d.%02d %02d:%02d %s User: %02d \n",
                                    dateDay, dateMonth, dateHoure, dateMinut, eventString, userNr
                                )
                                val color = Color.rgb(60, 179, 113)
                                val start = s.length
                                s.append(strEventToShow)
                                s.setSpan(ForegroundColorSpan(color), start, s.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                            }

                            13,14,15,16,17,18,22 -> { // dark green text
                                val userNr = (eventB * 256 + eventC)
                                eventString = events.all_events_array[eventA][0]
                                var strEventToShow = String.format(
                                    "%02d.%02d %02d:%02d %s User: %02d \n",
                                    dateDay, dateMonth, dateHoure, dateMinut, eventString, userNr
                                )
                                val color = Color.rgb(34, 139, 34)
                                val start = s.length
                                s.append(strEventToShow)
                                s.setSpan(ForegroundColorSpan(color), start, s.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                            }

                            36,38,41,42,67 -> { //violet text
                                // Unlike the red and green groups, these cases pass all three
                                // record bytes to getEventFromArra to build the text.
                                eventString = events.getEventFromArra(eventA.toByte(), eventB.toByte(), eventC.toByte(), 0x00, false)
                                var strEventToShow = String.format(
                                    "%02d.%02d %02d:%02d %s \n",
                                    dateDay, dateMonth, dateHoure, dateMinut, eventString
                                )
                                val color = Color.rgb(255, 0,255)
                                val start = s.length
                                s.append(strEventToShow)
                                s.setSpan(ForegroundColorSpan(color), start, s.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                            }
                            37,39 -> { //turquoise
                                eventString = events.getEventFromArra(eventA.toByte(), eventB.toByte(), eventC.toByte(), 0x00, false)
                                var strEventToShow = String.format(
                                    "%02d.%02d %02d:%02d %s \n",
                                    dateDay, dateMonth, dateHoure, dateMinut, eventString
                                )
                                val color = Color.rgb(43, 197,190)
                                val start = s.length
                                s.append(strEventToShow)
                                s.setSpan(ForegroundColorSpan(color), start, s.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                            }
                            else -> {
                                eventString = events.getEventFromArra(eventA.toByte(), eventB.toByte(), eventC.toByte(), 0x00, false)
                                var strEventToShow = String.format(
                                    "%02d.%02d %02d:%02d %s \n",
                                    dateDay, dateMonth, dateHoure, dateMinut, eventString
                                )
                                val color = Color.rgb(0, 0, 0)
                                val start = s.length
                                s.append(strEventToShow)
                                s.setSpan(ForegroundColorSpan(color), start, s.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                            }
                        }


                        // Appending one record at a time keeps the colour spans of earlier lines
                        // in place.
                        requireView().findViewById<TextView>(R.id.events_window).append(s)
                        // Moving back 12 bytes steps from offset 48 down to 0 over the five
                        // records.
                        indexEventInRow -= 12
                        // The address drops by one per record, so each block read starts five
                        // records below the previous one. Below 2 it wraps to 3584, the same limit
                        // as the clamp above.
                        eventAddr --
                        if (eventAddr < 2) eventAddr = 3584
                    }

                }
            } finally { xMa.startKeepPanelLoop() } }

        }
        else  { // noCom
            Toast.makeText(activity, "Panel Offline", Toast.LENGTH_LONG).show()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()

        // The shared busy flag is cleared every time the view is torn down, whether or not a read
        // was still running.
        gg.tcpIsBusy = false
    }


}
