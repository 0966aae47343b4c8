/*
 * Robolectric tests for the extension helpers in this package, covering flow error handling, a
 * countdown that reports ticks and a finish, layout params built from a view's parent, dp and sp
 * conversion, click throttling and ViewModel creation for fragments and activities. Tests that
 * depend on posted work or delays drive Robolectric's paused main looper by hand. This lets them
 * run callbacks and move time forward on demand, so every step can be checked in a fixed order.
 */
package zone.yusei.godvip.base.ext.util

import android.app.Activity
import android.app.Application
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import java.time.Duration
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A minimal AndroidViewModel subclass, so createAndroidVM has a concrete class with an Application
 * constructor to build.
 */
class VM(app: Application) : AndroidViewModel(app)

@RunWith(RobolectricTestRunner::class)
class UtilsktxTest {
    /**
     * Emits 1 before throwing. This lets tests check that values sent before an error still arrive
     * and that the error reaches the handler with message "up".
     */
    private val failing = flow { emit(1); throw IllegalStateException("up") }

    @Test fun catchError() = runBlocking {
        // A flow that ends normally must pass through unchanged and never call the handler, which
        // fail() would catch.
        assertEquals(listOf(1, 2), flowOf(1, 2).catchError { fail() }.toList())
        var caught: Throwable? = null
        assertEquals(listOf(1), failing.catchError { caught = it }.toList())
        assertEquals("up", caught?.message)
    }

    @Test fun next() = runBlocking {
        val got = mutableListOf<Int>()
        flowOf(1, 2).next { got += it }
        // The exception from failing must not escape next, and its 1 is still collected, so the
        // list ends as [1, 2, 1].
        failing.next { got += it }
        assertEquals(listOf(1, 2, 1), got)
    }

    @Test fun countDownCoroutines() {
        // Each case pairs a total with its expected ticks: 2 gives 2, 1, 0, and -1 gives none.
        // Both cases must call the finish callback exactly once.
        for ((total, ticks) in listOf(2 to listOf(2, 1, 0), -1 to listOf())) {
            val got = mutableListOf<Int>()
            var finished = 0
            countDownCoroutines(total, { got += it }, { finished++ })
            // Idles the main looper so posted callbacks run, sleeping between passes. It stops
            // after 10 seconds so a missing finish fails the asserts instead of hanging.
            val end = System.currentTimeMillis() + 10_000
            while (finished == 0 && System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idle(); Thread.sleep(10)
            }
            assertEquals(ticks, got)
            assertEquals(1, finished)
        }
    }

    @Test fun generateLayoutParams() {
        val c = RuntimeEnvironment.getApplication()
        // Each parent is expected to produce its own LayoutParams class, except GridLayout, which
        // is expected to give plain ViewGroup.LayoutParams.
        for ((parent, type) in listOf(
            LinearLayout(c) to LinearLayout.LayoutParams::class.java,
            RelativeLayout(c) to RelativeLayout.LayoutParams::class.java,
            FrameLayout(c) to FrameLayout.LayoutParams::class.java,
            ConstraintLayout(c) to ConstraintLayout.LayoutParams::class.java,
            GridLayout(c) to ViewGroup.LayoutParams::class.java
        )) {
            val view = View(c).also { parent.addView(it) }
            val params = view.generateLayoutParams(3, 4)!!
            assertEquals(type, params.javaClass)
            assertEquals(3 to 4, params.width to params.height)
        }
        // A supplied factory's result is returned as is, while a view with no parent and no
        // factory gives null.
        val own = ViewGroup.LayoutParams(5, 6)
        assertSame(own, View(c).generateLayoutParams(3, 4) { _, _ -> own })
        assertNull(View(c).generateLayoutParams(3, 4))
    }

    /**
     * xxhdpi means density 3 and Robolectric's default font scale of 1, so 2 gives 6 for both dp
     * and sp, and 1.5f gives 4.5f.
     */
    @Config(qualifiers = "xxhdpi")
    @Test fun dpAndSp() {
        assertEquals(listOf(6, 6), listOf(2.dp, 2.sp))
        assertEquals(listOf(4.5f, 4.5f), listOf(1.5f.dp, 1.5f.sp))
    }

    @Test fun setThrottleListener() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity).also { activity.setContentView(it) }
        var clicks = 0
        // The first click disables the view for 500 ms. It is still disabled at 499 ms and
        // clickable again only at 500, which pins the boundary exactly.
        view.setThrottleListener(500) { clicks++ }
        view.performClick()
        assertEquals(1, clicks)
        assertFalse(view.isClickable)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499))
        assertFalse(view.isClickable)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(view.isClickable)
    }

    /**
     * Calls on the same fragment return one cached instance, another fragment gets its own, and a
     * fragment never added to an activity throws.
     */
    @Test fun fragmentCreateAndroidVM() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val (a, b) = List(2) { Fragment() }
        activity.supportFragmentManager.beginTransaction().add(a, "a").add(b, "b").commitNow()
        val vm = a.createAndroidVM(VM::class.java)
        assertSame(vm, a.createAndroidVM(VM::class.java))
        assertNotSame(vm, b.createAndroidVM(VM::class.java))
        val e = assertThrows(Exception::class.java) { Fragment().createAndroidVM(VM::class.java) }
        assertEquals("", e.message)
    }

    @Test fun activityCreateAndroidVM() {
        // These activities are built without setup(), yet each still caches its own instance.
        val (a, b) = List(2) { Robolectric.buildActivity(AppCompatActivity::class.java).get() }
        val vm = a.createAndroidVM(VM::class.java)
        assertSame(vm, a.createAndroidVM(VM::class.java))
        assertNotSame(vm, b.createAndroidVM(VM::class.java))
    }
}
