package dps.software.paradroid.ui.global

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp
import dps.software.paradroid.ui.ModuleTypesArray

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// scans which modules are in the panel and lists their serials and types
class NE96modules: Fragment(){

    val TAG = "my"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.evo_modules, container, false)

        if(gg.panelOnline){
            val xMa = activity as MainActivity
            // The panel loop is paused before the module blocks are read and restarted when they
            // are done or the view goes. It is touched only when the panel is online.
            xMa.stopKeepPanelLoop()
            var client_address = 0x7C42  // address of the first module block
            val modulesDict = ModuleTypesArray().modulesDict  // get the modules type names

            val myParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT)  // new rows fill the table width
            var insert_at_row_number: Int = 2  // table row index where new rows are inserted
            var last_module = 7
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main){ try {
                for (blockNr in  0..15){
                    // the last block holds one entry less
                    if (blockNr == 15){
                        last_module=6
                    }
                    val rbuffer = tcp.sendAndGetSP(client_address)   // reads module serials and type
                    // Each block is 0x20 bytes, so the 16 reads cover 0x7C42 through 0x7E22.
                    client_address += 0x20
                    // A block whose bytes, read unsigned, sum to zero is skipped without adding rows.
                    if(rbuffer.sumOf { it.toUByte().toInt() }!=0){
                        // 8 entries of 4 bytes fill one 0x20 block, so 16 blocks give 127 entries
                        // in all.
                        for(i in  0..last_module){
                            val newRow:View = inflater.inflate(R.layout.blank_modules_add_row, container, false)
                            val global_tab =  newRow.findViewById<TableLayout>(R.id.new_global_layout)
                            // The serial is read big-endian: bytes 12 34 56 78 give 0x12345678.
                            var M_ser = ((rbuffer[i*4].toInt() and 0xff shl 24)
                                    or (rbuffer[i*4+1].toInt() and 0xff shl 16)
                                    or (rbuffer[i*4+2].toInt() and 0xff shl 8)
                                    or (rbuffer[i*4+3].toInt() and 0xff))
                            // A zero serial marks an empty slot and gets no row.
                            if (M_ser != 0){
                                global_tab.findViewById<TextView>(R.id.new_serial_A).text = String.format("%02X%02X%02X%02X", rbuffer[i*4].toInt() and 0xff, rbuffer[i*4+1].toInt() and 0xff, rbuffer[i*4+2].toInt() and 0xff, rbuffer[i*4+3].toInt() and 0xff)
                                // The type comes from the serial's first byte. getValue throws if
                                // that byte has no entry in the dictionary.
                                val modRef = modulesDict.getValue(rbuffer[i*4].toInt() and 0xff)
                                global_tab.findViewById<TextView>(R.id.new_module_A).text = modRef[0] as String
                                // Rows go in from row index 2 onward, in the order they are read.
                                view!!.findViewById<TableLayout>(R.id.main_global_table_layout).addView(global_tab, insert_at_row_number, myParams)
                                insert_at_row_number ++
                            }
                        }
                    }
                }
            } finally { xMa.startKeepPanelLoop() } }
        }else Toast.makeText(activity, "Panel Offline", Toast.LENGTH_LONG).show()
        return root
    }
}
