// Stand-in for the stkouyu speech-evaluation engine (not served by any registry here): only the members this app calls, written from its callers.
package com.stkouyu.listener

/** Told, on the thread that calls initEngine, when initialisation starts and how it ends. */
interface OnInitEngineListener {
    fun onStartInitEngine()

    fun onInitEngineSuccess()

    fun onInitEngineFailed()
}
