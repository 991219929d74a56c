package kotlinx.coroutines.scheduling

import kotlinx.coroutines.internal.LockFreeTaskQueue
import kotlinx.coroutines.internal.LockFreeTaskQueueCore

internal open class GlobalQueue : LockFreeTaskQueue<Task>(singleConsumer = false) {
    /**
     * Returns [PROBABLY_BLOCKING] task from head of this queue,
     * or `null` if no such task exists.
     */
    open fun removeFirstBlockingModeOrNull(): Task? {
        // Retries against the next core whenever the current one turns out frozen.
        while (true) {
            val cur = _cur.value
            var result: Any? = null
            while (true) {
                val state = cur._state.value
                // frozen bit set: the core has to be replaced by the next one
                if ((state and 0x1000000000000000L) != 0L) {
                    result = LockFreeTaskQueueCore.REMOVE_FROZEN
                    break
                }
                // head and tail indices are packed into the state word
                val head = ((state and 0x3fffffffL) shr 0).toInt()
                val tail = ((state and 0xfffffffc0000000L) shr 30).toInt()
                // Equal indices under the mask mean there is nothing to take.
                if ((tail and cur.mask) == (head and cur.mask)) {
                    result = null
                    break
                }
                val element = cur.array.get(cur.mask and head)
                // The slot is claimed but not yet written; with several consumers the state is
                // re-read and tried again.
                if (element == null) {
                    if (cur.singleConsumer) {
                        result = null
                        break
                    }
                    continue
                }
                if (element is LockFreeTaskQueueCore.Placeholder) {
                    result = null
                    break
                }
                val task = element as Task
                // Only a blocking task at the head is taken; any other head task stays queued and
                // null is returned.
                if (task.mode != TaskMode.PROBABLY_BLOCKING) {
                    result = null
                    break
                }
                val newHead = (head + 1) and 0x3fffffff
                if (cur._state.compareAndSet(state, LockFreeTaskQueueCore.updateHead(state, newHead))) {
                    // Cleared only after the head has moved, so the array no longer holds the
                    // removed task.
                    cur.array.set(cur.mask and head, null)
                } else {
                    if (!cur.singleConsumer) {
                        continue
                    }
                    var slowCur: LockFreeTaskQueueCore<Task>? = cur
                    do {
                        slowCur = slowCur!!.removeSlowPath(head, newHead)
                    } while (slowCur != null)
                }
                result = element
                break
            }
            if (result !== LockFreeTaskQueueCore.REMOVE_FROZEN) {
                return result as Task?
            }
            // Losing this race is harmless, since the outer loop re-reads the current core.
            _cur.compareAndSet(cur, cur.next())
        }
    }
}
