/*
 * Starts MainActivity under Robolectric and checks the text it shows for a journal of automation
 * requests, kept as JSON in the "journal" preferences. It also checks how intents and lifecycle
 * changes reach the activity. record replaces the whole journal, with optional top-level fields
 * ahead of "entries". e builds one entry stamped ago milliseconds before now.
 */
package unnamed

import android.content.Intent
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import app.knotwork.android.ShowScreen
import app.knotwork.android.presentation.ui.MainActivity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val now = System.currentTimeMillis()
    private val run = "app.knotwork.android.action.RUN_PIPELINE"

    private fun record(on: String, vararg entries: String) = RuntimeEnvironment.getApplication().getSharedPreferences("journal", 0)
        .edit().putString("journal", """{$on"entries":[${entries.joinToString(",")}]}""").commit()

    private fun e(id: String, ago: Long, outcome: String, more: String = "", action: String = run) =
        """{"id":"$id","timestamp":${now - ago},"action":"$action","outcome":"$outcome"$more}"""

    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Formats the local time as zero-padded HH:mm, such as "07:05".
     */
    private fun clock(ago: Long) = Instant.ofEpochMilli(now - ago).atZone(ZoneId.systemDefault()).let { "%02d:%02d".format(it.hour, it.minute) }

    private fun share(text: CharSequence) = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)

    @Test
    fun screenShowsJournalByDayAndFollowsTheStore() {
        val activity = start().get()
        assertTrue(ShowScreen.texts(activity.window.decorView).containsAll(listOf("Automation is off", "No requests yet")))
        // The journal is written only after the activity is up, so the screen must follow the
        // store. Collecting garbage first would clear a change listener that nothing else
        // references, since SharedPreferences holds its listeners weakly.
        System.gc()
        val week = 7 * 86_400_000L
        // The entries are 1 s, one week and one day old, out of order. The screen is expected to
        // group them under Today, Yesterday and the weekday date, newest first, with "running"
        // shown as Accepted.
        record(""""enabled":true,"boundSurface":"Tasker",""", e("a", 1_000, "running"), e("b", week, "failed"), e("c", 86_400_000, "completed"))
        val texts = ShowScreen.texts(activity.window.decorView)
        val lastWeek = DateTimeFormatter.ofPattern("EEE d MMM", Locale.US).format(Instant.ofEpochMilli(now - week).atZone(ZoneId.systemDefault()))
        val days = listOf("Today", "Accepted · Just now\nRunning", "Yesterday", "Completed · ${clock(86_400_000)}\nRun completed", lastWeek)
        assertEquals(days, texts.filter { it in days })
        assertTrue(texts.containsAll(listOf("Automation is on", "Tasker")) && "No requests yet" !in texts)
    }

    @Test
    fun intentsReachTheChatEntryQueue() {
        // The bold span is dropped: only the plain "hello" reaches the queue, and the MAIN intent
        // adds nothing.
        val controller = start(share(SpannableString("hello").apply { setSpan(StyleSpan(Typeface.BOLD), 0, 4, 0) }))
        controller.newIntent(Intent(Intent.ACTION_MAIN)).newIntent(share("again"))
        assertEquals(listOf("hello", "again"), controller.get().chatEntryQueue.pending.value.map { it.text })
    }

    @Test
    fun firstLifecycleEventAfterResetIsDropped() {
        val controller = start()
        val sink = controller.get().screenEventSink.last
        assertTrue(sink.value is ScreenShown)
        // A new intent between pause and resume leaves ScreenIdle instead of ScreenShown. The next
        // plain pause and resume shows ScreenShown again.
        controller.pause().newIntent(Intent()).resume()
        assertEquals(ScreenIdle, sink.value)
        controller.pause().resume()
        assertTrue(sink.value is ScreenShown)
    }

    @Test
    fun rowsMapOutcomesTargetsSendersAndTimes() {
        val name = "n".repeat(45)
        // Target ids are cut to 8 characters and names and request ids to 40, each with an
        // ellipsis. A verified sender is shown over a claimed one, a blank request id is left out,
        // a count shows as its own "×3", and a non-default action is listed.
        record(
            "",
            e("1", 10_000, "running", ""","targetId":"0123456789","attestedSender":"com.a","claimedSender":"com.b","requestId":"r1""""),
            e("2", 330_000, "completed", ""","targetId":"abcdefgh","claimedSender":"com.c","requestId":"  ","count":3"""),
            e("3", 7_200_000, "failed", ""","targetName":"$name","requestId":"${"r".repeat(41)}"""", "com.x.CUSTOM"),
            e("4", 7_300_000, "rejected", ""","reason":"RATE_LIMITED""""),
            e("5", 7_400_000, "blocked", ""","reason":"RETURN_PACKAGE_MISMATCH""""),
        )
        val texts = ShowScreen.texts(start().get().window.decorView)
        // 5.5 minutes reads "5 min ago" and 10 s reads "Just now", while the two-hour-old entries
        // show a clock time.
        val rows = listOf(
            "Accepted · Just now\nRunning\nTarget: Pipeline 01234567…\ncom.a (verified)\nRequest: r1",
            "Completed · 5 min ago\nRun completed\nTarget: Pipeline abcdefgh\ncom.c (claimed)",
            "×3",
            "Failed · ${clock(7_200_000)}\nRun failed\nTarget: ${name.take(40)}…\nAction: com.x.CUSTOM\nRequest: ${"r".repeat(40)}…",
            "Rejected · ${clock(7_300_000)}\nThe request was not valid.\nToo many requests",
            "Blocked · ${clock(7_400_000)}\nThe request was not allowed.\nReturn package mismatch\nThe reply goes only to the sender.",
        )
        assertEquals(rows, texts.filter { it in rows })
    }
}
