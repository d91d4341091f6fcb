/*
 * Turns the external automation journal into one screen: it resolves an
 * ExternalAutomationViewModel, reads its uiState and events, and builds the display model passed
 * to ExternalAutomationContent. Entries are grouped into days by the shared static grouper, using
 * one captured current time and zone, and each entry becomes a row with status, reason, target,
 * action, sender, request id and time texts. The seven call keys with their localized labels, 52
 * localized strings and a copy handler are assembled alongside. At the end a restart object
 * holding the handler and the resolved view model is attached to the scope returned by
 * composerImpl.t(), when there is one. truncate caps displayed texts at 40 characters.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import app.knotwork.android.R;

import java.lang.invoke.VarHandle;
import java.text.NumberFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

/**
 * Holds only static members: the shared day grouper, the screen entry point and the 40-character
 * truncate helper used for row texts.
 */
public abstract class ExternalAutomationScreenKt {
   /**
    * Shared by every call of ExternalAutomationScreen, which passes it the entry list, the
    * captured current time and the zone to get day groups; it is set once in the static
    * initializer and never reassigned.
    */
   public static final JournalGrouperHolder grouper;

   static {
      // The grouper's SeedConfig is built once, with its byte argument fixed here, and every
      // grouping on this screen uses it.
      SeedConfig config = new SeedConfig((byte)20);
      JournalGrouperHolder holder = new JournalGrouperHolder();
      holder.config = config;
      // The store-store fence orders the write of holder.config before the holder is published
      // through the static field.
      VarHandle.storeStoreFence();
      grouper = holder;
   }

