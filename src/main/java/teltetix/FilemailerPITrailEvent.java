package teltetix;

import java.util.EventObject;

public class FilemailerPITrailEvent extends EventObject {
   /** 0 sent to the server, 1 received from it, 2 a note of the component. */
   public int direction;
   public String message;

   public FilemailerPITrailEvent(Object source) {
      super(source);
   }
}
