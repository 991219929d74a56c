/*
 * Shows recent records from the panel's event log in a text window, one coloured line per record,
 * reading backwards from the slot the panel's event counter points to. When gg.panelOnline is set,
 * onViewCreated picks the log layout from gg.intPanelType. A coroutine on the view's lifecycle
 * scope then reads the counter once and makes 20 reads through tcp.sendAndGetSP, each reply
 * holding three fixed-size records. Each record's bit-packed day, month, hour, minute, group and
 * number are decoded, named through the TRBLarrays tables and appended to the window.
 * MainActivity's keep-panel loop is stopped around the reads, and onDestroyView clears
 * gg.tcpIsBusy.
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
import dps.software.paradroid.ui.TRBLarrays
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Has no fields: all working state lives in locals of onViewCreated and its coroutine, so every
 * new view starts a fresh read from the current counter.
 */
class EventsSP : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.all_events, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // While the panel is offline nothing is read, the window stays as inflated and only a
        // toast is shown.
        if (gg.panelOnline ) {
            // The fragment must be hosted by MainActivity, because the cast throws for any other
            // activity.
            val xMa = activity as MainActivity
            val trblArrays = TRBLarrays()
            val mainEventCounerAddress: Int
            val firstEventAdr: Int
            val firstEventByte: Int
            val nextEventShift: Int
            // The panel type picks four values: the address of the event counter, the address of
            // log slot 0, the offset of the newest record inside a reply, and the size of one
            // record. Types 1 and 2 use 12-byte records, and every other type uses 13-byte records
            // at one of two base addresses.
            when (gg.intPanelType) {
                1, 2 -> {
                    mainEventCounerAddress = 0x1076
                    firstEventAdr = 0x1100
                    // firstEventByte is always twice nextEventShift (24 = 2*12, 26 = 2*13). A
                    // reply read at slot k's address therefore holds slot k+2 at this offset, slot
                    // k+1 at one shift and slot k at 0.
                    firstEventByte = 24
                    nextEventShift = 12
                }
                28,29,30,67 -> {
                    mainEventCounerAddress = 0x200a
                    firstEventAdr = 0x2020
                    firstEventByte = 26
                    nextEventShift = 13
                }
                else -> {
                    mainEventCounerAddress = 0x1001
                    firstEventAdr = 0x10c0
                    firstEventByte = 26
                    nextEventShift = 13
                }
            }

            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main){ try {
                // The keep-panel loop is paused for all 20 reads and restarted after the last one
                // or when the view goes.
                xMa.stopKeepPanelLoop()
                val eventWindow: TextView =
                    requireView().findViewById(R.id.events_window)
                eventWindow.text = ""
                var eventStr: String
                // Only the first byte of the reply is used, read as unsigned 0..255 and reduced by
                // one. A counter byte of 10 gives slot 9 as the newest record.
                val totalEventCounter = tcp.sendAndGetSP(mainEventCounerAddress)[0].toUByte().toInt() - 1
                // Starting two slots below the newest puts the newest record at firstEventByte in
                // the first reply. For a type-1 panel with slot 9 this is 0x1100 + 7*12 = 0x1154,
                // so the reply covers slots 9, 8 and 7.
                var readAddress = firstEventAdr + (totalEventCounter - 2) * nextEventShift
                var indexEventInRow: Int
                var i = 1
                val endLoop = 20
                //repeat endLoop times, each read going further back in the event log
                while (i <= endLoop) {
                    // The decoding below indexes up to firstEventByte + 5 in this reply.
                    val readAra = tcp.sendAndGetSP(readAddress)

                    // Each reply is decoded from its newest record down to its oldest, so the
                    // offset is reset for every read.
                    indexEventInRow = firstEventByte
                    //3 events per read
                    for (eventsInOneRow in 1..3) {
                        // The day is the top five bits of record byte 0. For example, 0x5A (01011
                        // 010) gives day 11.
                        val dayEvent = (readAra[indexEventInRow].toUByte().toInt() and 7.inv()).ushr(3)
                        val byteTemp0: Byte = readAra[indexEventInRow]
                        var byteTemp1: Byte = readAra[indexEventInRow + 1]
                        val intTemp: Int = byteTemp0.toUByte().toInt() * 256 + byteTemp1.toUByte().toInt()
                        // The hour is five bits spanning the low three bits of byte 0 and the top
                        // two bits of byte 1. With byte 0 = 0x5A and byte 1 = 0xC0 the value is
                        // 0x5AC0 and 0x7C0 = 0x2C0, so the hour is 0x2C0 >>> 6 = 11.
                        val hourEvent = (intTemp and 0x7c0).ushr(6)
                        // The month is the top four bits of record byte 2.
                        val monthEvent = (readAra[indexEventInRow + 2].toUByte().toInt() and 15.inv()).ushr(4)
                        val byteTemp01: Byte = readAra[indexEventInRow + 2]
                        byteTemp1 = readAra[indexEventInRow + 3]
                        val intTemp1: Int = byteTemp01.toUByte().toInt() * 256 + byteTemp1.toUByte().toInt()
                        // The minute is six bits: the low four bits of byte 2 followed by the top
                        // two bits of byte 3.
                        val minuEvent = (intTemp1 and 0xfc0).ushr(6)
                        // The group is the low six bits of byte 3, so it is always 0..63.
                        val eventGroup = readAra[indexEventInRow + 3].toUByte().toInt() and 63
                        // The event number is byte 5, unsigned 0..255, and is used as the index
                        // into the group's text table.
                        val eventNr = readAra[indexEventInRow + 5].toUByte().toInt()
                        // This text stays if a table lookup below throws, for example when the
                        // number lies past the end of its table, because the exception is
                        // swallowed.
                        eventStr = "Event not found"
                        try {
                            // Only groups 2, 3, 6, 26, 27, 30, 34, 40, 44, 45, 46, 47 and 48 are
                            // named from TRBLarrays tables. The other listed groups show the raw
                            // number, and unlisted groups such as 0, 1, 4 or 25 show "Unknown
                            // Event".
                            when (eventGroup) {
                                2 -> {
                                    eventStr = trblArrays.events2[eventNr]
                                }
                                3 -> {
                                    eventStr = trblArrays.events3[eventNr]
                                }
                                6 -> {
                                    eventStr = trblArrays.events6[eventNr]
                                }
                                8 -> {
                                    eventStr = eventNr.toString()
                                }
                                9 -> {
                                    eventStr = eventNr.toString()
                                }
                                10 -> {
                                    eventStr = eventNr.toString()
                                }
                                11 -> {
                                    eventStr = eventNr.toString()
                                }
                                12 -> {
                                    eventStr = eventNr.toString()
                                }
                                13 -> {
                                    eventStr = eventNr.toString()
                                }
                                14 -> {
                                    eventStr = eventNr.toString()
                                }
                                15 -> {
                                    eventStr = eventNr.toString()
                                }
                                16 -> {
                                    eventStr = eventNr.toString()
                                }
                                17 -> {
                                    eventStr = eventNr.toString()
                                }
                                18 -> {
                                    eventStr = eventNr.toString()
                                }
                                19 -> {
                                    eventStr = eventNr.toString()
                                }
                                20 -> {
                                    eventStr = eventNr.toString()
                                }
                                21 -> {
                                    eventStr = eventNr.toString()
                                }
                                22 -> {
                                    eventStr = eventNr.toString()
                                }
                                23 -> {
                                    eventStr = eventNr.toString()
                                }
                                24 -> {
                                    eventStr = eventNr.toString()
                                }
                                26 -> {
                                    eventStr = trblArrays.events26[eventNr]
                                }
                                27 -> {
                                    eventStr = trblArrays.events27[eventNr]
                                }
                                28 -> {
                                    eventStr = eventNr.toString()
                                }
                                29 -> {
                                    eventStr = eventNr.toString()
                                }
                                30 -> {
                                    eventStr = trblArrays.events30[eventNr]
                                }
                                31 -> {
                                    eventStr = eventNr.toString()
                                }
                                32 -> {
                                    eventStr = eventNr.toString()
                                }
                                33 -> {
                                    eventStr = eventNr.toString()
                                }
                                34 -> {
                                    eventStr = trblArrays.events34[eventNr]
                                }
                                35 -> {
                                    eventStr = eventNr.toString()
                                }
                                36 -> {
                                    eventStr = eventNr.toString()
                                }
                                37 -> {
                                    eventStr = eventNr.toString()
                                }
                                38 -> {
                                    eventStr = eventNr.toString()
                                }
                                39 -> {
                                    eventStr = eventNr.toString()
                                }
                                40 -> {
                                    eventStr = trblArrays.events40[eventNr]
                                }
                                41 -> {
                                    eventStr = eventNr.toString()
                                }
                                42 -> {
                                    eventStr = eventNr.toString()
                                }
                                43 -> {
                                    eventStr = eventNr.toString()
                                }
                                44 -> {
                                    eventStr = trblArrays.events44[eventNr]
                                }
                                45 -> {
                                    eventStr = trblArrays.events45[eventNr]
                                }
                                46 -> {
                                    eventStr = trblArrays.events46[eventNr]
                                }
                                47 -> {
                                    eventStr = trblArrays.events47[eventNr]
                                }
                                48 -> {
                                    eventStr = trblArrays.events48[eventNr]
                                }
                                49 -> {
                                    eventStr = eventNr.toString()
                                }
                                50 -> {
                                    eventStr = eventNr.toString()
                                }
                                51 -> {
                                    eventStr = eventNr.toString()
                                }
                                52 -> {
                                    eventStr = eventNr.toString()
                                }
                                53 -> {
                                    eventStr = eventNr.toString()
                                }
                                54 -> {
                                    eventStr = eventNr.toString()
                                }
                                55 -> {
                                    eventStr = eventNr.toString()
                                }
                                56 -> {
                                    eventStr = eventNr.toString()
                                }
                                57 -> {
                                    eventStr = eventNr.toString()
                                }
                                58 -> {
                                    eventStr = eventNr.toString()
                                }
                                59 -> {
                                    eventStr = eventNr.toString()
                                }
                                64 -> {
                                    eventStr = eventNr.toString()
                                }
                                else -> {
                                    eventStr = "Unknown Event"
                                }
                            }
                        } catch (e: Exception) {
                        }
                        // Builds one line of the form day.month hour:minute, group name, event
                        // text, then [group:number]. For example: "11.03 11:05 <group name> <event
                        // text> [2:7]" followed by a newline.
                        val strEventtemp = "%02d.%02d %02d:%02d %s %s [%s:%s]\n".format(
                            dayEvent,
                            monthEvent,
                            hourEvent,
                            minuEvent,
                            trblArrays.idStrings[eventGroup],
                            eventStr,
                            eventGroup,
                            eventNr
                        )
                        //change font color
                        val myCustomizedString =
                            SpannableStringBuilder()
                        // Groups 32, 36, 40 and 42 are shown red, 29 blue, 31 green, 44 magenta
                        // and 45 teal. Every other group is black.
                        val lineColor = when (eventGroup) {
                            32 -> Color.RED
                            36 -> Color.RED
                            40 -> Color.RED
                            42 -> Color.RED
                            29 -> Color.BLUE
                            31 -> Color.GREEN
                            44 -> Color.MAGENTA
                            45 -> Color.rgb(43,197,190)
                            else -> Color.BLACK
                        }
                        // The builder is new for each record, so start is 0 and the span colours
                        // the whole line including its newline.
                        val start = myCustomizedString.length
                        myCustomizedString.append(strEventtemp)
                        myCustomizedString.setSpan(
                            ForegroundColorSpan(lineColor),
                            start,
                            myCustomizedString.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        // Records with day or month 0, and the bytes before the first slot that a
                        // read near slot 0 takes in, are not shown, but they still count toward
                        // the 3 per read and the 20 reads.
                        if (dayEvent != 0 && monthEvent != 0 && readAddress + indexEventInRow >= firstEventAdr) {
                            // The view is looked up again for each line. TextView.append keeps the
                            // colour span, so lines add up in order from newest to oldest.
                            requireView().findViewById<TextView>(R.id.events_window).append(myCustomizedString)
                        }
                        // Moves to the next older record in the same reply.
                        indexEventInRow -= nextEventShift
                    }
                    // Moves the read three slots back, so the next reply holds the three records
                    // just older than this one.
                    readAddress -= 3 * nextEventShift
                    if (readAddress < firstEventAdr - nextEventShift * 2) {
                        readAddress = firstEventAdr + 255 * nextEventShift - nextEventShift * 2
                    }
                    i++
                }
            } finally { xMa.startKeepPanelLoop() } }
        }
        else {
            // The toast is the only feedback when offline, and no coroutine is started, so the
            // keep-panel loop is not touched.
            Toast.makeText(
                activity,
                "Panel Offline",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the shared gg.tcpIsBusy flag whenever this view is torn down, whether or not the
        // panel was online or a read loop ran.
        gg.tcpIsBusy = false
    }
}
