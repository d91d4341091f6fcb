/*
 * Builds the screen from plain Android views: a vertical column of text views inside a scroll
 * view. The local show helper appends one text view per text, with an optional content description
 * and click handler. The state picks the banner and fills the call template. Each journal row's
 * status, reason and sender trust select from ordered lists of strings. Each call builds a fresh
 * tree and sets it as the content.
 */
package unnamed

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Puts the external automation screen on the activity's views: banner, call template, journal days and rows, footer. */
fun ExternalAutomationContent(
    state: ExternalAutomationScreenState,
    modifier: d25?,
    s: ExternalAutomationStrings,
    actions: s0,
    sinkHost: Any?,
    composer: u71,
    changed: Int,
) {
    val activity = (composer as ow2).a
    val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    // A null text adds nothing, so any string left null in the strings object drops its view.
    fun show(text: String?, description: String? = null, onClick: ExternalAutomationHandler? = null) {
        if (text == null) return
        column.addView(TextView(activity).also {
            it.text = text
            it.contentDescription = description
            // Only views given a handler become clickable.
            if (onClick != null) it.setOnClickListener { onClick.invoke() }
        })
    }
    show("←", s.backCd, actions.a)
    show(s.title)
    // The first matching case wins: a disabled contract shows the off banner even with a bound
    // surface, and only the bound case adds the surface name as a third line.
    when {
        !state.enabled -> listOf(s.bannerOffTitle, s.bannerOffBody)
        state.boundSurface == null -> listOf(s.bannerUnboundTitle, s.bannerUnboundBody)
        else -> listOf(s.bannerBoundTitle, s.bannerBoundBody, state.boundSurface)
    }.forEach { show(it) }
    show(s.callTitle)
    show(s.callBody)
    show("${s.callActionLabel}: ${state.action}")
    // Each field becomes one "key (label)" line under the keys label; an empty field list leaves
    // the label followed by a bare newline.
    show(s.callKeysLabel + "\n" + state.fields.joinToString("\n") { "${it.key} (${it.label})" }, s.callExpandCd)
    show(s.callCopy, onClick = actions.b)
    show(s.sectionLabel)
    show(s.journalSubtitle)
    // Only the Empty state adds these texts, while the days below are walked in every state.
    if (state.state == ExternalAutomationState.Empty) {
        show(s.emptyTitle)
        show(s.emptyBody)
    }
    // Both lists follow the ExternalAutomationStatus order, so one ordinal picks both texts:
    // Failed, ordinal 2, gives statusFailed and outcomeFailed; reordering the enum or a list
    // mismatches them.
    val statuses = listOf(s.statusAccepted, s.statusCompleted, s.statusFailed, s.statusRejected, s.statusBlocked)
    val outcomes = listOf(s.outcomeRunning, s.outcomeCompleted, s.outcomeFailed, s.rejectedHint, s.blockedHint)
    // These 13 texts follow the ExternalAutomationReason order, and ReturnPackageMismatch, ordinal
    // 12, carries its note on a second line.
    val reasons = listOf(
        s.reasonContractDisabled, s.reasonSurfaceNotBound, s.reasonTargetNotAllowed, s.reasonTargetMissing,
        s.reasonTargetAmbiguous, s.reasonUnknownAction, s.reasonPromptMissing, s.reasonPromptAmbiguous,
        s.reasonPromptUndecodable, s.reasonRequestIdMissing, s.reasonValueTooLong, s.reasonRateLimited,
        s.reasonReturnPackageMismatch + "\n" + s.reasonReturnPackageMismatchNote,
    )
    for (day in state.days) {
        show(day.label)
        for (row in day.rows) {
            // A null sender trust is not Attested, so it reads as claimed.
            val trust = if (row.senderTrust == SenderTrust.Attested) s.senderAttested else s.senderClaimed
            // Null parts are dropped: a Rejected row at "10:42" with reason RateLimited and
            // request id "r1" gives four lines: status and time, rejected hint, reason, then the
            // request id.
            show(
                listOfNotNull(
                    "${statuses[row.status.ordinal]} · ${row.time}",
                    outcomes[row.status.ordinal],
                    row.reason?.let { reasons[it.ordinal] },
                    row.target?.let { "${s.targetPrefix}: $it" },
                    row.action.takeIf { row.customAction }?.let { "${s.actionPrefix}: $it" },
                    row.sender?.let { "$it ($trust)" },
                    row.requestId?.let { "${s.requestId}: $it" },
                ).joinToString("\n"),
            )
            // Both texts are format patterns given the count, shown only when a row stands for
            // several requests.
            if (row.count > 1) show(s.repeat.format(row.count), s.repeatCd.format(row.count))
        }
    }
    show(s.retentionFooter)
    activity.setContentView(ScrollView(activity).apply { addView(column) })
}
