/*
 * Drives the launcher through its public entry points and checks what it prints, the properties it
 * sets and what it serves over the network. Each test starts with java.class.path pointed at the
 * archive directory and System.out captured in a buffer, and both are put back afterwards so tests
 * do not leak state into one another. The remote test starts servers on two ports found free
 * beforehand, then reads a class over HTTP and lists the RMI registry to see what was bound.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.disksuite.DiskSuiteResources;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.Properties;
import java.util.ResourceBundle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs the launcher in this JVM on the archive that mvn package writes in target/archive.
public class installTest {
  private Properties savedProperties;
  private PrintStream savedOut;
  private ByteArrayOutputStream out = new ByteArrayOutputStream();

  @Before
  public void useArchive() {
    // A copy is needed because System.getProperties returns the live table that setProperty
    // changes; restoring the same object would undo nothing.
    savedProperties = (Properties)System.getProperties().clone();
    System.setProperty("java.class.path", new File("target/archive").getAbsolutePath());
    savedOut = System.out;
    // Autoflush makes each println reach the buffer before the assertions read it.
    System.setOut(new PrintStream(out, true));
  }

  @After
  public void restore() {
    System.setOut(savedOut);
    // Removes the class path change and any property the launcher set, such as
    // wizard.commandLineArguments.
    System.setProperties(savedProperties);
  }

  /**
   * Port 0 makes the system pick an unused port. It is released before use, so another process
   * could still take it in between.
   */
  static int freePort() throws Exception {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  @Test
  public void localInstallShowsTheMessagesAndPassesTheCommandLine() {
    // Only the arguments after -debug are expected back, joined by a newline: here
    // "first\nsecond".
    install.main(new String[] {"-debug", "first", "second"});
    String printed = out.toString();
    assertTrue(printed, printed.contains("Enabling debug mode."));
    assertTrue(printed, printed.contains("MSG100: Core DiskSuite"));
    assertTrue(printed, printed.contains("MSG1: <bold>Warning</bold>: Refer to the Solstice"));
    assertEquals("first\nsecond", System.getProperty("wizard.commandLineArguments"));
  }

  @Test
  public void loaderDefinesArchiveClassesAfterSystemClasses() {
    install loader = new install();
    // An archive class must be defined by this loader itself, while java.lang.String must come
    // back as the system's own class.
    assertSame(loader, loader.loadClass("com.sun.wizards.core.ArchiveReader", false).getClassLoader());
    assertSame(String.class, loader.loadClass("java.lang.String", false));
    // An unknown name gives null here rather than a ClassNotFoundException.
    assertNull(loader.loadClass("com.sun.wizards.NoSuchClass", false));
    assertNull(loader.getClassBytes("com.sun.wizards.NoSuchClass"));
  }

  @Test
  public void diskSuiteMessages() {
    // The key is "MSG" followed by the constant's value.
    assertEquals("DiskSuite GUI", ResourceBundle.getBundle("com.sun.disksuite.DiskSuiteResources")
		 .getString("MSG" + DiskSuiteResources.MSG_GUI_DS));
  }

  @Test
  public void remoteInstallServesClassesAndBindsTheReader() throws Exception {
    int httpPort = freePort();
    int rmiPort = freePort();
    install.main(new String[] {"-remote", "" + httpPort, "" + rmiPort});
    String base = "http://localhost:" + httpPort + "/com/sun/wizards/";
    HttpURLConnection c = (HttpURLConnection)new URL(base + "core/ArchiveReader.class").openConnection();
    InputStream in = c.getInputStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int b = in.read(); b != -1; b = in.read()) body.write(b);
    in.close();
    // The served bytes must match the compiled stub class file exactly.
    assertArrayEquals(Files.readAllBytes(new File("target/stubs/com/sun/wizards/core/ArchiveReader.class").toPath()),
		      body.toByteArray());
    c = (HttpURLConnection)new URL(base + "NoSuchClass.class").openConnection();
    // A class the loader does not hold must give 404.
    assertEquals(404, c.getResponseCode());
    // Naming.list returns URLs ending in the bound names, so a match on "/ArchiveReader" shows the
    // reader was bound.
    assertTrue(Arrays.asList(Naming.list("//localhost:" + rmiPort)).toString().contains("/ArchiveReader"));
  }

  @Test
  public void remotePortThatIsNotANumberIsNotTaken() {
    // The expected result is the same 0 that was passed in, so a port that is not a number leaves
    // the position unchanged.
    assertEquals(0, install.parseRemoteCommand(new String[] {"-remote", "abc"}, 0));
  }
}
