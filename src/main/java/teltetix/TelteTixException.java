package teltetix;

import $core$teltetix$50$1074.ClientException;

/**
 * What the beans throw: the core's ClientException with its code and message.
 */
public class TelteTixException extends Exception {
   private int code;

   public TelteTixException(ClientException ex) {
      super(ex.getMessage(), ex);
      this.code = ex.getCode();
   }

   public int getCode() {
      return this.code;
   }
}
