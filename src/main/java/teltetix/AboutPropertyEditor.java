/*
 * Builds the About panel for a bean property sheet. Because supportsCustomEditor returns true,
 * property-sheet hosts ask getCustomEditor for a component, and it returns a read-only HTML pane.
 * The license check decides what the pane shows: an evaluation notice when no valid license is
 * found, or the first 40 license bytes as an id when one is. The contact block in the middle is
 * the same in both cases.
 */
package teltetix;

import $core$teltetix$50$1074.EvaluationBanner;
import $core$teltetix$50$1074.LicenseBase;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

import javax.swing.JEditorPane;

public class AboutPropertyEditor extends PropertyEditorSupport {
	public static final String VERSION = "5.0.0.1077";
	/**
	 * Each getCustomEditor call replaces this with a new pane, so it holds the pane from the
	 * latest call and is null before the first call.
	 */
	public JEditorPane htmlPane;

	public boolean supportsCustomEditor() {
		return true;
	}

	/**
	 * Fixed text shown as the property's value in the sheet cell; it does not depend on the
	 * license result.
	 */
	public String getAsText() {
		return "IP*Works! V5 Java Edition - www.vendor.example";
	}

	public Component getCustomEditor() {
		// stays non-zero unless a valid license is found
		int vatt=-1;
		byte[] license= new byte[0];
		try {
			// An exception thrown here or in the two calls below leaves vatt at -1, and the empty
			// catch drops it, so the evaluation text is shown.
			license = xxl.a();
			byte[] guid= new byte[17];
			EvaluationBanner.fillKey(guid);
			vatt = LicenseBase.checkLicense(license, guid, 0);
			// Zero bytes would show up as control characters in the HTML, so those within the
			// first 40 become spaces. This loop and the substring below both read exactly the
			// first 40 bytes.
			for(int i=0;i<40;i++) {
				if (license[i]==0) license[i]=' ';
			}
		} catch (Exception exc) { }

		htmlPane= new JEditorPane();
		htmlPane.setText("jEditorPane1");
		// The content type has to be set before the final setText so that the string is parsed as
		// HTML instead of being shown as raw tags.
		htmlPane.setContentType("text/html");
		String htmltext=  "<TABLE BORDER=0 WIDTH=500>";
		htmltext+= "<TR>";
		htmltext+= "<TD WIDTH=140 VALIGN=TOP><IMG SRC=\"http://www.vendor.example/img/jabout.gif\" WIDTH=110 HEIGHT=32 ALIGN=BOTTOM BORDER=0>";
		htmltext+= "<TD VALIGN=TOP COLSPAN=2><FONT FACE=sans-serif SIZE=-1><B>IP*Works! Java Edition Version 5.0 [Build 1077]</B><BR>";
		htmltext+= "Copyright &copy; 2001 Example Vendor Corp. - All rights reserved.";
		htmltext+= "<TR><TD COLSPAN=3>";
                htmltext+= "<HR ALIGN=CENTER SIZE=1 NOSHADE>";
		// Nonzero means no valid license was found, so the evaluation notice is shown; zero shows
		// the license id instead.
		if (0 !=(vatt))
		{
                        htmltext+= "<FONT FACE=sans-serif SIZE=-1>This application uses an evaluation version of IP*Works! Java Edition. You may use it for development purposes ";
                        htmltext+= "as specified in the Licensing Agreement. A deployment license is required for distributing any applications that use ";
                        htmltext+= "these components.<BR><BR>";
                        htmltext+= "<FONT FACE=sans-serif SIZE=-1>To obtain a deployment license, please contact any of the following:";

		} else
		{
                        htmltext+= "<FONT FACE=sans-serif SIZE=-1>The license id for this software is: "+(new String(license)).substring(0, 40)+".";
                        htmltext+= "<BR><BR>";
                        htmltext+= "<FONT FACE=sans-serif SIZE=-1>If you have any problems, questions, comments, please contact:";
		}

		htmltext+= "<TR><TD COLSPAN=3><CENTER><TABLE BORDER=0 WIDTH=90%><TR>";
		htmltext+= "<TD WIDTH=60%><FONT FACE=sans-serif SIZE=-1><B>Example Vendor Corp.</B>";
		htmltext+= "<TD><FONT FACE=sans-serif SIZE=-1>";
		htmltext+= "<A HREF=\"http://www.vendor.example/?jbuilder\">www.vendor.example</A>";
		htmltext+= "<TR>";
		htmltext+= "<TD WIDTH=60% VALIGN=TOP><FONT FACE=sans-serif SIZE=-1>P.O. Box 0000";
                htmltext+= "<BR>Sample City, ST 00000";
		htmltext+= "<BR>U.S.A.";
		htmltext+= "<TD VALIGN=TOP><FONT FACE=sans-serif SIZE=-1>sales@vendor.example";
		htmltext+= "</TABLE></CENTER>";

		htmltext+= "<TR><TD COLSPAN=3>";
                htmltext+= "<HR ALIGN=CENTER SIZE=1 NOSHADE><FONT FACE=sans-serif SIZE=-1>";

		// Only the evaluation case gets the closing note about distribution rules.
		if (0 !=(vatt))
		{
                        htmltext+= "For distribution rules, please read carefully the terms of the Product Licensing Agreement.  Thank you for using our tools!";
		}
		htmltext+= "</TABLE>";
		htmlPane.setEditable(false);
		htmlPane.setText(htmltext);
		// This fixed size fits the 500-pixel-wide table plus a margin.
		htmlPane.setSize(520,365);
		return htmlPane;
	}
}
