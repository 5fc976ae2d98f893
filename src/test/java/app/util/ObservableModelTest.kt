package app.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ObservableModelTest {
    private class Model : ObservableModel<Model, String, Any?>()

    @Test
    fun anObserverMayRemoveItselfWhileBeingToldAndHearsNothingMore() {
        val model = Model()
        val heard = mutableListOf<String>()
        val once = object : Observer<Model, String, Any?> {
            override fun update(observable: Model, msg: String, obj: Any?) {
                heard += "once:$msg"
                observable.removeObserver(this)
            }
        }
        val always = object : Observer<Model, String, Any?> {
            override fun update(observable: Model, msg: String, obj: Any?) {
                heard += "always:$msg:$obj"
            }
        }
        model.addObserver(once)
        model.addObserver(always)
        model.addObserver(always)

        model.notifyObservers("start", 1)
        model.notifyObservers("end", null)

        assertEquals(listOf("once:start", "always:start:1", "always:end:null"), heard)
        assertEquals(1, model.observerCount())
    }
}
