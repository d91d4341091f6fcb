package unnamed;

/** One journal row as the screen shows it. */
public class ExternalAutomationRow {
   public String id, target, action, sender, requestId, time;
   public ExternalAutomationStatus status;
   public ExternalAutomationReason reason;
   public SenderTrust senderTrust;
   public boolean customAction;
   public int count;
}
