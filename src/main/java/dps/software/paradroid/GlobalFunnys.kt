/*
 * Holds process-wide connection and panel state, shared through the top-level gg instance,
 * together with stateless helpers that convert between bytes and display or hex strings.
 * MainActivity fills the panel fields during the connect handshake and reads them again when
 * polling and disconnecting. coloringOptions paints a layout's children from a bit mask.
 */
package dps.software.paradroid

import android.widget.LinearLayout

import java.net.InetAddress

class GlobalFunnys {
    var panelSnInt = 0
    var remoteHost = "192.168.4.1"
    /**
     * Resolved once, when the object is built; since it is a val, later changes to remoteHost do
     * not update it.
     */
    val ia: InetAddress = InetAddress.getByName(remoteHost)
    val mainTCPport = 2025
    val messengerTCPport = 2026
    var espPanelType = 0
    var  intPanelType = 0
    var partitonsInt = 0
    var strPanelName = ""
    var pcPass0: Byte = 0
    var pcPass1: Byte = 0
    var panelCrypto = false
    var evoSpeedOK = false
    var panelVersion0: Byte = 0
    var panelVersion1: Byte = 0
    var panelOnline = false
    var panelSnStr = ""
    var pcPassString = ""
    var panelIDstring = ""
    var tcpIsBusy = true
    var first4bytesAtInit2 = ""
    var evoTimeStr = ""
    var neEvoInstallerStr = ""
    var neEvoEOLstr = ""
    var neEvoATZstr = ""
    var neEvoTamperStr = ""
    var neEvoDilerStr = ""
    var neEvoAccessStr = ""
    var initHeaderAra =  ByteArray(0)
    var itIsDisconnect = false
    var transmissionError  = false
    var atzOn = false
    var panelTypeFromInit = 0
    val zoneTypeStrArra = arrayOf("Disable","Entry delay 1","Entry delay 2","Follow","Instant","24 hr. buzzer","24 hr. burglary","24 hr. hold-up",
        "24 hr. gas","24 hr. heat","24 hr. water","24 hr. freeze","Delayed 24 hr. fire","Standard 24 hr. fire","Stay delay 1","Stay delay 2")


    /**
     * Each bit of the byte, lowest first, gives one character: its area number when the bit is
     * set, '*' when it is clear. For example, 0x05 (bits 0 and 2 set) gives "1*3*****".
     */
    fun getStrFromAreasUByte(temp_Ubyte :UByte):  String{
        var stA1 = "*"
        var stA2 = "*"
        var stA3 = "*"
        var stA4 = "*"
        var stA5 = "*"
        var stA6 = "*"
        var stA7 = "*"
        var stA8 = "*"
        if (temp_Ubyte and 0x01u != 0.toUByte()){stA1 = "1"}
        if (temp_Ubyte and 0x02u != 0.toUByte()){stA2 = "2"}
        if (temp_Ubyte and 0x04u != 0.toUByte()){stA3 = "3"}
        if (temp_Ubyte and 0x08u != 0.toUByte()){stA4 = "4"}
        if (temp_Ubyte and 0x10u != 0.toUByte()){stA5 = "5"}
        if (temp_Ubyte and 0x20u != 0.toUByte()){stA6 = "6"}
        if (temp_Ubyte and 0x40u != 0.toUByte()){stA7 = "7"}
        if (temp_Ubyte and 0x80u != 0.toUByte()){stA8 = "8"}

       return String.format("%s%s%s%s%s%s%s%s",stA1,stA2,stA3,stA4,stA5,stA6,stA7,stA8)
    }

     // every '0' is read as 'A' before the three hex pairs are parsed
     fun bytesAraFrom6charString(strga : String): ByteArray{
        var tempa =  ByteArray(3)
        val newStr =  strga.replace("0", "A")
        val firsr2chars = newStr.take(2)
        // The middle pair always comes from characters 2 and 3, so the input needs at least four
        // characters or substring throws. The last pair is always the final two characters, so
        // with no zeros "12AB3F" gives 0x12, 0xAB, 0x3F.
        val second2chars = newStr.substring(2..3)
        val third2chars = newStr.takeLast(2)
        tempa[0] = firsr2chars.toUByte(16).toByte()
        tempa[1] = second2chars.toUByte(16).toByte()
        tempa[2] = third2chars.toUByte(16).toByte()

        return tempa
    }
    fun  makeByteArayFom3Bytes(strga : String): ByteArray{
        var tempa =  ByteArray(3)
        val firsr2chars = strga.take(2)
        val second2chars = strga.substring(2..3)
        val third2chars = strga.takeLast(2)
        // Each pair is parsed as a signed decimal number, so "101112" gives 10, 11, 12. A pair
        // that is not decimal, or lies outside -128..127, throws NumberFormatException.
        tempa[0] = firsr2chars.toByte()
        tempa[1] = second2chars.toByte()
        tempa[2] = third2chars.toByte()

        return tempa
    }

    fun stringFromHexArray(bytes: ByteArray,): String {
        // Each byte becomes two uppercase hex digits, with negative bytes printed as their
        // unsigned value; for example, bytes 0x0A and -1 give "0AFF".
        return bytes.joinToString("") { String.format("%02X", it) }
    }

    fun byteArrayFromHexString(hexString: String): ByteArray {
        fun hexCharToInt(hexChar: Char): Int {
            val digit = Character.digit(hexChar, 16)
            if (digit == -1) {
                throw IllegalArgumentException("Invalid Hexadecimal Character: $hexChar")
            }
            return digit
        }
        fun hexToByte(hexString: String): Byte {
            val firstDigit = hexCharToInt(hexString[0])
            val secondDigit = hexCharToInt(hexString[1])
            return ((firstDigit shl 4) + secondDigit).toByte()
        }

        // An odd length is rejected before any parsing. Each pair then fills one byte, high digit
        // first, and both letter cases are accepted; for example, "1aF0" gives 0x1A and 0xF0.
        if (hexString.length % 2 == 1) {
            throw IllegalArgumentException("Invalid hexadecimal String supplied.")
        }
        val bytes = ByteArray(hexString.length / 2)
        var i = 0
        while (i < hexString.length) {
            bytes[i / 2] = hexToByte(hexString.substring(i, i + 2))
            i += 2
        }
        return bytes
    }

    // child i (from 1 on) is bordered when bit i-1 of optionBits is set
    fun coloringOptions(optionBits : Int, option_layout : LinearLayout){
        val childCount = option_layout.childCount
        var compare = 1
        for(i in 1 until   childCount  ){
            val subChildes = option_layout.getChildAt(i)
            // For example, optionBits 5 borders children 1 and 3 and gives child 2 a white
            // background. Child 0 is never touched.
            if((optionBits and compare) > 0) {
                subChildes.setBackgroundResource(R.drawable.textview_border)
            }else{
                subChildes.setBackgroundResource(R.color.my_white)
            }
            compare = compare shl 1
        }
    }

}
