package unnamed;

/** Reports a broken contract by throwing IllegalStateException with the given message. */
public final class ContractViolation {
   private ContractViolation() {
   }

   public static void s(String message) {
      throw new IllegalStateException(message);
   }

   public static void fail(String message) {
      throw new IllegalStateException(message);
   }
}
