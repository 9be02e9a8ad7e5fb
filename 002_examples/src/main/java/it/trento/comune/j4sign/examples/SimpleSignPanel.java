/*
 * Swing panel that signs files with a key held on a PKCS#11 token. It shows the caller's data,
 * takes the files from the given paths or from a file chooser, and reads a PIN. On each button
 * press, sign() opens the token, builds one generator, writes each file's CMS signature with
 * embedded content beside it as name.p7m, and logs out. The list model, PIN field, button and
 * status label are package-visible, so code in the same package can drive the panel.
 */
package it.trento.comune.j4sign.examples;

import java.io.File;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class SimpleSignPanel extends JPanel {

  private static final long serialVersionUID = 1L;
  private final String signaturePath;
  final DefaultListModel<File> files = new DefaultListModel<File>();
  final JPasswordField pinField = new JPasswordField(10);
  final JButton signButton = new JButton("Firma");
  final JLabel status = new JLabel(" ");

  /**
   * Null arguments are accepted. Null rows are left out of the summary, a null filesPath shows an
   * add-files button instead, and a null pin leaves the field empty.
   */
  public SimpleSignPanel(String signaturePath, String userName, String pin,
      String courtCode, String courtName, String newFile, String addressee,
      String[] filesPath, String privacy, String mail, String appName) {
    this.signaturePath = signaturePath;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(new JLabel(appName));
    String[][] rows = { { "Utente", userName }, { "Codice ufficio", courtCode },
        { "Ufficio", courtName }, { "Destinatario", addressee }, { "Mail", mail },
        { "Nuovo file", newFile }, { "Privacy", privacy } };
    JTextArea data = new JTextArea();
    for (String[] row : rows) {
      if (row[1] != null) data.append(row[0] + ": " + row[1] + "\n");
    }
    data.setEditable(false);
    add(data);
    if (filesPath != null) {
      for (String path : filesPath) files.addElement(new File(path));
    } else {
      JButton addFiles = new JButton("Aggiungi file");
      addFiles.addActionListener(e -> {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
          for (File file : chooser.getSelectedFiles()) files.addElement(file);
        }
      });
      add(addFiles);
    }
    add(new JScrollPane(new JList<File>(files)));
    add(new JLabel("PIN"));
    if (pin != null) pinField.setText(pin);
    add(pinField);
    signButton.addActionListener(e -> sign());
    add(signButton);
    add(status);
  }

  private void sign() {
    char[] pin = pinField.getPassword();
    // These checks run before the token is touched. No files takes precedence over an empty PIN,
    // so when both are missing the file message is shown.
    if (files.isEmpty() || pin.length == 0) {
      status.setText(files.isEmpty() ? "Nessun file da firmare" : "Inserire il PIN");
      return;
    }
    AuthProvider provider = null;
    try {
      // The provider is configured from an inline configuration starting with "--" that names the
      // native library at signaturePath; the AuthProvider cast is what makes the logout in finally
      // possible.
      provider = (AuthProvider) Security.getProvider("SunPKCS11")
          .configure("--name=firma\nlibrary=" + signaturePath);
      KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
      // Loading with the PIN logs in to the token, so a wrong PIN fails here and is reported by
      // the catch.
      keyStore.load(null, pin);
      String alias = null;
      // If several aliases hold a private key, the last one listed is kept.
      for (String name : Collections.list(keyStore.aliases())) {
        if (keyStore.isKeyEntry(name)) alias = name;
      }
      X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
      CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
      // Builds one signer that uses SHA-256 with RSA computed through the token's provider,
      // default-provider digests, and the chosen certificate.
      generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
          new JcaDigestCalculatorProviderBuilder().build()).build(
          new JcaContentSignerBuilder("SHA256withRSA").setProvider(provider)
              .build((PrivateKey) keyStore.getKey(alias, null)), cert));
      // Embedding the certificate lets a verifier find it by signer id inside the output.
      generator.addCertificate(new JcaX509CertificateHolder(cert));
      for (int i = 0; i < files.size(); i++) {
        File file = files.get(i);
        // The true flag embeds the file bytes, so a.txt yields a.txt.p7m holding both content and
        // signature; an existing .p7m is overwritten.
        Files.write(new File(file.getPath() + ".p7m").toPath(), generator.generate(
            new CMSProcessableByteArray(Files.readAllBytes(file.toPath())), true).getEncoded());
      }
      status.setText("File firmati: " + files.size());
    } catch (Exception e) {
      // Walks the cause chain so the status shows the innermost cause's message rather than the
      // wrapper's.
      Throwable cause = e;
      while (cause.getCause() != null) cause = cause.getCause();
      status.setText("Errore: " + cause.getMessage());
    } finally {
      // Logout runs on both success and failure; if it fails, a note is appended to whatever
      // status was already set.
      try {
        if (provider != null) provider.logout();
      } catch (Exception e) {
        status.setText(status.getText() + " (logout non riuscito)");
      }
    }
  }
}
