package teltetix;

/**
 * Stand-in for the installed licence. None is installed, so it is empty.
 */
public class xxl {
   public static byte[] a() {
      return new byte[0];
   }
}