   /**
    * The handler is required and the view model is optional input. changed carries caller bits,
    * and bit 0 decides whether the given viewModel is used as is or a new one is resolved.
    */
   public static final void ExternalAutomationScreen(ExternalAutomationHandler handler, ExternalAutomationViewModel viewModel, u71 composer, int changed) {
      // getClass() throws NullPointerException on null, so a null handler fails here before
      // anything is read from the composer.
      handler.getClass();
      ow2 composerImpl = (ow2)composer;
      composerImpl.b0(1389846945);
      // Bit 4 or 2 depends on composerImpl.h(handler), and 16 is always set. With changed = 0, a
      // true result gives 20, and 20 & 19 = 16, so the second argument below is true. A false
      // result gives 18, and 18 & 19 = 18, so it is false.
      int dirty = changed | (composerImpl.h(handler) ? 4 : 2) | 16;
      ExternalAutomationViewModel resolvedViewModel;
      // When R returns false, control jumps to the else branch near the end, which keeps the
      // passed viewModel and builds nothing.
      if (composerImpl.R(dirty & 1, (dirty & 19) != 18)) {
         composerImpl.W();
         ExternalAutomationViewModel screenViewModel;
         // The passed viewModel is used only when bit 0 of changed is set and composerImpl.A() is
         // false. Otherwise one is obtained from the owner found by da4.a.
         if ((changed & 1) != 0 && !composerImpl.A()) {
            composerImpl.U();
            screenViewModel = viewModel;
         } else {
            xh9 owner = da4.a(composerImpl);
            // Without an owner there is nothing to scope the view model to, so a ContractViolation
            // is raised with the message and the method returns before composing anything.
            if (owner == null) {
               ContractViolation.s("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner");
               return;
            }

            sh9 factory = s80.X(n36.J(owner), composerImpl);
            kl1 extras = n36.I(owner);
            // The view model is looked up by its Kotlin class with the owner's factory and extras,
            // so the same owner yields the view model the pipeline code keeps for it.
            screenViewModel = (ExternalAutomationViewModel)PipelineDao.viewModel(Reflection.getOrCreateKotlinClass(ExternalAutomationViewModel.class), owner, factory, extras, composerImpl);
         }

         composerImpl.q();
         // uiStateHolder is read once further down to get the ExternalAutomationUiState that
         // drives the state, the days and the banner fields.
         h68 uiStateHolder = fq3.v(screenViewModel.uiState, composerImpl);
         Context context = (Context)composerImpl.j(yf.b);
         // The wall-clock time at this pass is the starting value handed to ju5.r with the clock
         // producer, and the long read from its result is what grouping measures relative times
         // against.
         Long now = System.currentTimeMillis();
         Object clockProducer = composerImpl.O();
         gh0 empty = t71.b;
         // The clock producer is created only when the value read back from composerImpl.O() is
         // the empty marker t71.b, and is then stored with j0, so later passes reuse the same
         // object.
         if (clockProducer == empty) {
            clockProducer = new ls(2, null, (byte)3);
            composerImpl.j0(clockProducer);
         }

         long currentTime = ((Number)ju5.r(composerImpl, (mv2)clockProducer, now).getValue()).longValue();
         composerImpl.a0(1991254649);
         // Fixed list of the seven call keys, each with its label resource. Order here is the
         // order of fields shown and handed to the copy handler.
         Iterable keyEntries = CollectionsKt.listOf(new ResourceEntry[]{new ResourceEntry("pipeline_id", R.string.external_automation_key_pipeline_id), new ResourceEntry("pipeline_name", R.string.external_automation_key_pipeline_name), new ResourceEntry("prompt", R.string.external_automation_key_prompt), new ResourceEntry("prompt_b64", R.string.external_automation_key_prompt_b64), new ResourceEntry("request_id", R.string.external_automation_key_request_id), new ResourceEntry("return_action", R.string.external_automation_key_return_action), new ResourceEntry("return_package", R.string.external_automation_key_return_package)});
         // The capacity comes from the key list's size, so it holds exactly seven fields with no
         // regrowth.
         ArrayList fields = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(keyEntries, 10));

         for (ResourceEntry keyEntry : (Iterable<ResourceEntry>)keyEntries) {
            String key = keyEntry.key;
            String label = w56.u(keyEntry.labelId, composerImpl);
            // Both key and label must be non-null before the field is built, as getClass() throws
            // on null.
            key.getClass();
            label.getClass();
            ExternalAutomationField field = new ExternalAutomationField();
            field.key = key;
            field.label = label;
            // The fence orders the key and label stores before the field is added to the list that
            // leaves this method.
            VarHandle.storeStoreFence();
            fields.add(field);
         }

         // Closes the group opened with a0(1991254649) around the label lookups, so those reads
         // are kept apart from the rest of the screen.
         composerImpl.p(false);
         String clipLabel = w56.u(R.string.external_automation_call_clip_label, composerImpl);
         Object sinkValue = composerImpl.O();
         // Created only on the first pass, like the clock producer. The same ActionSink goes both
         // to co5.y0 with the events stream and into sinkContent, so both share one sink.
         if (sinkValue == empty) {
            sinkValue = new ActionSink();
            composerImpl.j0(sinkValue);
         }

         ActionSink actionSink = (ActionSink)sinkValue;
         // bindings supplies the state and scope later handed to the content callbacks in s0.
         Bindings bindings = co5.y0(screenViewModel.events, actionSink, composerImpl, 4);
         am2 boxModifier = tx7.c;
         fj4 measurePolicy = rc0.c(fc.b, false);
         // The composite key hash, the local map from l() and the materialized modifier are
         // captured before d0() and written with y46.p afterward, in the order shown.
         int compositeKeyHash = Long.hashCode(composerImpl.T);
         f06 localMap = composerImpl.l();
         d25 materialized = co5.s0(composerImpl, boxModifier);
         composerImpl.d0();
         // The flag S picks between k(ey3.Y) and m0(), and both branches continue into the same
         // y46 writes.
         if (composerImpl.S) {
            composerImpl.k(ey3.Y);
         } else {
            composerImpl.m0();
         }

         y46.p(composerImpl, l71.e, measurePolicy);
         y46.p(composerImpl, l71.d, localMap);
         y46.p(composerImpl, l71.f, compositeKeyHash);
         y46.o(composerImpl);
         y46.p(composerImpl, l71.c, materialized);
         ExternalAutomationUiState uiState = (ExternalAutomationUiState)uiStateHolder.getValue();
         Object zoneValue = composerImpl.O();
         // The system default zone is read only when nothing is stored yet. After that the stored
         // zone is reused, so a later change of the device zone is not seen by this screen until
         // the stored value is gone.
         if (zoneValue == empty) {
            zoneValue = ZoneId.systemDefault();
            composerImpl.j0(zoneValue);
         }

         ZoneId zone = (ZoneId)zoneValue;
         // The first locale of the current configuration decides the day-label pattern's language.
         Locale locale = ((Configuration)composerImpl.j(yf.a)).getLocales().get(0);
         boolean localeChanged = composerImpl.f(locale);
         Object formatterValue = composerImpl.O();
         // The formatter is rebuilt when composerImpl.f(locale) reports the locale as changed or
         // on the first pass. Otherwise the stored one is reused. The pattern gives an abbreviated
         // weekday, the day number without padding and an abbreviated month name.
         if (localeChanged || formatterValue == empty) {
            formatterValue = DateTimeFormatter.ofPattern("EEE d MMM", locale);
            composerImpl.j0(formatterValue);
         }

         DateTimeFormatter formatter = (DateTimeFormatter)formatterValue;
         List entries = uiState.entries;
         ExternalAutomationState state;
         // A null list means the entries are not loaded yet (Loading). An empty list gives Empty
         // and anything else gives Populated. Only Populated leads to any grouping below.
         if (entries == null) {
            state = ExternalAutomationState.Loading;
         } else if (entries.isEmpty()) {
            state = ExternalAutomationState.Empty;
         } else {
            state = ExternalAutomationState.Populated;
         }

         String justNow = w56.u(R.string.journal_time_just_now, composerImpl);
         String minutesAgo = w56.u(R.string.journal_time_minutes_ago, composerImpl);
         String today = w56.u(R.string.journal_day_today, composerImpl);
         String yesterday = w56.u(R.string.journal_day_yesterday, composerImpl);
         String targetById = w56.u(R.string.external_automation_target_by_id, composerImpl);
         // All five relative-time and target templates must be non-null before any row is built,
         // because each getClass() throws on null.
         justNow.getClass();
         minutesAgo.getClass();
         today.getClass();
         yesterday.getClass();
         targetById.getClass();
         List emptyList = CollectionsKt.emptyList();
         List days;
         if (state == ExternalAutomationState.Populated) {
            // state can only be Populated when entries is non-null, so this fallback to the empty
            // list does not change the result here.
            List allEntries = uiState.entries == null ? emptyList : uiState.entries;
            zone.getClass();
            // The grouper gets the whole list, the time captured above and the stored zone, and
            // returns JournalDayGroup items whose day and entries are read below.
            Iterable groups = grouper.group(allEntries, currentTime, zone);
            formatter.getClass();
            // One section per group, sized from the group count, and it becomes days directly.
            ArrayList daySections = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(groups, 10));
            days = daySections;
            Iterator groupIterator = groups.iterator();

            while(groupIterator.hasNext()) {
               JournalDayGroup group = (JournalDayGroup)groupIterator.next();
               JournalDay day = group.day;
               String dayLabel;
               // Today and Yesterday are singleton markers matched by equality. A JournalDate is
               // formatted with the locale formatter. Any other JournalDay reports through
               // IllegalStateReporter.b() and returns from the whole method, so no screen content
               // is produced on that pass.
               if (day.equals(JournalToday.INSTANCE)) {
                  dayLabel = today;
               } else if (day.equals(JournalYesterday.INSTANCE)) {
                  dayLabel = yesterday;
               } else {
                  if (!(day instanceof JournalDate)) {
                     IllegalStateReporter.b();
                     return;
                  }

                  dayLabel = ((JournalDate)day).date.format(formatter);
                  dayLabel.getClass();
               }

               Iterable dayEntries = group.entries;
               // Rows keep the order the grouper gave the entries within the day.
               ArrayList rows = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dayEntries, 10));
               Iterator entryIterator = dayEntries.iterator();

