/*
 * Shows configuration values read from the EVO panel over tcp: four digit-style account codes, GSM
 * area names, a profile number, APN, user and password text, and two WAN addresses with ports.
 * When the view is created and gg.panelOnline is set, the activity's keep-panel loop is stopped
 * and six tcp.sendAndGetEVO calls run one after another in a coroutine tied to the view lifecycle.
 * Each reply is cut into fixed byte slices that fill TextViews. A finally block restarts the loop,
 * and onDestroyView clears gg.tcpIsBusy.
 */
package dps.software.paradroid.ui.ip_spc

import android.os.Bundle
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
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no panel data between views; every value is fetched again each time the view is created.
 */
class EVOip : Fragment() {
    
    val TAG = "my";
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.evo_ip_pcs, container, false)
        return root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The online flag is checked only once, here, and not again between the reads below.
        if(gg.panelOnline)
        {
            
            // The cast throws ClassCastException if the fragment is hosted by any activity other
            // than MainActivity.
            val parentAcvity = activity as MainActivity;
            // The keep-panel loop is paused while these reads run. It is restarted after the last
            // read below, or when the view goes.
            parentAcvity.stopKeepPanelLoop();

            // Runs on Main so every TextView update happens on the UI thread, and ends with the view.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {
                // acc1..acc8, two bytes every four
                var recvData =  tcp.sendAndGetEVO(addr2Bytes = 0x6C6E, dataOrBackLena = ubyteArrayOf(32u));
                // Kotlin ranges are inclusive, so 0..1 is two bytes. Account n starts at offset
                // 4*(n-1), so account 8 reads 28..29. A reply shorter than 30 bytes makes
                // sliceArray throw, which ends the coroutine, but the finally block still restarts
                // the loop.
                var str = gg.stringFromHexArray(recvData.sliceArray(0..1));
                requireView().findViewById<TextView>(R.id.evo_ip_acc1).text         = String.format("%d: %s",1,str);
                str = gg.stringFromHexArray(recvData.sliceArray(4..5));
                requireView().findViewById<TextView>(R.id.evo_ip_acc2).text         = String.format("%d: %s",2,str);
                str = gg.stringFromHexArray(recvData.sliceArray(8..9));
                requireView().findViewById<TextView>(R.id.evo_ip_acc3).text         = String.format("%d: %s",3,str);
                str = gg.stringFromHexArray(recvData.sliceArray(12..13));
                requireView().findViewById<TextView>(R.id.evo_ip_acc4).text         = String.format("%d: %s",4,str);
                str = gg.stringFromHexArray(recvData.sliceArray(16..17));
                requireView().findViewById<TextView>(R.id.evo_ip_acc5).text         = String.format("%d: %s",5,str);
                str = gg.stringFromHexArray(recvData.sliceArray(20..21));
                requireView().findViewById<TextView>(R.id.evo_ip_acc6).text         = String.format("%d: %s",6,str);
                str = gg.stringFromHexArray(recvData.sliceArray(24..25));
                requireView().findViewById<TextView>(R.id.evo_ip_acc7).text         = String.format("%d: %s",7,str);
                str = gg.stringFromHexArray(recvData.sliceArray(28..29));
                requireView().findViewById<TextView>(R.id.evo_ip_acc8).text         = String.format("%d: %s",8,str);

                //gsm 2950
                recvData =  tcp.sendAndGetEVO(addr2Bytes = 0x6B37, dataOrBackLena = ubyteArrayOf(8u));
                // Only byte 0 of the 8-byte reply is used, taken as unsigned before the area-name
                // lookup.
                requireView().findViewById<TextView>(R.id.evo_ip_gsm_2950).text     = gg.getStrFromAreasUByte(recvData[0].toUByte());

                // profile, gsm 2975
                recvData =  tcp.sendAndGetEVO(addr2Bytes = 0x6C49, dataOrBackLena = ubyteArrayOf(8u));
                // Byte 0 is shown as an unsigned decimal, so a signed byte of -1 appears as 255.
                // The area for gsm 2975 is taken from byte 4 of the same reply.
                requireView().findViewById<TextView>(R.id.evo_ip_profile).text      = recvData[0].toUByte().toString();
                requireView().findViewById<TextView>(R.id.evo_ip_gsm_2975).text     = gg.getStrFromAreasUByte(recvData[4].toUByte());

                // APN, login, password
                recvData =  tcp.sendAndGetEVO(addr2Bytes = 0x6B4B, dataOrBackLena = ubyteArrayOf(96u));
                // The 96-byte reply holds three fields, each split into two 16-byte halves that
                // are shown in separate views. The bytes are decoded as UTF-8 exactly as received.
                requireView().findViewById<TextView>(R.id.evo_ip_apn1).text         = recvData.sliceArray(0..15).toString(Charsets.UTF_8);
                requireView().findViewById<TextView>(R.id.evo_ip_apn2).text         = recvData.sliceArray(16..31).toString(Charsets.UTF_8);

                requireView().findViewById<TextView>(R.id.evo_ip_user1).text         = recvData.sliceArray(32..47).toString(Charsets.UTF_8);
                requireView().findViewById<TextView>(R.id.evo_ip_user2).text         = recvData.sliceArray(48..63).toString(Charsets.UTF_8);

                requireView().findViewById<TextView>(R.id.evo_ip_pass1).text         = recvData.sliceArray(64..79).toString(Charsets.UTF_8);
                requireView().findViewById<TextView>(R.id.evo_ip_pass2).text         = recvData.sliceArray(80..95).toString(Charsets.UTF_8);


                //WAN IP1
                recvData =  tcp.sendAndGetEVO(addr2Bytes = 0x6BF1, dataOrBackLena = ubyteArrayOf(40u));
                requireView().findViewById<TextView>(R.id.evo_ip_wan1).text         = String.format("%03d.%03d.%03d.%03d",
                                                                                    recvData[0].toUByte().toInt(),
                                                                                    recvData[1].toUByte().toInt(),
                                                                                    recvData[2].toUByte().toInt(),
                                                                                    recvData[3].toUByte().toInt()
                                                                                    );

                // Reads a big-endian port from bytes 16 and 17. For example, 0x1F and 0x90 give
                // 31*256+144 = 8080.
                requireView().findViewById<TextView>(R.id.evo_ip_wan1_port).text    = ((recvData[16].toUByte()*256u)+(recvData[17].toUByte())).toString();

                // Bytes 24..39 are sixteen bytes, the last of the 40 requested.
                requireView().findViewById<TextView>(R.id.evo_ip_pass).text         = gg.stringFromHexArray(recvData.sliceArray(24..39));



                //WAN IP2
                recvData =  tcp.sendAndGetEVO(addr2Bytes = 0x6C96, dataOrBackLena = ubyteArrayOf(18u));
                // Same layout as WAN IP1, but the 18-byte reply ends right after the port bytes at
                // 16..17.
                requireView().findViewById<TextView>(R.id.evo_ip_wan2).text         = String.format("%03d.%03d.%03d.%03d",
                        recvData[0].toUByte().toInt(),
                        recvData[1].toUByte().toInt(),
                        recvData[2].toUByte().toInt(),
                        recvData[3].toUByte().toInt()
                );

                requireView().findViewById<TextView>(R.id.evo_ip_wan2_port).text    = ((recvData[16].toUByte()*256u)+(recvData[17].toUByte())).toString();

            } finally { parentAcvity.startKeepPanelLoop(); } }// coroutine scope
        }// if panel online
        else
        {
            // When the panel is offline, the keep-panel loop is not stopped and no reads are sent.
            Toast.makeText(activity,"Panel Offline", Toast.LENGTH_LONG).show();
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The busy flag is cleared whenever the view is destroyed, whether or not the reads above
        // have finished.
        gg.tcpIsBusy = false;
    }
}
