/*
 * The texts that ExternalAutomationContent reads field by field to build the screen.
 */
package unnamed;

/** The screen's texts, resolved from resources. */
public class ExternalAutomationStrings {
   /**
    * backCd, callExpandCd and repeatCd serve as content descriptions; repeat and repeatCd are
    * format patterns given the repeat count; reasonReturnPackageMismatchNote shows on a second
    * line under its reason.
    */
   public String title, journalSubtitle, backCd, bannerOffTitle, bannerOffBody, bannerUnboundTitle, bannerUnboundBody,
         bannerBoundTitle, bannerBoundBody, sectionLabel, retentionFooter, emptyTitle, emptyBody, statusAccepted,
         statusCompleted, statusFailed, statusRejected, statusBlocked, outcomeRunning, outcomeCompleted, outcomeFailed,
         rejectedHint, blockedHint, reasonContractDisabled, reasonSurfaceNotBound, reasonTargetNotAllowed,
         reasonTargetMissing, reasonTargetAmbiguous, reasonUnknownAction, reasonPromptMissing, reasonPromptAmbiguous,
         reasonPromptUndecodable, reasonRequestIdMissing, reasonValueTooLong, reasonRateLimited,
         reasonReturnPackageMismatch, reasonReturnPackageMismatchNote, targetPrefix, actionPrefix, senderAttested,
         senderClaimed, requestId, repeat, repeatCd, callTitle, callBody, callActionLabel, callKeysLabel, callCopy,
         callExpandCd, exportShareCd, exportSaveCd;
}
