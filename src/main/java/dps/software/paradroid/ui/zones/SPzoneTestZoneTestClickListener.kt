package dps.software.paradroid.ui.zones

import android.view.View
import android.widget.TextView

import dps.software.paradroid.R

import kotlin.jvm.internal.Ref

/**
 * when a zone is clicked, that becomes the zone for test
 *
 */
internal class SPzoneTestZoneTestClickListener(
        private val spZoneTest: SPzoneTest,
        private val zoneNumber: Ref.IntRef,
        private val wasPlayed: Ref.IntRef,
        private val root: Ref.ObjectRef<View?>,
        private val needShowLabel: Ref.BooleanRef
) : View.OnClickListener {


    override fun onClick(it: View) {

        zoneNumber.element = 0 // the index of the array starts at zero.
        // The zone ID on the UI is +1

        spZoneTest.needVoice = BooleanArray(32) { false }
        // 0 matches none of the states 1 to 3, so the next state reported is always announced.
        wasPlayed.element = 0

        // A fresh 32-entry array leaves only the chosen zone voiced; the index must stay below 32.
        spZoneTest.needVoice[zoneNumber.element] = true

        // display text that we are on test
        val textViewZoneOnTest = root.element!!.findViewById<TextView>(R.id.text_zone_on_test)

        // Shows the index plus one, e.g. index 0 gives "Zone 01 on test".
        textViewZoneOnTest.text = "Zone 0%d on test".format(zoneNumber.element + 1)


        // set show ZoneOnTest
        needShowLabel.element = true
    }
}
