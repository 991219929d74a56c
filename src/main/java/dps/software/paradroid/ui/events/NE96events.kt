/*
 * Reads the panel's stored event log over the tcp link and shows it as colored text lines in one
 * TextView, newest first. onViewCreated works only while gg.panelOnline is set. It pauses the
 * activity's keep-alive loop, reads a pointer block to find where the log ends, then walks
 * backward through pairs of 16-byte records. Each record goes through eventStrFromAra, which
 * unpacks a bit-packed date and an event code and picks a line color from that code. The
 * keep-alive loop is restarted in a finally block, so it restarts however the reading coroutine
 * ends.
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

import androidx.fragment.app.Fragment

import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp
import dps.software.paradroid.ui.EVOEventsArray

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NE96events : Fragment() {

    val TAG = "my"


    /**
     * Name table for event codes: red and per-user lines read all_events_array[code][0] directly,
     * and all other lines go through getEventFromArra with the B and C bytes.
     */
    val events = EVOEventsArray()

    /**
     * Turns one 16-byte record into a single colored line "DD.MM HH:MM text" that ends in a
     * newline; only bytes 0 to 6 are read. The builder is new on each call, so start is 0 and the
     * span always covers the whole line.
     */
    fun eventStrFromAra (backDataArray: ByteArray): SpannableStringBuilder {
        // Day is the top 5 bits of byte 0, and month is the low 3 bits of byte 0 plus the top bit
        // of byte 1. Example: byte0 0x79 and byte1 0x80 give day 121 shr 3 = 15, and (30976+128)
        // shr 7 = 243, with 243 and 0xf = 3, so the line starts 15.03.
        val dateDay: Int = (backDataArray[0].toUByte().toInt()).shr(3)

        val dateMonth: Int = ((backDataArray[0].toUByte().toInt() * 256 + backDataArray[1].toUByte().toInt()).shr(7)) and 0xf
        // Hour is the low bit of byte 2 with the top 4 bits of byte 3, and minute is the low 4
        // bits of byte 3 with the top 2 bits of byte 4.
        val dateHoure: Int = ((backDataArray[2].toUByte().toInt() * 256 + backDataArray[3].toUByte().toInt()).shr(4)) and 0x1f
        val dateMinut: Int = ((backDataArray[3].toUByte().toInt() * 256 + backDataArray[4].toUByte().toInt()).shr(6)) and 0x3f

        // Event code is the low 6 bits of byte 4, so it is 0..63; the top two bits of that byte
        // belong to the minute.
        val eventA: Int = backDataArray[4].toUByte().toInt() and 0x3f
        var eventB: Int = backDataArray[5].toUByte().toInt()
        val eventC: Int = backDataArray[6].toUByte().toInt()
        // B is forced to 0 when it is above 3, which keeps the per-user number eventB*256+eventC
        // within 0..1023.
        if (eventB > 3) eventB = 0


        val s = SpannableStringBuilder()
        when (eventA) {
            // red
            2,19,20,21,24,30,33-> {
                var strEventToShow =
                    "%02d.%02d %02d:%02d %s \n".format(
                        dateDay, dateMonth, dateHoure, dateMinut,
                        events.all_events_array[eventA][0]
                    )
                var start = s.length
                s.append(strEventToShow)
                s.setSpan(
                    ForegroundColorSpan(Color.RED),
                    start,
                    s.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                return s
            }
            // MAGENTA
            36 ,38,67,41,42-> {
                var strEventToShow =
                    "%02d.%02d %02d:%02d %s \n".format(
                        dateDay, dateMonth, dateHoure, dateMinut,
                        events.getEventFromArra(eventA.toByte(), eventB.toByte(), eventC.toByte()  ,0,false)
                    )

                var start = s.length
                s.append(strEventToShow)
                s.setSpan(
                    ForegroundColorSpan(Color.MAGENTA),
                    start,
                    s.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                return s
            }

            // turquoise
            37,39-> {
                var strEventToShow =
                    "%02d.%02d %02d:%02d %s \n".format(
                        dateDay, dateMonth, dateHoure, dateMinut,
                        events.getEventFromArra(eventA.toByte(), eventB.toByte(), eventC.toByte()  ,0,false)
                    )
                val color = Color.rgb(43,197,190)
                var start = s.length
                s.append(strEventToShow)
                s.setSpan(
                    ForegroundColorSpan(color),
                    start,
                    s.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                return s
            }

            // dark green (per user)
            13,14,15,16,17,18,22  -> {
                // Example: B 1 and C 5 give user 261; %02d pads only numbers below 10.
                val userNr = eventB*256+eventC
                var strEventToShow = "%02d.%02d %02d:%02d %s User: %02d \n".format(dateDay,dateMonth,dateHoure,dateMinut,events.all_events_array[eventA][0],userNr)
                val color = Color.rgb(34,139,34)
                var start = s.length
                s.append(strEventToShow)
                s.setSpan(ForegroundColorSpan(color), start, s.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                return s
            }

            //GREEN (per user)
            4,5,6,9,10,11,12   -> {
                val userNr = eventB*256+eventC
                var strEventToShow = "%02d.%02d %02d:%02d %s User: %02d \n".format(dateDay,dateMonth,dateHoure,dateMinut,events.all_events_array[eventA][0],userNr)
                val color = Color.rgb(60,179,113)
                var start = s.length
                s.append(strEventToShow)
                s.setSpan(ForegroundColorSpan(color), start, s.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                return s
            }
            else -> {
                var strEventToShow = "%02d.%02d %02d:%02d %s \n".format(dateDay,dateMonth,dateHoure,dateMinut,events.getEventFromArra(eventA.toByte(),eventB.toByte(),eventC.toByte(),0,false))
                var start = s.length
                s.append(strEventToShow)
                s.setSpan(ForegroundColorSpan(Color.BLACK), start, s.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                return s
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.all_events, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {




        // When the panel is offline nothing is read and the TextView keeps its layout text.
        if (gg.panelOnline){
            val xMa=(activity as MainActivity)
            // The keep-alive loop is paused while events are read and restarted after the last
            // page or when the view goes.
            xMa.stopKeepPanelLoop()
            // Cleared first because every line is added with append.
            requireView().findViewById<TextView>(R.id.events_window).text =""
            viewLifecycleOwner.lifecycleScope.launch (Dispatchers.Main){ try {
                var lastEvLow: Int = 2048
                // get adres of last event+1
                var backDataArray  = tcp.sendAndGetSP( 0x81E0)
                lastEvLow = backDataArray[22].toUByte().toInt() * 256 + backDataArray[21].toUByte().toInt()-2
                if (lastEvLow <0) lastEvLow=2048
                    // This first read is needed only to show the right-hand record when the value
                    // is odd.
                    backDataArray = tcp.sendAndGetSP( lastEvLow,224)
                    val leftEvent = backDataArray.sliceArray(0..15)
                var rightEvent = backDataArray.sliceArray(16..31)
                // odd address: show the right (newest) event first
                if (lastEvLow%2 != 0){
                    requireView().findViewById<TextView>(R.id.events_window).append(eventStrFromAra(rightEvent))
                    lastEvLow--                                 // -1 to low bar
                    if (lastEvLow < 0) lastEvLow = 2048   // when event are edning
                }

                // Makes 26 reads of two records each and shows the right record before the left,
                // then steps back by 2. After the odd step above, the value is even, and 2048 is
                // even too, so every read starts at an even value. Example: starting at 270, it
                // reads 270, 268 and on down to 220.
                for (page in 25 downTo 0 ) {
                    backDataArray = tcp.sendAndGetSP( lastEvLow,224)
                    val leftEvent = backDataArray.sliceArray(0..15)
                    val rightEvent = backDataArray.sliceArray(16..31)
                    requireView().findViewById<TextView>(R.id.events_window).append(eventStrFromAra(rightEvent))
                    requireView().findViewById<TextView>(R.id.events_window).append(eventStrFromAra(leftEvent))
                    lastEvLow -= 2                  // -2 to low bar
                    // Below 0 the walk jumps to 2048 and goes on downward from there, so a short
                    // log wraps around instead of stopping.
                    if (lastEvLow < 0) lastEvLow = 2048   // when event are edning
                }
            } finally { xMa.startKeepPanelLoop() } }
        }
    }
}
