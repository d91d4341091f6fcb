package unnamed

/** A screen action (back, copy the call template). */
fun interface ExternalAutomationHandler {
    fun invoke()
}

/** One request from another app as the journal keeps it; [count] tells how often it came in a row. */
class ExternalAutomationEntry(
    @JvmField val id: String,
    @JvmField val timestamp: Long,
    @JvmField val action: String,
    @JvmField val attestedSender: String?,
    @JvmField val claimedSender: String?,
    @JvmField val outcome: BlockedReason,
    @JvmField val target: SenderTrustTarget?,
    @JvmField val requestId: String?,
    @JvmField val count: Int,
)

/** [entries] is null while loading. */
class ExternalAutomationUiState(
    @JvmField val entries: List<ExternalAutomationEntry>?,
    @JvmField val enabled: Boolean,
    @JvmField val boundSurface: String?,
)

/** What became of a request. */
sealed class BlockedReason

object RunningStatusMarker : BlockedReason()

object CompletedStatusMarker : BlockedReason()

object FailedStatusMarker : BlockedReason()

class RejectedRequest(@JvmField val reason: RejectReason) : BlockedReason()

class BlockedRequest(@JvmField val reason: RejectReason) : BlockedReason()

/** The screen maps these by position onto [ExternalAutomationReason]. */
enum class RejectReason {
    CONTRACT_DISABLED, SURFACE_NOT_BOUND, TARGET_NOT_ALLOWED, TARGET_MISSING, TARGET_AMBIGUOUS, UNKNOWN_ACTION,
    PROMPT_MISSING, PROMPT_AMBIGUOUS, PROMPT_UNDECODABLE, REQUEST_ID_MISSING, VALUE_TOO_LONG, RATE_LIMITED,
    RETURN_PACKAGE_MISMATCH,
}

enum class ExternalAutomationReason {
    ContractDisabled, SurfaceNotBound, TargetNotAllowed, TargetMissing, TargetAmbiguous, UnknownAction, PromptMissing,
    PromptAmbiguous, PromptUndecodable, RequestIdMissing, ValueTooLong, RateLimited, ReturnPackageMismatch,
}

enum class ExternalAutomationStatus { Accepted, Completed, Failed, Rejected, Blocked }

enum class ExternalAutomationState { Loading, Empty, Populated }

enum class SenderTrust { Attested, Claimed }

/** The pipeline a request names. */
sealed class SenderTrustTarget

class TargetByName(@JvmField val name: String) : SenderTrustTarget()

class TargetById(@JvmField val id: String) : SenderTrustTarget()
