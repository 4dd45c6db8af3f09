import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class CurrEx1 extends MIDlet implements CommandListener, Runnable {

 //string to form URL requests
 static final String QUOTE_URL =
   "http://www.thefinancials.com/data/i001731.csv?QuoteDate=";

 //Forms
 private Form dateForm;
 private Form dataForm;
 private TextBox textBox;

 //Gauge show loading data
 private Gauge loadingGauge;

 //Form elements
 private TextField dateField;

 //Alert
 private Alert errorAlert;

 //to keep results of fetching Data
 private String dateText = null;
 private String rateText = null;

 //to keep record of loaded data
 private boolean dataLoaded = false;

 //fetching results
 private boolean hasError;

 //Buttons
 private Command submitCommand; //show results
 private Command exitCommand;   //quit
 private Command backCommand;
 private Command charCommand;
 private Command okCommand;
 private Command resetCommand;
 private Command retryCommand;

 //Threads
 private Thread loadThread;

 //to get device defined display
 private Display display;

 //MIDlet constructor, sets things up
 public CurrEx1(){
  super();

  display = Display.getDisplay(this);

  //command objects
  exitCommand = new Command("Exit",
    Command.EXIT, 1);
  resetCommand = new Command("Reset", Command.STOP,1);
   okCommand    = new Command("Ok",    Command.OK,  3);


  //submit command
  submitCommand = new Command("Submit",
   Command.CANCEL, 1);

  //back command for details screen
  backCommand = new Command("Back",
    Command.BACK, 0);

  //date field
  StringItem note = new
     StringItem("Note:", "You can to receive rates");
  dateForm = new Form("Enter Date");
  // Eleven characters fit a date like 24-Dec-1999.
  dateField = new TextField("from 24-Dec-1999", "", 11,
                              TextField.ANY);

  dateForm.append(note);
  dateForm.append(dateField);

  //add required commands to the dateForm
  dateForm.addCommand(resetCommand);
  dateForm.addCommand(okCommand);
  //set the command listener
  dateForm.setCommandListener(this);
 }//MIDletCstr

 //MIDlet standard methods
 //actions performed during MIDlet start
 public void startApp(){
  //change displayed screen
  display.setCurrent(dateForm);
 }//startApp

 ///do nothing methods
 public void pauseApp() {}
 public void destroyApp(boolean unconditional) {}


 //handle user-defined command actions
 public void commandAction(Command c, Displayable d){
  if (c == okCommand) {
   // Each OK press starts a new loading thread.
   loadThread = new Thread(this); // create thread
   display.setCurrent(dataScreen("Data"));
   loadThread.start(); // run() starts in new thread
  }           // execute the run() method

  else if (c == okCommand && hasError) {
    display.setCurrent(dateForm);
    hasError = false;
  }                   

  else if (c == submitCommand){ //show the results
   showResults();
  }
  else if (c == resetCommand){
    dateField.setString("");   // reset the fields
   display.setCurrent(dateForm);
  }

  else if (c == backCommand){
   //change displayed screen
   display.setCurrent(dateForm);
  }
 }//commandAction

 // method to support Runnable interface
 // retrieve the CSV data and parse out the rate
 public void run() {
  try{
   fetchRates(dateField.getString()); // load internet data
   if(dataLoaded == true){
    showResults();
    // Cleared so that the next fetch must set it again.
    dataLoaded = false;      // reset the load indicator
   }
  } catch (Exception e) {
   e.printStackTrace();
   errorAlert = new Alert("Error!!!", null, null, AlertType.INFO);
   // The alert stays until the user dismisses it.
   errorAlert.setTimeout(Alert.FOREVER);
   errorAlert.setString("Perhaps no data.\nor problems on server.\nTry again!");
   hasError = true;
   display.setCurrent( errorAlert );
  }
 }                      // run()

 private void showResults(){
   // Only the current fetch clears it, so a finished older one stops no newer fetch.
   if (loadThread == Thread.currentThread()) loadThread = null;

   Form resultForm =
         new Form("Exchange Rate and EWMA Volatility");
   //ticker
   Ticker ticker =
        new Ticker("EUR/USD "+ rateText);
   resultForm.setTicker(ticker);
   //add command
   resultForm.setCommandListener(this);
   resultForm.addCommand(backCommand);

   // change displayed screen
   display.setCurrent(resultForm);
  }

 // extract exchange rate data from CSV data
 private void fetchRates(String QuoteText)
               throws IOException, NumberFormatException {
  HttpConnection c = null;
  InputStream is = null;

   //Open connection to the quote URL
   c = (HttpConnection)Connector.open(QUOTE_URL + QuoteText);

   byte[] data = null;
   try {
    // A length of -1 means the server did not announce one, and then the data is read to its end.
    int len = (int) c.getLength();
    is = c.openInputStream();
    // get the CSV data
    int actual = 0;
    int bytesread = 0;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[512];
    while (len == -1 || bytesread < len) {
      // Reads at most 512 bytes at a time and never past the announced length.
      actual = is.read(buf, 0, len == -1 ? buf.length : Math.min(buf.length, len - bytesread));
      if (actual == -1) break;
      bos.write(buf, 0, actual);
      bytesread += actual;
      // update the loading gauge
      loadingGauge.setValue(bytesread/2000);
      // A newer OK press replaces loadThread, so an older fetch stops reading once its own thread
      // is no longer the current one.
      if(loadThread != Thread.currentThread()) break;
    }
    data = bos.toByteArray();
    // Data counts as loaded only if every announced byte arrived, or with no length the end was
    // reached, so a short or stopped read shows no results.
    if(len == bytesread || len == -1 && actual == -1)   dataLoaded = true;
   } finally {
    if(is != null) is.close();
    if(c != null) c.close();
   }
   String tmp = new String(data);
   // find the quote date
   int q = tmp.indexOf(QuoteText);
   // The rate text is the 28 characters starting at the first match of the entered date. If the
   // date is absent or the text is too short, this throws, and run shows the error alert.
   rateText = tmp.substring(q, q+28);
 }//fetchRates

 //set dataGauge forms
 private Screen dataScreen(String Title) {

  // The form and gauge are built once. Later calls only reset the gauge and the title.
  if (dataForm == null) {
   dataForm = new Form(Title);
    dataForm.addCommand(backCommand);
    dataForm.setCommandListener(this);

   loadingGauge =
     new Gauge("Loading data...", false, 9, 0);
   dataForm.append(loadingGauge);
  } else { // returning to this screen, so reinit it.
   loadingGauge.setValue(0);
   dataForm.setTitle(Title);
  }
  return dataForm;
 }//dataScreen
}// class
