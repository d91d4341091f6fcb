package unnamed;

/** A request extra and its label. */
public class ExternalAutomationField {
   public String key, label;
}
