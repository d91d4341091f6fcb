/*
 * A mutable holder that ExternalAutomationContent reads for banner, call template, load state and
 * journal days.
 */
package unnamed;

import java.util.List;

/** What the external automation screen shows. */
public class ExternalAutomationScreenState {
   public boolean enabled;
   public String boundSurface, action;
   public ExternalAutomationState state;
   public List<ExternalAutomationDay> days;
   public List<ExternalAutomationField> fields;
}
