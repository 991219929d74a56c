/*
 * Sets the shared needSaveLabel flag to true on each click of the attached view.
 */
package dps.software.paradroid.ui.zones

import android.view.View

import kotlin.jvm.internal.Ref

internal class SPzoneTestNeedSaveLabelListener(private val needSaveLabel: Ref.BooleanRef) :
        View.OnClickListener {
    override fun onClick(it: View) {
        // set here the needSave
        needSaveLabel.element = true

    }
}