               while(entryIterator.hasNext()) {
                  JournalEntry journalEntry = (JournalEntry)entryIterator.next();
                  // The journal item is cast to ExternalAutomationEntry, so a day group carrying
                  // any other item type fails here with ClassCastException.
                  ExternalAutomationEntry entry = (ExternalAutomationEntry)journalEntry.item;
                  String id = entry.id;
                  String attestedSender = entry.attestedSender;
                  String action = entry.action;
                  BlockedReason outcome = entry.outcome;
                  RunningStatusMarker running = RunningStatusMarker.INSTANCE;
                  // A running outcome is shown with the Accepted status, not a separate running
                  // status. Rejected and blocked requests are matched by type; the other three are
                  // matched by equality against their singleton markers.
                  boolean isRunning = Intrinsics.areEqual(outcome, running);
                  FailedStatusMarker failed = FailedStatusMarker.INSTANCE;
                  CompletedStatusMarker completed = CompletedStatusMarker.INSTANCE;
                  ExternalAutomationStatus status;
                  if (isRunning) {
                     status = ExternalAutomationStatus.Accepted;
                  } else if (Intrinsics.areEqual(outcome, completed)) {
                     status = ExternalAutomationStatus.Completed;
                  } else if (Intrinsics.areEqual(outcome, failed)) {
                     status = ExternalAutomationStatus.Failed;
                  } else if (outcome instanceof RejectedRequest) {
                     status = ExternalAutomationStatus.Rejected;
                  } else {
                     if (!(outcome instanceof BlockedRequest)) {
                        IllegalStateReporter.b();
                        return;
                     }

                     status = ExternalAutomationStatus.Blocked;
                  }

                  RejectReason rejectReason;
                  // Only Rejected and Blocked outcomes carry a RejectReason. The running,
                  // completed and failed markers give null. Any other outcome reports and returns
                  // from the method, matching the status branch above.
                  if (outcome instanceof RejectedRequest) {
                     rejectReason = ((RejectedRequest)outcome).reason;
                  } else if (outcome instanceof BlockedRequest) {
                     rejectReason = ((BlockedRequest)outcome).reason;
                  } else {
                     if (!Intrinsics.areEqual(outcome, running) && !Intrinsics.areEqual(outcome, completed) && !Intrinsics.areEqual(outcome, failed)) {
                        IllegalStateReporter.b();
                        return;
                     }

                     rejectReason = null;
                  }

                  // Maps the request's reject reason onto the reason shown in the row, by declaration order.
                  ExternalAutomationReason reason;
                  if (rejectReason != null) {
                     // There are exactly 13 cases, ordinals 0 to 12. A RejectReason constant added
                     // or reordered without changing this switch either shifts the shown reason or
                     // lands in default, which reports and returns.
                     switch (rejectReason.ordinal()) {
                        case 0:
                           reason = ExternalAutomationReason.ContractDisabled;
                           break;
                        case 1:
                           reason = ExternalAutomationReason.SurfaceNotBound;
                           break;
                        case 2:
                           reason = ExternalAutomationReason.TargetNotAllowed;
                           break;
                        case 3:
                           reason = ExternalAutomationReason.TargetMissing;
                           break;
                        case 4:
                           reason = ExternalAutomationReason.TargetAmbiguous;
                           break;
                        case 5:
                           reason = ExternalAutomationReason.UnknownAction;
                           break;
                        case 6:
                           reason = ExternalAutomationReason.PromptMissing;
                           break;
                        case 7:
                           reason = ExternalAutomationReason.PromptAmbiguous;
                           break;
                        case 8:
                           reason = ExternalAutomationReason.PromptUndecodable;
                           break;
                        case 9:
                           reason = ExternalAutomationReason.RequestIdMissing;
                           break;
                        case 10:
                           reason = ExternalAutomationReason.ValueTooLong;
                           break;
                        case 11:
                           reason = ExternalAutomationReason.RateLimited;
                           break;
                        case 12:
                           reason = ExternalAutomationReason.ReturnPackageMismatch;
                           break;
                        default:
                           IllegalStateReporter.b();
                           return;
                     }
                  } else {
                     reason = null;
                  }

                  SenderTrustTarget target = entry.target;
                  String targetText;
                  // A row has no target text when entry.target is null. A name is truncated to 40
                  // characters, an id goes through the target-by-id template, and any other
                  // SenderTrustTarget reports and returns.
                  if (target != null) {
                     if (target instanceof TargetByName) {
                        targetText = truncate(((TargetByName)target).name);
                     } else {
                        if (!(target instanceof TargetById)) {
                           IllegalStateReporter.b();
                           return;
                        }

                        String targetId = ((TargetById)target).id;
                        // The id is cut to its first 8 characters, and an ellipsis is added only when
                        // the id is longer than 8 characters. An id of exactly 8 characters gets
                        // no ellipsis.
                        targetText = String.format(targetById, Arrays.copyOf(new Object[]{StringsKt.take(targetId, 8).concat(targetId.length() > 8 ? "\u2026" : "")}, 1));
                     }
                  } else {
                     targetText = null;
                  }

                  // The action is truncated for display, while the comparison below uses the full
                  // action string.
                  String actionText = truncate(action);
                  // Any action other than the exact, case-sensitive RUN_PIPELINE string is marked
                  // custom. The same string is set as screenState.action further down.
                  boolean customAction = !action.equals("app.knotwork.android.action.RUN_PIPELINE");
                  String sender;
                  // The attested sender wins when present. Otherwise the claimed sender is used,
                  // and that may itself be null, leaving senderText null.
                  if (attestedSender == null) {
                     sender = entry.claimedSender;
                  } else {
                     sender = attestedSender;
                  }

                  String senderText = sender != null ? truncate(sender) : null;
                  // Trust depends only on whether attestedSender is null, so a row shows Claimed
                  // even when the claimed sender is missing too.
                  SenderTrust senderTrust = attestedSender != null ? SenderTrust.Attested : SenderTrust.Claimed;
                  String requestId = entry.requestId;
                  // A null or blank request id is dropped so that no request id text is produced
                  // for the row.
                  if (requestId == null || StringsKt.isBlank(requestId)) {
                     requestId = null;
                  }

                  // A request id that survives the blank check is cut to 40 characters plus an
                  // ellipsis when longer.
                  String requestIdText = requestId != null ? truncate(requestId) : null;
                  RelativeTime time = journalEntry.time;
                  String timeText;
                  // JustNow uses the plain string. MinutesAgo puts its minutes into the template's
                  // single slot. ClockTime is zero-padded, so hour 7 minute 5 gives 07:05. Any
                  // other RelativeTime reports and returns.
                  if (time.equals(JustNow.INSTANCE)) {
                     timeText = justNow;
                  } else if (time instanceof MinutesAgo) {
                     timeText = String.format(minutesAgo, Arrays.copyOf(new Object[]{Integer.valueOf(((MinutesAgo)time).minutes)}, 1));
                  } else {
                     if (!(time instanceof ClockTime)) {
                        IllegalStateReporter.b();
                        return;
                     }

                     Object[] clockArgs = new Object[2];
                     HourMinute clock = ((ClockTime)time).time;
                     clockArgs[0] = clock.hour;
                     clockArgs[1] = clock.minute;
                     timeText = String.format("%02d:%02d", Arrays.copyOf(clockArgs, 2));
                  }

                  // The count is copied as is from the entry, with no change.
                  int count = entry.count;
                  // The row id must be non-null, and getClass() throws otherwise.
                  id.getClass();
                  ExternalAutomationRow row = new ExternalAutomationRow();
                  row.id = id;
                  row.status = status;
                  row.reason = reason;
                  row.target = targetText;
                  row.action = actionText;
                  row.customAction = customAction;
                  row.sender = senderText;
                  row.senderTrust = senderTrust;
                  row.requestId = requestIdText;
                  row.time = timeText;
                  row.count = count;
                  // The fence orders all eleven row field stores before the row is added to the
                  // list handed to the content.
                  VarHandle.storeStoreFence();
                  rows.add(row);
               }

