package app.events

import app.util.DisplayUtil
import h.a.a.b.j_2
import h.a.a.c.c

  /**
   * Only errors are acted on, and only printed in debug builds; other callbacks are ignored.
   */
  class LoggingObserver<T>: j_2<T> {
    override fun c(e: Throwable) {
      if (DisplayUtil.isDebug) {
        e.printStackTrace()
      }
    }

    override fun a(t: T) {
    }

    override fun b() {
    }

    override fun d(d: c) {
    }
  }
