/*
 * Holds fixed label tables for alarm events. idStrings gives one label per event group, at indices
 * 0 to 64, and each eventsN array lists labels for the sub-events of group N. The number in an
 * array's name matches the idStrings index it refines: events3 belongs to 'Bell status. ' at 3,
 * and events44 to 'Trouble. ' at 44. Reading past an array's end throws
 * ArrayIndexOutOfBoundsException.
 */
package dps.software.paradroid.ui

/**
 * Each instance builds its own copies of every array, and the arrays stay writable even though the
 * properties are val.
 */
class TRBLarrays {
    /**
     * Has 65 entries. Several indices share a label, such as 'Button on remote. ' or 'N/A. ', so a
     * label does not identify its index. Most labels end in a period and a space, but a few, like
     * 'Arming user ', end in a bare space.
     */
    val idStrings =
        arrayOf(
            "Zone OK. ", //id=0
            "Zone open. ",
            "Part status. ",
            "Bell status. ",
            "N/A. ",
            "N/A. ", //id=5
            "Non-reportable. ",
            "N/A. ",
            "Button on remote. ",
            "Button on remote. ",
            "Button on remote. ", //id=10
            "Button on remote. ",
            "Start wireless zone. ",
            "Start wireless module. ",
            "Bypass User. ",
            "Activ output User. ", //id=15
            "Wireless smoke. ",
            "Delay zn alarm. ",
            "signal weak1. ",
            "Signal weak1. ",
            "Signal weak1. ", //id=20
            "Signal weak1. ",
            "Button on remote. ",
            "Button on remote. ",
            "Fire Delay on. ",
            "N/A", //id=25
            "Software. ",
            "Bus module event. ",
            "StayD pass. ",
            "Arming user ", //id=29
            "Special arming. ",
            "Disarming user ",
            "Disarm after alarm. ", //id=32
            "Cancelled user. ",
            "Special disarm. ", //id=34
            "Zn bypassed. ",
            "Zn alarm. ",
            "Fire alarm. ",
            "Zn restore. ",
            "Fire restore. ",
            "Special alarm. ",
            "Shutdown Zn ",
            "Tamper Zn",
            "Tamper ok. Zn",
            "Trouble. ",
            "Trouble restore. ",
            "Bus/Wireless TBL. ",
            "Bus/Wireless ok. ",
            "Special. ",
            "Low battery zn. ",
            "Battery zn restore. ",
            "Zone super TBL. ",
            "Zone super ok. ",
            "Wireless module TBL. ",
            "Wireless module ok. ",
            "Wireless tamper TBL. ",
            "Wireless tamper ok. ",
            "Non-medical alarm. ",
            "Zone forced. ",
            "Zone included. ",
            "N/A. ", //id=60
            "N/A. ",
            "N/A. ",
            "N/A. ",
            "System Status. "
        )

    /**
     * 16 entries for group 2, 'Part status. '; indices 0 and 1 hold 'N/A'.
     */
    val events2 = arrayOf( //id2
        "N/A",
        "N/A",
        "Silent alarm",
        "Buzzer alarm",
        "Steady alarm",
        "Pulsed alarm",
        "Strobe",
        "Alarm stopped",
        "Squawk ON",
        "Squawk OFF",
        "Ground start",
        "Disarm partition",
        "Arm partition",
        "Entry delay on",
        "Exit delay on",
        "Pre-alarm delay"
    )

    /**
     * Four entries, 0 to 3, for group 3, 'Bell status. '.
     */
    val events3 = arrayOf( //id3
        "Bell OFF",
        "Bell ON",
        "Bell arm",
        "Bell disarm"
    )

    /**
     * 28 entries, 0 to 27, for group 6, 'Non-reportable. '. Indices 8 to 13 all begin with
     * 'Utility Key' and differ only in the trailing text, and 16 to 19 are 'N/A'.
     */
    val events6 = arrayOf( //id6
        "Telephone line TBL",
        "01 key pressed",
        "N/A",
        "Arm in stay",
        "Arm in sleep",
        "Arm in force",
        "Full arm in stay",
        "PC fail to communicate",
        "Utility Key ",
        "Utility Key ",
        "Utility Key pressed",
        "Utility Key",
        "Utility Key",
        "Utility Key",
        "Tamper alarm",
        "Supervision loss alarm",
        "N/A",
        "N/A",
        "N/A",
        "N/A",
        "Full arm when sleep",
        "Firmware upgrade",
        "N/A",
        "StayD mode activated",
        "StayD mode deactivated",
        "IP registration status change",
        "GPRS registration status change",
        "Armed with trouble(s)"
    )

