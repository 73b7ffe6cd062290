package galranor.easyping;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

// class to keep running the ping test
class PingTest implements Runnable {
    
    /**
     * Runs on its own thread until the screen interrupts it, and communicates only through
     * PingScreen's static fields.
     */
    public void run(){ // the main run function for this Runnable. Keeps getting times from server
        long time; // for storing the network time
        long timeReceived; // for storing the received time
        while(true){ // runs until the thread is interrupted
            try{ // many possible exceptions thrown whenever anything network related is run
                time=System.currentTimeMillis(); // get a time in a fully synchronous way, this is not bad because it's done quickly
                // Reads PingScreen.url again on every pass, so a url confirmed in the UI is used
                // from the next attempt on.
                URL pingURL = new URL(PingScreen.url); // sets the url to ping
                URLConnection testConnection = pingURL.openConnection(); //attampt to open the connection
                testConnection.connect(); //actually connect to the URL
                timeReceived=System.currentTimeMillis(); //time after first communication with server
                ((HttpURLConnection) testConnection).disconnect(); // the url is always http or https; closes the socket that connect opened
                // The measured value is the time taken to open and connect, not an ICMP echo; the
                // long difference is narrowed to int.
                PingScreen.ping = (int)(timeReceived-time); // instead of putting in ping view, store in some variable that can be accessed by the main user interface thread (displays ping)
                PingScreen.hasChecked = false; //ready for next check potentially
            } catch (UnknownHostException e){ // for network errors
                PingScreen.ping=-1; //set ping to the error value -1
                e.printStackTrace();
            } catch (IOException e) { // connection error, usually when there is some transient failure in the process
                PingScreen.ping=-2;
                e.printStackTrace();
            }
            PingScreen.readyToUpdateLog = true;
            try {
                // The sleep follows every attempt, a failed one too.
                Thread.sleep(500); //because otherwise will go as fast as possible which creates huge amounts of network traffic
            } catch (InterruptedException e) {
                e.printStackTrace();
                return; // the screen is destroyed
            }
        }
    }
}
