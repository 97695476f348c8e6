import teltetix.Filemailer;

/** Sends one message with one attachment: java SendFile server port from to file */
public class SendFile {
  public static void main(String[] args) throws Exception {
    Filemailer mailer = new Filemailer(); // prints the evaluation banner and waits 3 s
    mailer.setMailServer(args[0]);
    mailer.setMailPort(Integer.parseInt(args[1]));
    mailer.setFrom(args[2]);
    mailer.setSendTo(args[3]);
    mailer.setSubject("A file for you");
    mailer.setMessageText("The file is attached.\r\n");
    mailer.addAttachment(args[4]);
    mailer.send();
    System.out.println("Sent: " + mailer.getLastReply());
  }
}
