// Stand-in for the IAB Open Measurement SDK (OMID, package com.iab.omid.library.flipboard), which no
// registry here serves. No measurement service runs in this build: the SDK never becomes active, so the
// app creates no measurement sessions, and the session classes do nothing.
package com.iab.omid.library.flipboard

import android.content.Context

object Omid {
    private var active = false

    /** The real SDK starts its measurement service here; there is none to start. */
    @JvmStatic
    fun activate(context: Context) {
        active = false
    }

    @JvmStatic
    fun isActive(): Boolean = active
}

object ScriptInjector {
    /** Puts the measurement script at the start of the ad's HTML, as a script element. */
    @JvmStatic
    fun injectScriptContentIntoHtml(scriptContent: String, html: String): String =
        if (scriptContent.isEmpty()) html else "<script type=\"text/javascript\">$scriptContent</script>$html"
}
