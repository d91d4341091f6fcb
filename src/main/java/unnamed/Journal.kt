/*
 * Sorts items newest first by the time function in config and buckets them by local date in the
 * given zone. Each day is labelled today, yesterday or its date. Each item gets a time relative to
 * now: just now, minutes ago, or its clock time.
 */
package unnamed

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Groups journal items into days, newest first, each with its time relative to now. */
class JournalGrouperHolder {
    @JvmField var config: SeedConfig? = null

    fun group(entries: List<*>, now: Long, zone: ZoneId): List<JournalDayGroup> {
        // config must be set before group is called; left null, this throws NullPointerException.
        val time = config!!
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // groupBy keeps first-seen order, so after the descending sort days come newest first and
        // items within a day stay newest first.
        return entries.sortedByDescending(time).groupBy { Instant.ofEpochMilli(time(it)).atZone(zone).toLocalDate() }
            .map { (date, items) ->
                val day = when (date) {
                    today -> JournalToday
                    today.minusDays(1) -> JournalYesterday
                    else -> JournalDate(date)
                }
                JournalDayGroup(day, items.map {
                    // Under 60 000 ms is just now, under an hour is whole minutes rounded down
                    // (150 000 ms gives 2), later is the local hour and minute; a future timestamp
                    // gives a negative gap and counts as just now.
                    val ago = now - time(it)
                    val at = Instant.ofEpochMilli(time(it)).atZone(zone)
                    JournalEntry(it, when {
                        ago < 60_000 -> JustNow
                        ago < 3_600_000 -> MinutesAgo((ago / 60_000).toInt())
                        else -> ClockTime(HourMinute(at.hour, at.minute))
                    })
                })
            }
    }
}

/** The grouper's item time (epoch ms): the journal entry's timestamp. */
class SeedConfig(id: Byte) : (Any?) -> Long {
    /**
     * Only ExternalAutomationEntry items work here; any other item throws ClassCastException.
     */
    override fun invoke(item: Any?) = (item as ExternalAutomationEntry).timestamp
}

class JournalDayGroup(@JvmField val day: JournalDay, @JvmField val entries: List<JournalEntry>)

class JournalEntry(@JvmField val item: Any?, @JvmField val time: RelativeTime)

sealed interface JournalDay

object JournalToday : JournalDay

object JournalYesterday : JournalDay

class JournalDate(@JvmField val date: LocalDate) : JournalDay

sealed interface RelativeTime

object JustNow : RelativeTime

class MinutesAgo(@JvmField val minutes: Int) : RelativeTime

class ClockTime(@JvmField val time: HourMinute) : RelativeTime

class HourMinute(@JvmField val hour: Int, @JvmField val minute: Int)
