/*
 * Exposes a mail sender with file attachments as a JavaBean by passing each property and action
 * through to one MailMessage core held in mailer. Setters hand values to the core, and several
 * getters read core fields directly through casts to its base types. The core receives this object
 * as its event sink and calls the fire methods. Each fire method builds an event object and hands
 * it to the single registered listener. The constructor has to run first so the core exists and
 * its defaults are applied before any property is used.
 */
package teltetix;

import $core$teltetix$50$1074.ClientException;
import $core$teltetix$50$1074.ComponentBase;
import $core$teltetix$50$1074.EvaluationBanner;
import $core$teltetix$50$1074.LineClient;
import $core$teltetix$50$1074.MailMessage;
import $core$teltetix$50$1074.SmtpClient;
import $core$teltetix$50$1074.SocketConnection;
import $core$teltetix$50$1074.EventSink;

import java.beans.Beans;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Bean wrapper that forwards every property and method to a single MailMessage core. Wherever the
 * core throws ClientException, it is rethrown as TelteTixException.
 */
public class Filemailer implements EventSink, Serializable {
   private transient String cachedText = null;
   /**
    * The only state behind every property. It is created in the constructor and never replaced, so
    * all getters and setters act on the same core.
    */
   private MailMessage mailer = null;


   public String getAbout() {
      return "IP*Works! V5 Java Edition - www.vendor.example";
   }

   /**
    * This empty setter pairs with getAbout so bean introspection sees About as a writable
    * property; any value written is discarded.
    */
   public void setAbout(String value) {
   }