    /**
     * 14 entries, 0 to 13, naming sources for group 26, 'Software. '; index 0 is the non-valid
     * source.
     */
    val events26 = arrayOf( //id26
        "Non-valid source ID",
        "WinLoad ",
        "WinLoad IP",
        "WinLoad GSM",
        "WinLoad modem",
        "NEware direct",
        "NEware through IP",
        "NEware through GSM",
        "NEware through modem",
        "IP100 direct",
        "VDMP3 direct",
        "Voice through GSM",
        "Remote access",
        "SMS through GSM"
    )

    /**
     * Four entries for group 27, 'Bus module event. '.
     */
    val events27 = arrayOf( //id27
        "bus module added",
        "bus module removed",
        "RF Module TBL",
        "RF Module ok"
    )

    /**
     * Seven entries, 0 to 6, for group 30, 'Special arming. '.
     */
    val events30 = arrayOf( //id30
        "Auto-arming",
        "Late to close",
        "No movement",
        "Partial arming",
        "Quick arming",
        "WinLoad",
        "keyswitch"
    )

    /**
     * Eight entries for group 34, 'Special disarm. '; 'keyswitch' appears at both 5 and 7.
     */
    val events34 = arrayOf( //id34
        "Auto-arm cancelled",
        "WinLoad",
        "WinLoad after alarm",
        "cancelled through WinLoad",
        "Paramedical",
        "keyswitch",
        "keyswitch after an alarm",
        "keyswitch"
    )

    /**
     * Seven entries, 0 to 6, for group 40, 'Special alarm. '.
     */
    val events40 = arrayOf(
        "Panic",
        "medical",
        "Panic fire",
        "Recent closing",
        "Global shutdown",
        "Duress alarm",
        "Keypad lockout"
    )

    /**
     * 22 entries, 0 to 21, for group 44, 'Trouble. '. Index 0 is 'N/A', and 17 and 18 both read
     * 'IP module'.
     */
    val events44 = arrayOf(
        "N/A",
        "AC failure",
        "Battery failure",
        "Auxiliary current overload",
        "Bell current overload",
        "Bell off",
        "Clock loss",
        "Fire loop TBL",
        "Fail telephone #1",
        "Fail telephone #2",
        "Voice telephone ",//id=10
        "RF jamming",
        "GSM RF jamming",
        "GSM no service",
        "GSM supervision lost",
        "GPRS receiver 1",
        "GPRS receiver 2",
        "IP module",
        "IP module",
        "IP receiver1",
        "IP receiver2",//id=20
        "GSM/GPRS tamper"//id=21
    )

    /**
     * Serves group 45, 'Trouble restore. '. It shares positions 1 to 21 with events44 in shorter
     * wording, while index 0 is 'Telephone' here against 'N/A' there.
     */
    val events45 = arrayOf(
        "Telephone",
        "AC ",
        "Battery ",
        "Auxiliary ",
        "Bell current ",
        "Bell off",
        "Clock loss",
        "Fire loop ",
        "Fail telephone #1",
        "Fail telephone #2",
        "Voice telephone ",//id=10
        "RF jamming",
        "GSM RF jamming",
        "GSM no service",
        "GSM supervision lost",
        "GPRS receiver 1",
        "GPRS receiver 2",
        "IP module",
        "IP module",
        "IP receiver1",
        "IP receiver2",//id=20
        "GSM/GPRS tamper"//id=21
    )

    /**
     * Four entries for group 46, 'Bus/Wireless TBL. '.
     */
    val events46 = arrayOf(
        "module",
        "Tamper",
        "Power fail",
        "Battery failure"
    )

    /**
     * Serves group 47, 'Bus/Wireless ok. ', with the same four labels as events46. It is a
     * separate array, so editing one leaves the other unchanged.
     */
    val events47 = arrayOf(
        "module",
        "Tamper",
        "Power fail",
        "Battery failure"
    )

    /**
     * Nine entries, 0 to 8, for group 48, 'Special. '. The trailing comma after the last entry is
     * allowed in Kotlin and adds no element.
     */
    val events48 = arrayOf(
        "System power up",
        "Reporting test",
        "Software conn.",
        "Software disc.",
        "Installer in",
        "Installer exit",
        "Maintenance",
        "Maintenance exit",
        "Closing del. delay",//id=8
    )
}
