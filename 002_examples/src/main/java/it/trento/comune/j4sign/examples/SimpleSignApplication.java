/*
 * Opens a Swing window for digital signing, configured by twelve command-line arguments: main
 * turns each positional argument into a nullable value, parses the window size, and passes
 * everything to createGUI, which installs a SimpleSignPanel as the content pane and shows the
 * frame.
 */
package it.trento.comune.j4sign.examples;

import java.awt.Dimension;

import javax.swing.JFrame;

public class SimpleSignApplication extends JFrame {

  private static final long serialVersionUID = -7724527385548056328L;
  private static final String appName = "Firma digitale v.2.0";

  /**
   * Expects twelve positional arguments; the literal "null" stands for a
   * missing value.
   */
  public static void main(String[] args) {

    String signaturePath = null;
    // Arguments are read by fixed index, not in parameter order: index 3 is the signature path, 0
    // the user name, 1 the privacy value; an array shorter than twelve throws
    // ArrayIndexOutOfBoundsException.
    if (!args[3].equals("null")) signaturePath = args[3];
    String userName = null;
    if (!args[0].equals("null")) userName = args[0];
    String[] filesPath = null;
    // A comma-separated list such as "a.pdf,b.pdf" yields two paths; a blank value or "null"
    // leaves filesPath null.
    if (args[2] != null && !args[2].equals("null")
        && !args[2].trim().equals("")) filesPath = args[2].split(",");
    String pin = null;
    if (!args[4].equals("null")) pin = args[4];
    String courtCode = null;
    if (!args[5].equals("null")) courtCode = args[5];
    String courtName = null;
    if (!args[6].equals("null")) courtName = args[6];
    String newFile = null;
    if (!args[7].equals("null")) newFile = args[7];
    String addressee = null;
    if (!args[8].equals("null")) addressee = args[8];
    String privacy = null;
    if (!args[1].equals("null")) privacy = args[1];
    String mail = null;
    if (!args[9].equals("null")) mail = args[9];
    String widthStr = "500";
    if (!args[10].equals("null")) widthStr = args[10];
    String heightStr = "400";
    if (!args[11].equals("null")) heightStr = args[11];

    // Non-numeric sizes throw NumberFormatException; "null" keeps the 500 by 400 default.
    int width = Integer.parseInt(widthStr);
    int height = Integer.parseInt(heightStr);

    new SimpleSignApplication().createGUI(signaturePath, userName, pin,
        courtCode, courtName, newFile, addressee, filesPath, privacy, mail,
        width, height);

  }

  private void createGUI(String signaturePath, String userName, String pin,
      String courtCode, String courtName, String newFile, String addressee,
      String[] filesPath, String privacy, String mail, int width, int height) {

    SimpleSignPanel panel = new SimpleSignPanel(signaturePath, userName, pin,
        courtCode, courtName, newFile, addressee, filesPath, privacy, mail,
        appName);

    panel.setOpaque(true); //content panes must be opaque
    // pack() below sizes the frame from this preferred size.
    panel.setPreferredSize(new Dimension(width, height));
    setContentPane(panel);
    //Display the window.
    setLocationRelativeTo(null);
    setTitle(appName);
    // Closing the window ends the whole JVM.
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    pack();
    setVisible(true);

  }

}