   /**
    * Passes the flag to the core's setUseEventQueue, the same setting the constructor takes from
    * Beans.isGuiAvailable.
    */
   public void setGuiAvailable(boolean available) throws TelteTixException {
      try {
         this.mailer.setUseEventQueue(available);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   /**
    * Values for Action, which setAction passes straight to the core's setState.
    */
   public static final int filemailerIdle = 0;
   public static final int filemailerSend = 1;
   /**
    * Values for FirewallType; the constructor's default is fwNone.
    */
   public static final int fwNone = 0;
   public static final int fwTunnel = 1;
   public static final int fwSOCKS4 = 2;
   public static final int fwSOCKS5 = 3;


   public int getCharsetMode() {
      return this.mailer.getCharsetMode();
   }

   public void setCharsetMode(int mode) {
      this.mailer.setCharsetMode(mode);
   }

   public Filemailer() {
      // The argument is passed as is; its meaning lies in EvaluationBanner.
      EvaluationBanner.showBanner(41);

      try {
         // This object is passed as both arguments, so the core reports its events back through
         // the fire methods below.
         this.mailer = new MailMessage(this, this);
         // the core is flagged as initializing while the defaults are applied
         ((ComponentBase)this.mailer).enabled = true;
         this.mailer.setUseEventQueue(Beans.isGuiAvailable());
         // This is the same selectPart call that setAttachmentCount makes, here with a count of
         // zero.
         this.mailer.selectPart(filemailerIdle);
         this.mailer.setBcc("");
         this.mailer.setCc("");
         this.mailer.setDate("");
         this.mailer.setFirewallHost("");
         this.mailer.setFirewallPassword("");
         this.mailer.setFirewallPort(0);
         this.mailer.setFirewallType(fwNone);
         this.mailer.setFirewallUser("");
         this.mailer.setSender("");
         this.mailer.setHost("");
         this.mailer.setDateValue("");
         this.mailer.setBody("");
         this.mailer.setReplyTo("");
         this.mailer.setTo("");
         this.mailer.setSubject("");
         this.mailer.setTimeout(0);
      } catch (ClientException ex) {
         // The first ClientException skips the remaining defaults and is dropped, so construction
         // never fails from these calls. Either way, the enabled flag set above is cleared again
         // right after this block.
         ;
      }

      ((ComponentBase)this.mailer).enabled = false;
   }

   /**
    * The runtime key is ignored; this behaves exactly like the no-argument constructor.
    */
   public Filemailer(String runtimeKey) {
      this();
   }

   public int getAction() {
      return this.mailer.getState();
   }

   public void setAction(int action) throws TelteTixException {
      try {
         this.mailer.setState(action);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public int getAttachmentCount() {
      // The count comes from the core's last part index, while the setter below goes through
      // selectPart. Reading and writing therefore use different core calls.
      return this.mailer.getLastPartIndex();
   }

   public void setAttachmentCount(int count) throws TelteTixException {
      try {
         this.mailer.selectPart(count);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public String getAttachments(int index) throws TelteTixException {
      try {
         return this.mailer.getPartFile(index);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   /**
    * Indexed property: the index picks a part in the core, and the file name of that part is read
    * or written.
    */
   public void setAttachments(int index, String fileName) throws TelteTixException {
      try {
         this.mailer.setPartFile(index, fileName);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public String getBCc() {
      // Reads the bcc field directly instead of through a core getter, while the setter below goes
      // through setBcc. The other cast getters follow the same pattern.
      return ((SmtpClient)this.mailer).bcc;
   }

   public void setBCc(String value) throws TelteTixException {
      this.mailer.setBcc(value);
   }

   public String getCc() {
      return ((SmtpClient)this.mailer).cc;
   }

   public void setCc(String value) throws TelteTixException {
      this.mailer.setCc(value);
   }

   /**
    * Reads the same date field as getMessageDate, although the setters differ: setDate here and
    * setDateValue for MessageDate.
    */
   public String getDate() {
      return ((SmtpClient)this.mailer).date;
   }

   public void setDate(String value) throws TelteTixException {
      this.mailer.setDate(value);
   }

   public byte[] getFirewallData() {
      return ((SocketConnection)this.mailer).firewallData;
   }

   public void setFirewallData(byte[] data) throws TelteTixException {
      try {
         this.mailer.setFirewallData(data);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public String getFirewallHost() {
      return ((SocketConnection)this.mailer).firewallHost;
   }

   public void setFirewallHost(String host) throws TelteTixException {
      try {
         this.mailer.setFirewallHost(host);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public String getFirewallPassword() {
      return ((SocketConnection)this.mailer).firewallPassword;
   }

   public void setFirewallPassword(String password) throws TelteTixException {
      try {
         this.mailer.setFirewallPassword(password);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public int getFirewallPort() {
      return ((SocketConnection)this.mailer).firewallPort;
   }

   public void setFirewallPort(int port) throws TelteTixException {
      try {
         this.mailer.setFirewallPort(port);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public int getFirewallType() {
      return ((SocketConnection)this.mailer).firewallType;
   }

   public void setFirewallType(int type) throws TelteTixException {
      try {
         this.mailer.setFirewallType(type);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public String getFirewallUser() {
      return ((SocketConnection)this.mailer).firewallUser;
   }

   public void setFirewallUser(String user) throws TelteTixException {
      try {
         this.mailer.setFirewallUser(user);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public String getFrom() {
      return ((SmtpClient)this.mailer).sender;
   }

   public void setFrom(String value) throws TelteTixException {
      this.mailer.setSender(value);
   }

   public String getLastReply() {
      // Reads the response field of the core's LineClient base directly; there is no setter.
      return ((LineClient)this.mailer).response;
   }

   public String getLocalHost() {
      return ((SmtpClient)this.mailer).localHost;
   }

   public void setLocalHost(String host) throws TelteTixException {
      try {
         this.mailer.setLocalHost(host);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public int getMailPort() {
      return this.mailer.getPort();
   }

   public void setMailPort(int port) throws TelteTixException {
      try {
         this.mailer.setPort(port);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public String getMailServer() {
      return this.mailer.getHost();
   }

   public void setMailServer(String server) throws TelteTixException {
      try {
         this.mailer.setHost(server);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public int getMaxHeaderLength() {
      // MaxHeaderLength maps onto the core's lineWidth field, and the setter calls setLineWidth.
      return ((SmtpClient)this.mailer).lineWidth;
   }

   public void setMaxHeaderLength(int length) throws TelteTixException {
      this.mailer.setLineWidth(length);
   }

   public String getMessageDate() {
      return ((SmtpClient)this.mailer).date;
   }

   public void setMessageDate(String value) throws TelteTixException {
      this.mailer.setDateValue(value);
   }

   public String getMessageText() {
      return this.mailer.getMessageText();
   }

   public void setMessageText(String text) throws TelteTixException {
      try {
         this.mailer.setBody(text);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public String getOtherHeaders() {
      return this.mailer.getOtherHeaders();
   }

   public void setOtherHeaders(String headers) throws TelteTixException {
      this.mailer.setOtherHeaders(headers);
   }

   public String getReplyTo() {
      return ((SmtpClient)this.mailer).replyTo;
   }

   public void setReplyTo(String value) throws TelteTixException {
      this.mailer.setReplyTo(value);
   }

   public String getSendTo() {
      return ((SmtpClient)this.mailer).to;
   }

   public void setSendTo(String value) throws TelteTixException {
      this.mailer.setTo(value);
   }

   public Object getSocketHandle() {
      return this.mailer.getSocketHandle();
   }

   public String getSubject() {
      return this.mailer.getSubject();
   }

   public void setSubject(String value) throws TelteTixException {
      this.mailer.setSubject(value);
   }

   public int getTimeout() {
      return this.mailer.getTimeout();
   }

   public void setTimeout(int timeout) throws TelteTixException {
      this.mailer.setTimeout(timeout);
   }

   /**
    * Passes the array together with offset and length to the core's three-argument
    * setFirewallData, instead of the whole array as the one-argument setter does.
    */
   public void setFirewallData(byte[] data, int offset, int length) throws TelteTixException {
      try {
         this.mailer.setFirewallData(data, offset, length);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public void addAttachment(String fileName) throws TelteTixException {
      try {
         this.mailer.addPart(fileName);
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   /**
    * Hands control to the core's pollBriefly, and any ClientException is rewrapped like in the
    * other actions.
    */
   public void doEvents() throws TelteTixException {
      try {
         this.mailer.pollBriefly();
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public void interrupt() throws TelteTixException {
      try {
         this.mailer.stop();
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public void send() throws TelteTixException {
      try {
         this.mailer.send();
      } catch (ClientException ex) {
         throw new TelteTixException(ex);
      }
   }

   public void writeObject(ObjectOutputStream stream) throws IOException {
   }

   public void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
   }

   /**
    * A single listener slot, marked transient so it is left out of serialization. While it is
    * null, every fire method returns without building an event.
    */
   private transient FilemailerEventListener listener;


   /**
    * The core calls this as its event sink; with no listener set, the event object is never
    * created.
    */
   public void fireEndTransfer() {
      if(this.listener != null) {
         FilemailerEndTransferEvent event = new FilemailerEndTransferEvent(this);

         try {
            this.listener.endTransfer(event);
         } catch (Throwable ignored) {
            ;
         }

      }
   }

   /**
    * Copies the code and description into the event before delivery, so the listener reads them as
    * fields.
    */
   public void fireError(int errorCode, String description) {
      if(this.listener != null) {
         FilemailerErrorEvent event = new FilemailerErrorEvent(this);
         event.errorCode = errorCode;
         event.description = description;

         try {
            this.listener.error(event);
         } catch (Throwable ignored) {
            ;
         }

      }
   }

   /**
    * Copies the direction and message into the event before delivery; failures in the listener are
    * swallowed as in the other fire methods.
    */
   public void firePITrail(int direction, String message) {
      if(this.listener != null) {
         FilemailerPITrailEvent event = new FilemailerPITrailEvent(this);
         event.direction = direction;
         event.message = message;

         try {
            this.listener.PITrail(event);
         } catch (Throwable ignored) {
            ;
         }

      }
   }

   public void fireStartTransfer() {
      if(this.listener != null) {
         FilemailerStartTransferEvent event = new FilemailerStartTransferEvent(this);

         try {
            this.listener.startTransfer(event);
         } catch (Throwable ignored) {
            ;
         }

      }
   }

   /**
    * The byte count from the core is copied into the event unchanged before delivery.
    */
   public void fireTransfer(int bytesTransferred) {
      if(this.listener != null) {
         FilemailerTransferEvent event = new FilemailerTransferEvent(this);
         event.bytesTransferred = bytesTransferred;

         try {
            this.listener.transfer(event);
         } catch (Throwable ignored) {
            ;
         }

      }
   }

   /**
    * Replaces any earlier listener rather than throwing TooManyListenersException, so only the
    * latest registration receives events.
    */
   public synchronized void addFilemailerEventListener(FilemailerEventListener listener) throws TooManyListenersException {
      this.listener = listener;
   }

   /**
    * Clears the slot whatever listener is passed, even one that was never registered.
    */
   public synchronized void removeFilemailerEventListener(FilemailerEventListener listener) {
      this.listener = null;
   }

}
