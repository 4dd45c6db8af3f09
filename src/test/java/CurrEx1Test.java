/*
 * Drives the CurrEx1 MIDlet in headless MicroEmulator against two local QuoteServer processes, one
 * sending a Content-Length and one not. Class setup starts both servers on free ports, routes HTTP
 * through the first as proxy, launches the MIDlet and keeps its date form. Each test starts from
 * that form, sets the date, presses commands by label, and polls until a screen with the expected
 * title shows, checking its ticker or alert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Runs CurrEx1 in MicroEmulator with no display, fetching through the quote server stand-in.
public class CurrEx1Test {
 private static Process quoteServer, noLengthQuoteServer;
 private static String port, noLengthPort;
 private static Form dateForm;

 private static Process startQuoteServer(String port, String lengthMode) throws Exception {
  Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
   "stubs/QuoteServer.java", port, lengthMode).start();
  // Blocking on the server's first printed line waits until it is listening, so the MIDlet never
  // connects too early.
  new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
  return server;
 }

 private static String freePort() throws Exception {
  // Port 0 makes the system pick an unused port; the socket closes so QuoteServer can bind it.
  try (ServerSocket free = new ServerSocket(0)) { return "" + free.getLocalPort(); }
 }

 @BeforeClass
 public static void start() throws Exception {
  quoteServer = startQuoteServer(port = freePort(), "length");
  noLengthQuoteServer = startQuoteServer(noLengthPort = freePort(), "nolength");
  // The MIDlet's requests reach QuoteServer as proxy requests, whatever host its URL names.
  System.setProperty("http.proxyHost", "127.0.0.1");
  System.setProperty("http.proxyPort", port);
  Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CurrEx1"});
  dateForm = (Form) waitFor("Enter Date");
 }

 @AfterClass
 public static void stop() {
  quoteServer.destroy();
  noLengthQuoteServer.destroy();
 }

 @Before
 public void showDateForm() throws InterruptedException {
  // Restoring the date form before each test lets tests run in any order.
  display().setCurrent(dateForm);
  waitFor("Enter Date");
 }

 private static DisplayAccess display() {
  return MIDletBridge.getMIDletAccess().getDisplayAccess();
 }

 private static Displayable waitFor(String title) throws InterruptedException {
  Displayable current = display().getCurrent();
  // Polls every 100 ms up to 100 times, about ten seconds, before the assertion reports whatever
  // title is shown.
  for (int i = 0; i < 100 && (current == null || !title.equals(current.getTitle())); i++) {
   Thread.sleep(100);
   current = display().getCurrent();
  }
  assertEquals(title, current == null ? null : current.getTitle());
  return current;
 }

 private static void press(String label) {
  Displayable current = display().getCurrent();
  for (Object ui : display().getCurrentUI().getCommandsUI()) {
   Command command = ((CommandUI) ui).getCommand();
   if (command.getLabel().equals(label)) {
    display().commandAction(command, current);
    return;
   }
  }
  throw new AssertionError("no command " + label + " on " + current.getTitle());
 }

 private static TextField dateField() {
  // Item 1 of the date form is taken as the date field.
  return (TextField) dateForm.get(1);
 }

 private static String fetch(String date) throws InterruptedException {
  dateField().setString(date);
  press("Ok");
  return waitFor("Exchange Rate and EWMA Volatility").getTicker().getString();
 }

 @Test
 public void okShowsTheRateOfEachDateAndBackReturns() throws Exception {
  assertEquals("EUR/USD 24-Dec-1999,1.0077,0.0068412", fetch("24-Dec-1999"));
  press("Back");
  waitFor("Enter Date");
  assertEquals("EUR/USD 05-Jan-2000,1.0322,0.0086093", fetch("05-Jan-2000"));
 }

 @Test
 public void aReplyWithNoLengthIsReadToItsEnd() throws Exception {
  // The finally restores the default proxy port so later tests use the length-sending server even
  // if this one fails.
  System.setProperty("http.proxyPort", noLengthPort);
  try {
   assertEquals("EUR/USD 24-Dec-1999,1.0077,0.0068412", fetch("24-Dec-1999"));
  } finally {
   System.setProperty("http.proxyPort", port);
  }
 }

 @Test
 public void aDateWithNoDataShowsTheErrorUntilDismissed() throws Exception {
  dateField().setString("01-Jan-1990");
  press("Ok");
  Alert alert = (Alert) waitFor("Error!!!");
  assertTrue(alert.getString().startsWith("Perhaps no data."));
  // FOREVER keeps the alert shown until dismissed.
  assertEquals(Alert.FOREVER, alert.getTimeout());
 }

 @Test
 public void resetEmptiesTheDate() throws Exception {
  dateField().setString("24-Dec-1999");
  press("Reset");
  waitFor("Enter Date");
  assertEquals("", dateField().getString());
 }
}
