package app.knotwork.android

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.knotwork.android.presentation.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts MainActivity and prints every text on its screen in order. `-Djournal=FILE` seeds the journal store with
 * FILE's JSON; `-Dshare=TEXT` starts it with a share intent and prints the chat-entry queue too.
 */
@RunWith(RobolectricTestRunner::class)
class ShowScreen {
    @Test
    fun show() {
        System.getProperty("journal")?.let {
            RuntimeEnvironment.getApplication().getSharedPreferences("journal", 0).edit().putString("journal", File(it).readText()).commit()
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("share")?.let { intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println(texts(activity.window.decorView).joinToString("\n"))
        if (System.getProperty("share") != null) println("[chat-entry queue: ${activity.chatEntryQueue.pending.value.map { it.text }}]")
    }

    companion object {
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
