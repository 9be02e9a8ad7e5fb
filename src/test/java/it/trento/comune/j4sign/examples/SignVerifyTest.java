/*
 * JUnit tests that drive the signing panel against a software PKCS#11 token and then check its
 * output three ways: with Bouncy Castle directly, with VerifyManage and with StartVerSign. Each
 * test works in a temporary folder, creates small text files, and signs them by clicking the
 * panel's button and reading its status label.
 */
package it.trento.comune.j4sign.examples;

import static org.junit.Assert.*;

import eu.rennolin.versign.FileSignedInfo;
import eu.rennolin.versign.StartVerSign;
import it.trento.comune.j4sign.verification.command.VerifyManage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import javax.xml.parsers.DocumentBuilderFactory;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class SignVerifyTest {

  static final String PIN = "12345678";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Files are passed as paths, so no chooser appears. doClick runs the listener synchronously, so
   * the status text is final when it is read.
   */
  static String sign(String pin, File... files) {
    SimpleSignPanel panel = new SimpleSignPanel("/usr/lib/softhsm/libsofthsm2.so", "Mario Rossi", pin, null, null,
        null, null, Arrays.stream(files).map(File::getPath).toArray(String[]::new), null, null, "Firma");
    panel.signButton.doClick();
    return panel.status.getText();
  }

  File file(String name) throws Exception {
    File file = tmp.newFile(name);
    // The content embeds the file name, so each file's bytes differ and can be told apart after
    // extraction.
    Files.writeString(file.toPath(), "contenuto di " + name);
    return file;
  }

  @Test
  public void signsEachFileAndRefusesWrongOrEmptyPin() throws Exception {
    File a = file("a.txt"), b = file("b.pdf");
    assertEquals("File firmati: 2", sign(PIN, a, b));
    for (File f : new File[] { a, b }) {
      CMSSignedData data = new CMSSignedData(Files.readAllBytes(new File(f + ".p7m").toPath()));
      SignerInformation signer = data.getSignerInfos().iterator().next();
      assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(
          (X509CertificateHolder) data.getCertificates().getMatches(signer.getSID()).iterator().next())));
      assertArrayEquals(Files.readAllBytes(f.toPath()), (byte[]) data.getSignedContent().getContent());
    }
    File c = file("c.txt");
    // An empty PIN stops at the early check, before the token is opened.
    assertEquals("Inserire il PIN", sign("", c));
    // A wrong PIN reaches the token and fails, and no c.txt.p7m may be left behind.
    assertTrue(sign("00000000", c).startsWith("Errore"));
    assertFalse(new File(c + ".p7m").exists());
  }

  @Test
  public void verifiesTwiceSignedFile() throws Exception {
    File pdf = file("x.pdf"), out = tmp.newFolder();
    sign(PIN, pdf);
    // Signing the .p7m again gives a doubly wrapped file, and renaming it to an upper-case .P7M
    // tests the case-insensitive suffix handling.
    sign(PIN, new File(pdf + ".p7m"));
    new File(pdf + ".p7m.p7m").renameTo(new File(pdf + ".p7m.P7M"));
    // The file name sits in args[1] and is later swapped to the plain x.pdf; args[4] later becomes
    // none/, for which a RuntimeException is expected.
    String[] args = { tmp.getRoot() + "/", "x.pdf.p7m.P7M", out + "/", out + "/", "conf/" };
    StartVerSign.main(args);
    // Both layers must come off: the extracted x.pdf must equal the original bytes, and the XML
    // must report a pass with two subject elements, one per signature.
    assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(new File(out, "x.pdf").toPath()));
    Document result = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(out, "x.pdf.p7m.P7M_ResultFinal.xml"));
    assertEquals("true", result.getElementsByTagName("isFileVerifyPassed").item(0).getTextContent());
    assertEquals(2, result.getElementsByTagName("subject").getLength());
    args[1] = "x.pdf";
    StartVerSign.main(args);
    // A plain x.pdf is not a p7m, so its report must show a failure.
    assertTrue(Files.readString(new File(out, "x.pdf_ResultFinal.xml").toPath()).contains("<isFileVerifyPassed>false"));
    args[4] = "none/";
    assertThrows(RuntimeException.class, () -> StartVerSign.main(args));
  }

  @Test
  public void rejectsChangedContentAndPlainFile() throws Exception {
    File plain = file("d.txt"), signed = new File(plain + ".p7m");
    sign(PIN, plain);
    byte[] bytes = Files.readAllBytes(signed.toPath());
    // ISO-8859-1 maps each byte to one char, so the string index equals the byte index. Flipping
    // the low bit turns 'c' (0x63) into 'b' (0x62), so the embedded content no longer matches the
    // signed digest while the file still parses.
    bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf("contenuto")] ^= 1;
    Files.write(signed.toPath(), bytes);
    // The tampered file fails with one signer message and the plain file with one unreadable-p7m
    // message; each run writes to a fresh output folder.
    for (File f : new File[] { signed, plain }) {
      FileSignedInfo info = new VerifyManage(f.getPath()).controlFile(tmp.newFolder() + "/");
      assertFalse(info.isIsFileVerifyPassed());
      assertEquals(1, info.getMessageErrorsFile().size());
    }
  }
}
