package dps.software.paradroid

import kotlinx.coroutines.Job

var  TAG = "my"
    /**
     * Readable from anywhere, but only this file can reassign it.
     */
    private set

var keepPanelOnlineJoba: Job? = null

val gg = GlobalFunnys()
val port2026 = Port2026()
val tcp = HandleTCP()
