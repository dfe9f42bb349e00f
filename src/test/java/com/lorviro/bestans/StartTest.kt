/*
 * Follows a first launch from the manifest's launcher activity through the introduction to
 * sign-up, and prints the visible views of each screen to standard output. show starts at the
 * content root, and print walks the view tree depth-first, adding two spaces of indent per level.
 * A view that is not VISIBLE is skipped together with all its children.
 */
package com.lorviro.bestans

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: the manifest's application and launcher on the sample data; prints each screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun firstRunShowsIntroductionWhoseOkOpensSignUp() {
        val context = TestHost.setUp()
        // The launcher class is read from the manifest rather than named, so the test follows
        // whatever activity launches first.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Android does not start an activity that finished in onCreate, so only create() is run.
        @Suppress("UNCHECKED_CAST")
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .create().get()
        val introIntent = shadowOf(launcher).nextStartedActivity
        assertEquals(IntroductionActivity::class.java.name, introIntent.component!!.className)

        val intro = Robolectric.buildActivity(IntroductionActivity::class.java, introIntent).setup().get()
        show(intro)
        intro.findViewById<View>(R.id.okButton).performClick()
        val signUpIntent = shadowOf(intro).nextStartedActivity
        assertEquals(SignUpActivity::class.java.name, signUpIntent.component!!.className)
        show(Robolectric.buildActivity(SignUpActivity::class.java, signUpIntent).setup().get())
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        print(activity.findViewById(android.R.id.content), "")
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // Only ids from the app's own resources, whose top byte is 0x7f, get a name; framework ids
        // and NO_ID print none.
        val id = if (view.id != View.NO_ID && view.id ushr 24 == 0x7f) "#" + view.resources.getResourceEntryName(view.id) else ""
        val text = if (view is TextView && view.text.isNotEmpty()) " \"${view.text}\"" else ""
        // A line is printed only for a view with an app id or text, but the children of views that
        // print nothing are still walked.
        if (id.isNotEmpty() || text.isNotEmpty()) println("$indent${view.javaClass.simpleName} $id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
