package unnamed;

import java.util.List;

/** A labelled day of journal rows. */
public class ExternalAutomationDay {
   public String label;
   public List<ExternalAutomationRow> rows;
}
