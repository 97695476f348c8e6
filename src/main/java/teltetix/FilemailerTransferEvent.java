package teltetix;

import java.util.EventObject;

public class FilemailerTransferEvent extends EventObject {
   /** The count sent so far. */
   public int bytesTransferred;

   public FilemailerTransferEvent(Object source) {
      super(source);
   }
}
