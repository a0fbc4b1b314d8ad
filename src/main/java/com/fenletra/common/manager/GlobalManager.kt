package com.fenletra.common.manager

object GlobalManager {
    /**
     * Local clock less the server's, in ms; 0 while the server's time is unknown.
     */
    @Volatile
    var timeDiffOrDef: Long = 0L
}
