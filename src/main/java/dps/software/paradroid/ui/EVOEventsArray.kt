/*
 * Turns four raw event bytes into readable text using a fixed table of security-system events such
 * as zone changes, arming, disarming, troubles and status bits. Each row of all_events_array
 * belongs to one value of the first byte. Element 0 of a row names the event group, and the later
 * elements describe sub-events, so a feature index i is read at row[i + 1]. getEventFromArra masks
 * the bytes to 0..255 and, depending on the group, decides which byte acts as the feature index.
 * It then builds either a programming-view string that includes the raw numbers or a shorter
 * log-view string, while geEventA returns only the group name. Apart from the table, the class
 * keeps no state, so its methods can be called in any order.
 */
package dps.software.paradroid.ui

/**
 * The table is an instance property, so every instance of this class builds its own copy when it
 * is constructed.
 */
class EVOEventsArray {

    /**
     * Holds 71 rows, indexed 0 to 70 by byte A. Rows that take a zone, door, keyswitch, module or
     * telephone number have only two elements, so only feature index 0 resolves there, and a
     * larger index throws inside getEventFromArra, which then returns its "Unknown event" text.
     * The user-code rows list four code ranges, so they accept feature indices 0 to 3. Several
     * group names appear in two neighbouring rows (9 and 10, 13 and 14, 16 and 17, 19 and 20), so
     * two values of A give the same text. Rows 68 and 69 contain only empty strings.
     */
    val all_events_array: Array<Array<String>> = arrayOf(
        arrayOf("Zone is OK", "Zone number"),
        arrayOf("Zone is open", "Zone number"),
        arrayOf("Zone is tampered", "Zone number"),
        arrayOf("Fire loop trouble", "Zone number"),
        arrayOf(
            "Non-reportable", "TLM trouble", "Smoke detector reset",
            "Arm no entry delay", "Arm in Stay mode", "Arm in Away mode",
            "Full arm Stay mode", "Voice module access",
            "Remote control access", "Pc fail to communicate", "Midnight",
            "Neware user login", "Neware user logout",
            "User initiated call-up", "Force answer", "Force hangup", "Future use",
            "Output activated", "Output deactivated",
            "Voice reporting failed", "FTC restore", "Software access",
            "IPR512 1", "IPR512 2", "IPR512 3", "IPR512 4"
        ),

        arrayOf(
            "User code entered",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf("Access on door", "Door numbers"),
        arrayOf(
            "Bypass access",
            "One-touch bypass",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf("TX delay zone alarm", "Zone numbers"),
        arrayOf(
            "Arming with user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf(
            "Arming with user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf("Arming with keyswitch", "Keyswitch numbers"),
        arrayOf(
            "Special arming", "Auto arming",
            "WinLoad", "Late to close",
            "No movement", "Partial arming",
            "One-touch arming", "Future use",
            "Future use", "Voice module arming", "Delinquency closing"
        ),
        arrayOf(
            "Disarm with user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf(
            "Disarm with user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf("Disarm with keyswitch", "Keyswitch numbers"),
        arrayOf(
            "Disarm after alarm with user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf(
            "Disarm after alarm with user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf("Disarm after alarm with keyswitch", "Keyswitch numbers"),
        arrayOf(
            "Alarm cancelled with user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf(
            "Alarm cancelled with user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf("Alarm cancelled with keyswitch", "Keyswitch numbers"),
        arrayOf(
            "Special disarming",
            "Auto arm cancelled",
            "One-touch Stay/Instant disarm",
            "winLoad",
            "winload after alarm",
            "WinLoad cancelled alarm",
            "Future use",
            "Future use",
            "Future use",
            "voice module disarming"
        ),
        arrayOf("Zone bypassed", "Zone number"),
        arrayOf("Zone in alarm", "Zone number"),
        arrayOf("Fire alarm", "Zone number"),
        arrayOf("Zone alarm restore", "Zone number"),
        arrayOf("Fire alarm restore", "Zone number"),
        arrayOf(
            "Early to disarm by user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf(
            "Late to disarm by user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf(
            "Special alarm",
            "Keys 1 & 3",
            "Keys 4 & 6",
            "Keys 7 & 9",
            "Recent closing",
            "Police code",
            "Zone shutdown",
            "Future use",
            "Future use",
            "TLM alarm",
            "Central communication failure alarm",
            "Module tamper alarm",
            "Missing GSM module alarm",
            "GSM no service alarm",
            "Missing IP module alarm",
            "IP no service alarm",
            "Missing voice module alarm"
        ),

        arrayOf(
            "Duress alarm by user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf("Zone shutdown", "Zone numbers"),
        arrayOf("Zone tamper", "Zone numbers"),
        arrayOf("Zone tamper restore", "Zone numbers"),
        arrayOf("Special tamper", "Keypad lockout", "Voice lockout"),
        arrayOf(
            "Trouble event",
            "TLM trouble",
            "AC failure",
            "Battery failure",
            "Auxiliary current limit",
            "Bell current limit",
            "Bell absent",
            "Clock trouble",
            "Global fire loop"
        ),
        arrayOf(
            "Trouble restore",
            "TLM trouble",
            "AC failure",
            "Battery failure",
            "Auxiliary current limit",
            "Bell current limit",
            "Bell absent",
            "Clock trouble",
            "Global fire loop"
        ),
        arrayOf(
            "Module trouble",
            "Combus fault",
            "Module tamper",
            "ROM/RAM error",
            "TLM trouble",
            "Fail to communicate",
            "Printer fault",
            "AC failure",
            "Battery failure",
            "Auxiliary failure",
            "Missing PCS module",
            "Future use",
            "GSM RF jam",
            "GSM no service",
            "Fail to communicate IPR512 1",
            "Fail to communicate IPR512 2",
            "Fail to communicate IPR512 3",
            "Fail to communicate IPR512 4",
            "Missing voice module",
            "Missing IP module",
            "IP no service",
            "Fail to communicate IPR512 1",
            "Fail to communicate IPR512 2",
            "Fail to communicate IPR512 3",
            "Fail to communicate IPR512 4"
        ),
        arrayOf(
            "Module trouble restore",
            "Combus fault",
            "Module tamper",
            "ROM/RAM error",
            "TLM trouble",
            "Fail to communicate",
            "Printer fault",
            "AC failure",
            "Battery failure",
            "Auxiliary failure",
            "Missing PCS module",
            "Future use",
            "GSM RF jam",
            "GSM no service",
            "Fail to communicate IPR512 1",
            "Fail to communicate IPR512 2",
            "Fail to communicate IPR512 3",
            "Fail to communicate IPR512 4",
            "Missing voice module",
            "Missing IP module",
            "IP no service",
            "Fail to communicate IPR512 1",
            "Fail to communicate IPR512 2",
            "Fail to communicate IPR512 3",
            "Fail to communicate IPR512 4"
        ),
        arrayOf("Fail to communicate on telephone number", "Telephone number"),
        arrayOf("Low battery on zone", "Zone numbers"),
        arrayOf("Zone supervision trouble", "Zone numbers"),
        arrayOf("Low battery on zone restored", "Zone numbers"),
        arrayOf("Zone supervision trouble restored", "Zone numbers"),
        arrayOf(
            "Special events",
            "Power-up after total power down",
            "Software reset",
            "Test report",
            "Listen-in request",
            "WinLoad In",
            "WinLoad Out",
            "Installer In",
            "Installer Out"
        ),
        arrayOf(
            "Early to arm by user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf(
            "Late to arm by user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf("Utility key", "Utility key number"),
        arrayOf("Request for exit", "Door numbers"),
        arrayOf("Access denied", "Door numbers"),
        arrayOf("Door left open alarm", "Door numbers"),
        arrayOf("Door forced alarm", "Door numbers"),
        arrayOf("Door left open restore", "Door numbers"),
        arrayOf("Door forced open restore", "Door numbers"),
        arrayOf("Intellizone triggered", "Zone numbers"),
        arrayOf("Zone excluded on Force arming", "Zone numbers"),
        arrayOf("Zone went back to arm status", "Zone numbers"),
        arrayOf("New module assigned on combus", "Module address"),
        arrayOf("Module manually removed from combus", "Module address"),
        arrayOf(
            "Non-saved event",
            "Remote control rejected",
        ),
        arrayOf("Future use", "Future use"),
        arrayOf(
            "Access granted to user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf(
            "Access denied to user",
            "Codes 000 to 255",
            "Codes 256 to 511",
            "Codes 512 to 767",
            "Codes 768 to 999"
        ),
        arrayOf(
            "Status 1",
            "Armed",
            "Force armed",
            "Stay armed",
            "Instant armed",
            "Strobe alarm",
            "Silent alarm",
            "Audible alarm",
            "Fire alarm"
        ),
        arrayOf(
            "Status 2",
            "Ready",
            "Exit delay",
            "Entry delay",
            "System in trouble",
            "Alarm in memory",
            "Zones bypassed",
            "Bypass, master, installer programming",
            "Keypad lockout"
        ),
        arrayOf(
            "Status 3",
            "Intellizone delay engaged",
            "Fire delay engaged",
            "Auto arm",
            "Arming with voice module",
            "Tamper",
            "Zone low battery",
            "Fire loop trouble",
            "Zone supervision trouble"
        ),
        arrayOf(
            "Special status",
            "Chime in partition 1 to 4",
            "Chime in partition 1 to 4",
            "Chime in partition 1 to 4",
            "Chime in partition 1 to 4",
            "Smoke detector power reset",
            "Ground start",
            "Kiss off",
            "Telephone ring",
            "Bell on partition 1 to 8",
            "Bell on partition 1 to 8",
            "Bell on partition 1 to 8",
            "Bell on partition 1 to 8",
            "Bell on partition 1 to 8",
            "Bell on partition 1 to 8",
            "Bell on partition 1 to 8",
            "Bell on partition 1 to 8",
            "Pulsed alarm in partition 1 to 8",
            "Pulsed alarm in partition 1 to 8",
            "Pulsed alarm in partition 1 to 8",
            "Pulsed alarm in partition 1 to 8",
            "Pulsed alarm in partition 1 to 8",
            "Pulsed alarm in partition 1 to 8",
            "Pulsed alarm in partition 1 to 8",
            "Pulsed alarm in partition 1 to 8",
            "Kiss off in partition 1 to 8",
            "Kiss off in partition 1 to 8",
            "Kiss off in partition 1 to 8",
            "Kiss off in partition 1 to 8",
            "Kiss off in partition 1 to 8",
            "Kiss off in partition 1 to 8",
            "Kiss off in partition 1 to 8",
            "Kiss off in partition 1 to 8",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Keyswitch",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Access door",
            "Trouble in system",
            "Trouble in dialer",
            "Trouble in module",
            "Trouble in combus",
            "Future use",
            "Future use",
            "Future use",
            "Time and date trouble",
            "AC failure",
            "Battery failure",
            "Auxiliary current limit",
            "Bell current limit",
            "Bell absent",
            "ROM error",
            "RAM error",
            "Future use",
            "TLM 1 trouble",
            "Fail to communicate 1",
            "Fail to communicate 2",
            "Fail to communicate 3",
            "Fail to communicate 4",
            "Fail to communicate with PC",
            "Future use",
            "Future use",
            "Module tamper trouble",
            "Module ROM error",
            "Module TLM error",
            "Module Failure to communicate",
            "Module printer trouble",
            "Module AC failure",
            "Module battery trouble",
            "Module auxiliary failure",
            "Missing keypad",
            "Missing module",
            "Future use",
            "Future use",
            "Future use",
            "Global combus failure",
            "Combus overload",
            "Future use",
            "Dialer relay"
        ),
        arrayOf("", ""),
        arrayOf("", ""),
        arrayOf("Clock", "")
    )

    /**
     * Byte A picks the row, and bytes B and C together pick the sub-event. Byte D appears only in
     * the bracketed raw numbers. fromPGM switches between the programming view and the log view.
     * No exception escapes, because every lookup runs inside the try block and a failure leaves
     * the fallback text in place.
     */
    fun getEventFromArra(
        byteA: Byte,
        byteB: Byte,
        byteC: Byte,
        byteD: Byte,
        fromPGM: Boolean
    ): String {
        // Byte is signed in Kotlin, so a raw 0xC8 would read as -56 and could become a negative
        // index; masking it with 0xFF gives 200 instead.
        var event_A = byteA.toInt() and 0xFF
        var event_B = byteB.toInt() and 0xFF
        var event_C = byteC.toInt() and 0xFF
        val event_D = byteD.toInt() and 0xFF
        // The string forms of B and C are taken before any remapping, so the bracketed numbers
        // show B as it was received even after event_B has been overwritten.
        var event_B_str: String = event_B.toString()
        var event_C_str: String = event_C.toString()
        // The fallback is formatted from the unmodified values before any lookup, so it is what
        // the method returns if A or the feature index is out of range.
        var backString: String = String.format(
            "Unknown event: [%d.%s.%s.%d]",
            event_A, event_B_str, event_C_str, event_D
        )
        // If A is above 70, or the feature index goes past the end of its row, an
        // ArrayIndexOutOfBoundsException is thrown; the empty catch swallows it and backString
        // keeps the fallback.
        try {

            // Assigned exactly once on each branch, either the wildcard text or a row entry.
            val featureBstr: String
            // 255 in B acts as a wildcard: there is no lookup and no remapping, and event_B stays
            // at 255. For example, A=1, B=255, C=5 in the log view gives "Zone is open. Any value
            // 5".
            if (event_B == 255) {
                featureBstr = "Any value"
            } else {
                // these events carry their feature index in byte C
                if (event_A == 4 || event_A == 12 || event_A == 22 || event_A == 30 || event_A == 36 || event_A == 37 || event_A == 45 || event_A == 64 || event_A == 65 || event_A == 66 || event_A == 67) {
                    // Example: A=36, C=2 gives feature index 2, which reads row[36][3], "Battery
                    // failure"; whatever B held is ignored for these groups.
                    event_B = event_C
                    // In the log view the number that served as the index is cleared, so it is not
                    // appended after the feature text. The programming view still shows it inside
                    // the brackets.
                    if (!fromPGM) event_C_str = ""
                } else
                    // byte B selects the group, byte C the entry within it
                    if (event_A == 38 || event_A == 39) {
                        // Folds B and C into a single index in row 38 or 39, which have 25
                        // elements and so accept indices 0 to 23. Any B outside 0 to 2 is kept
                        // unchanged and used directly as the index.
                        when (event_B) {
                            // Example: B=0, C=2 gives index 2, which reads row[38][3], "ROM/RAM
                            // error".
                            0 -> event_B = event_C
                            // Example: B=1, C=3 gives 9 + 3 = 12, and C=32 is treated as 8, giving
                            // 17. When C is between 15 and 31 the result is 24 or more, which
                            // falls past the row and produces the fallback.
                            1 -> event_B = 9 + if (event_C == 32) 8 else event_C
                            // Example: B=2, C=1 gives 18. Any C of 7 or more goes past index 23
                            // and produces the fallback.
                            2 -> event_B = 17 + event_C
                        }
                    }
                // The + 1 skips the group name stored at element 0.
                featureBstr = all_events_array[event_A][event_B + 1]
            }
            // The programming view, where the bytes describe a configured event rather than one
            // that has occurred.
            if (fromPGM) {
                backString = if (event_A + event_B + event_C + event_D == 0) "not programmed"
                else String.format(
                    "%s. %s. [%d.%s.%s.%d]",
                    all_events_array[event_A][0],
                    featureBstr, event_A, event_B_str, event_C_str, event_D
                )
            } else {
                // Example: A=1, B=0, C=5 gives "Zone is open. Zone number 5". For groups that take
                // their index from byte C the C string is empty, so the text ends in a trailing
                // space. Rows 38 and 39 keep C, so it is appended after the feature text.
                backString = String.format(
                    "%s. %s %s",
                    all_events_array[event_A][0],
                    featureBstr, event_C_str
                )
            }
        } catch (e: Exception) {

        }
        // Returns either the string built inside the try block or the fallback built before it.
        return backString
    }

    /**
     * Unlike getEventFromArra, this method has no range check and no catch, so an index outside 0
     * to 70 (including a negative one) throws to the caller. Indices 68 and 69 return an empty
     * string.
     */
    fun geEventA(event_A: Int): String {
        return all_events_array[event_A][0]
    }
}