               ExternalAutomationDay section = new ExternalAutomationDay();
               section.label = dayLabel;
               section.rows = rows;
               // As with rows, the label and rows stores are ordered before the section is
               // published into days.
               VarHandle.storeStoreFence();
               daySections.add(section);
            }
         } else {
            days = emptyList;
         }

         boolean enabled = uiState.enabled;
         String boundSurface = uiState.boundSurface;
         // Combines the banner inputs (enabled, boundSurface), the load state, the built days, the
         // fixed action and the seven fields into the one model the content reads.
         ExternalAutomationScreenState screenState = new ExternalAutomationScreenState();
         screenState.enabled = enabled;
         screenState.boundSurface = boundSurface;
         screenState.state = state;
         screenState.days = days;
         screenState.action = "app.knotwork.android.action.RUN_PIPELINE";
         screenState.fields = fields;
         VarHandle.storeStoreFence();
         Object[] footerArgs = new Object[2];
         String title = w56.u(R.string.external_automation_title, composerImpl);
         String journalSubtitle = w56.u(R.string.external_automation_journal_subtitle, composerImpl);
         String backCd = w56.u(R.string.external_automation_back_cd, composerImpl);
         String bannerOffTitle = w56.u(R.string.external_automation_banner_off_title, composerImpl);
         String bannerOffBody = w56.u(R.string.external_automation_banner_off_body, composerImpl);
         String bannerUnboundTitle = w56.u(R.string.external_automation_banner_unbound_title, composerImpl);
         String bannerUnboundBody = w56.u(R.string.external_automation_banner_unbound_body, composerImpl);
         String bannerBoundTitle = w56.u(R.string.external_automation_banner_bound_title, composerImpl);
         String bannerBoundBody = w56.u(R.string.external_automation_banner_bound_body, composerImpl);
         String sectionLabel = w56.u(R.string.external_automation_section_label, composerImpl);
         // The two footer arguments are the fixed 30 and the fixed 2000, the second formatted as
         // an integer for the first configured locale, so it gets that locale's grouping
         // separator.
         footerArgs[0] = 30;
         LocaleList locales = ((Configuration)composerImpl.j(yf.a)).getLocales();
         footerArgs[1] = NumberFormat.getIntegerInstance(locales.get(0)).format(Integer.valueOf(2000));
         footerArgs[1].getClass();
         // The plural form is picked by the quantity 30, and the two arguments are substituted
         // into the chosen form.
         String retentionFooter = w56.s(R.plurals.external_automation_retention_footer, 30, footerArgs, composerImpl);
         String emptyTitle = w56.u(R.string.external_automation_empty_title, composerImpl);
         String emptyBody = w56.u(R.string.external_automation_empty_body, composerImpl);
         String statusAccepted = w56.u(R.string.external_automation_status_accepted, composerImpl);
         String statusCompleted = w56.u(R.string.external_automation_status_completed, composerImpl);
         String statusFailed = w56.u(R.string.external_automation_status_failed, composerImpl);
         String statusRejected = w56.u(R.string.external_automation_status_rejected, composerImpl);
         String statusBlocked = w56.u(R.string.external_automation_status_blocked, composerImpl);
         String outcomeRunning = w56.u(R.string.external_automation_outcome_running, composerImpl);
         String outcomeCompleted = w56.u(R.string.external_automation_outcome_completed, composerImpl);
         String outcomeFailed = w56.u(R.string.external_automation_outcome_failed, composerImpl);
         String rejectedHint = w56.u(R.string.external_automation_rejected_hint, composerImpl);
         String blockedHint = w56.u(R.string.external_automation_blocked_hint, composerImpl);
         String reasonContractDisabled = w56.u(R.string.external_automation_reason_contract_disabled, composerImpl);
         String reasonSurfaceNotBound = w56.u(R.string.external_automation_reason_surface_not_bound, composerImpl);
         String reasonTargetNotAllowed = w56.u(R.string.external_automation_reason_target_not_allowed, composerImpl);
         String reasonTargetMissing = w56.u(R.string.external_automation_reason_target_missing, composerImpl);
         String reasonTargetAmbiguous = w56.u(R.string.external_automation_reason_target_ambiguous, composerImpl);
         String reasonUnknownAction = w56.u(R.string.external_automation_reason_unknown_action, composerImpl);
         String reasonPromptMissing = w56.u(R.string.external_automation_reason_prompt_missing, composerImpl);
         String reasonPromptAmbiguous = w56.u(R.string.external_automation_reason_prompt_ambiguous, composerImpl);
         String reasonPromptUndecodable = w56.u(R.string.external_automation_reason_prompt_undecodable, composerImpl);
         String reasonRequestIdMissing = w56.u(R.string.external_automation_reason_request_id_missing, composerImpl);
         String reasonValueTooLong = w56.u(R.string.external_automation_reason_value_too_long, composerImpl);
         String reasonRateLimited = w56.u(R.string.external_automation_reason_rate_limited, composerImpl);
         String reasonReturnPackageMismatch = w56.u(R.string.external_automation_reason_return_package_mismatch, composerImpl);
         String reasonReturnPackageMismatchNote = w56.u(R.string.external_automation_reason_return_package_mismatch_note, composerImpl);
         String targetPrefix = w56.u(R.string.external_automation_target_prefix, composerImpl);
         String actionPrefix = w56.u(R.string.external_automation_action_prefix, composerImpl);
         String senderAttested = w56.u(R.string.external_automation_sender_attested, composerImpl);
         String senderClaimed = w56.u(R.string.external_automation_sender_claimed, composerImpl);
         String requestIdLabel = w56.u(R.string.external_automation_request_id, composerImpl);
         String repeat = w56.u(R.string.external_automation_repeat, composerImpl);
         String repeatCd = w56.u(R.string.external_automation_repeat_cd, composerImpl);
         String callTitle = w56.u(R.string.external_automation_call_title, composerImpl);
         String callBody = w56.u(R.string.external_automation_call_body, composerImpl);
         String callActionLabel = w56.u(R.string.external_automation_call_action_label, composerImpl);
         String callKeysLabel = w56.u(R.string.external_automation_call_keys_label, composerImpl);
         String callCopy = w56.u(R.string.external_automation_call_copy, composerImpl);
         String callExpandCd = w56.u(R.string.external_automation_call_expand_cd, composerImpl);
         String exportShareCd = w56.u(R.string.external_automation_export_share_cd, composerImpl);
         String exportSaveCd = w56.u(R.string.external_automation_export_save_cd, composerImpl);
         // The 52 strings pass through SenderTrustText.y in ten calls of five, and the last two go
         // through getClass(), which throws on null.
         SenderTrustText.y(title, journalSubtitle, backCd, bannerOffTitle, bannerOffBody);
         SenderTrustText.y(bannerUnboundTitle, bannerUnboundBody, bannerBoundTitle, bannerBoundBody, sectionLabel);
         SenderTrustText.y(retentionFooter, emptyTitle, emptyBody, statusAccepted, statusCompleted);
         SenderTrustText.y(statusFailed, statusRejected, statusBlocked, outcomeRunning, outcomeCompleted);
         SenderTrustText.y(outcomeFailed, rejectedHint, blockedHint, reasonContractDisabled, reasonSurfaceNotBound);
         SenderTrustText.y(reasonTargetNotAllowed, reasonTargetMissing, reasonTargetAmbiguous, reasonUnknownAction, reasonPromptMissing);
         SenderTrustText.y(reasonPromptAmbiguous, reasonPromptUndecodable, reasonRequestIdMissing, reasonValueTooLong, reasonRateLimited);
         SenderTrustText.y(reasonReturnPackageMismatch, reasonReturnPackageMismatchNote, targetPrefix, actionPrefix, senderAttested);
         SenderTrustText.y(senderClaimed, requestIdLabel, repeat, repeatCd, callTitle);
         SenderTrustText.y(callBody, callActionLabel, callKeysLabel, callCopy, callExpandCd);
         exportShareCd.getClass();
         exportSaveCd.getClass();
         // Every localized text the content needs goes into one holder, so the content does no
         // resource lookups of its own for these labels.
         ExternalAutomationStrings strings = new ExternalAutomationStrings();
         strings.title = title;
         strings.journalSubtitle = journalSubtitle;
         strings.backCd = backCd;
         strings.bannerOffTitle = bannerOffTitle;
         strings.bannerOffBody = bannerOffBody;
         strings.bannerUnboundTitle = bannerUnboundTitle;
         strings.bannerUnboundBody = bannerUnboundBody;
         strings.bannerBoundTitle = bannerBoundTitle;
         strings.bannerBoundBody = bannerBoundBody;
         strings.sectionLabel = sectionLabel;
         strings.retentionFooter = retentionFooter;
         strings.emptyTitle = emptyTitle;
         strings.emptyBody = emptyBody;
         strings.statusAccepted = statusAccepted;
         strings.statusCompleted = statusCompleted;
         strings.statusFailed = statusFailed;
         strings.statusRejected = statusRejected;
         strings.statusBlocked = statusBlocked;
         strings.outcomeRunning = outcomeRunning;
         strings.outcomeCompleted = outcomeCompleted;
         strings.outcomeFailed = outcomeFailed;
         strings.rejectedHint = rejectedHint;
         strings.blockedHint = blockedHint;
         strings.reasonContractDisabled = reasonContractDisabled;
         strings.reasonSurfaceNotBound = reasonSurfaceNotBound;
         strings.reasonTargetNotAllowed = reasonTargetNotAllowed;
         strings.reasonTargetMissing = reasonTargetMissing;
         strings.reasonTargetAmbiguous = reasonTargetAmbiguous;
         strings.reasonUnknownAction = reasonUnknownAction;
         strings.reasonPromptMissing = reasonPromptMissing;
         strings.reasonPromptAmbiguous = reasonPromptAmbiguous;
         strings.reasonPromptUndecodable = reasonPromptUndecodable;
         strings.reasonRequestIdMissing = reasonRequestIdMissing;
         strings.reasonValueTooLong = reasonValueTooLong;
         strings.reasonRateLimited = reasonRateLimited;
         strings.reasonReturnPackageMismatch = reasonReturnPackageMismatch;
         strings.reasonReturnPackageMismatchNote = reasonReturnPackageMismatchNote;
         strings.targetPrefix = targetPrefix;
         strings.actionPrefix = actionPrefix;
         strings.senderAttested = senderAttested;
         strings.senderClaimed = senderClaimed;
         strings.requestId = requestIdLabel;
         strings.repeat = repeat;
         strings.repeatCd = repeatCd;
         strings.callTitle = callTitle;
         strings.callBody = callBody;
         strings.callActionLabel = callActionLabel;
         strings.callKeysLabel = callKeysLabel;
         strings.callCopy = callCopy;
         strings.callExpandCd = callExpandCd;
         strings.exportShareCd = exportShareCd;
         strings.exportSaveCd = exportSaveCd;
         VarHandle.storeStoreFence();
         // The copy handler is rebuilt when h or f reports any of the context, the clip label or
         // the fields as changed, or on the first pass. The three results are OR'd so that any one
         // change is enough.
         boolean contextChanged = composerImpl.h(context);
         boolean labelChanged = contextChanged | composerImpl.f(clipLabel);
         boolean copyChanged = labelChanged | composerImpl.h(fields);
         Object copyValue = composerImpl.O();
         if (copyChanged || copyValue == empty) {
            x00 copyCall = new x00((byte)12);
            copyValue = copyCall;
            // The copy handler carries the context, clip label and field list read on this pass,
            // and is then used as an ExternalAutomationHandler.
            copyCall.i = context;
            copyCall.l = clipLabel;
            copyCall.m = fields;
            VarHandle.storeStoreFence();
            composerImpl.j0(copyValue);
         }

         ExternalAutomationHandler copyHandler = (ExternalAutomationHandler)copyValue;
         vl3 bindingState = bindings.state;
         ki1 bindingScope = bindings.scope;
         // The content callbacks combine the caller's handler, the copy handler and the bindings'
         // state and scope in one object.
         s0 content = new s0(handler, copyHandler, bindingState, bindingScope, (byte)1);
         // sinkContent carries only the shared ActionSink and is wrapped by wa4.y under a fixed
         // key before being passed to the content.
         v50 sinkContent = new v50((byte)4);
         sinkContent.i = actionSink;
         VarHandle.storeStoreFence();
         // The second argument is always null here, and 24576 is passed as the fixed last
         // argument.
         ExternalAutomationContentKt.ExternalAutomationContent(screenState, null, strings, content, wa4.y(89905756, sinkContent, composerImpl), composerImpl, 24576);
         // Closes the block opened by d0() before the screen content, after the content has been
         // emitted.
         composerImpl.p(true);
         resolvedViewModel = screenViewModel;
      } else {
         // On this branch nothing is rebuilt and the passed viewModel, possibly null, is what the
         // restart object keeps.
         composerImpl.U();
         resolvedViewModel = viewModel;
      }

      // The restart object is attached only when t() returns a scope. It keeps the handler and the
      // view model actually used, so a restart can call the screen again with them.
      ev6 restartScope = composerImpl.t();
      if (restartScope != null) {
         dw1 restart = new dw1((byte)7);
         restart.i = handler;
         restart.l = resolvedViewModel;
         VarHandle.storeStoreFence();
         restartScope.d = restart;
      }
   }

   // Shortens text longer than 40 characters and appends an ellipsis.
   public static final String truncate(String text) {
      // Example: a 45-character text gives its first 40 characters plus the ellipsis, 41 in all. A
      // text of exactly 40 is returned unchanged. A null text throws when its length is read.
      if (text.length() <= 40) {
         return text;
      }
      return StringsKt.take(text, 40).concat("\u2026");
   }
}
