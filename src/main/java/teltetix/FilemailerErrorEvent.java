/*
 * Event for FilemailerEventListener.error; errorCode and description stay 0 and null until
 * assigned.
 */
package teltetix;

import java.util.EventObject;

public class FilemailerErrorEvent extends EventObject {
   public int errorCode;
   public String description;

   public FilemailerErrorEvent(Object source) {
      super(source);
   }
}
