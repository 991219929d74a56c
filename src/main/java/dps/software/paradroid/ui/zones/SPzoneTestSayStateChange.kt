package dps.software.paradroid.ui.zones

import kotlin.jvm.internal.Ref

/**
 * Says the change of state of the zone on test (1 closed, 2 open, 3 tampered),
 * and repeats a reminder when the state stays the same.
 */
internal class SPzoneTestSayStateChange(
    private val wasPlayed: Ref.IntRef,
    private val sayText: Ref.ObjectRef<String?>,
    private val mySayText: SPzoneTestSpeakText,
    private val repeatCounter: Ref.IntRef
) : Function1<Int, Unit> {

    override fun invoke(isOpen: Int) {

        // Values other than 1, 2 or 3 leave the previous text unchanged before it is spoken.
        if (isOpen != wasPlayed.element) {

            when (isOpen) {
                1 -> sayText.element = "closed"
                2 -> sayText.element = "open"
                3 -> sayText.element = "tampered"
            }

            mySayText(sayText.element!!)

            wasPlayed.element = isOpen
            // this way the counter will start to count again after a new state was said
            repeatCounter.element = 0

        } else {
            // the repeat counter starts to count and says that the zone is still
            // in the same state after X counts
            repeatCounter.element++
            when (repeatCounter.element) {
                // Each reminder fires once, at 50, 100 and 200 unchanged calls; after 200 the
                // counter keeps rising silently.
                50 -> mySayText("still ${sayText.element}")
                100 -> mySayText("nothing changed")
                200 -> mySayText("zone still ${sayText.element}")
            }
        }
    }
}
