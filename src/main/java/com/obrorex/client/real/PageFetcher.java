/*
 * Sends one HTTP POST on its own thread and returns either the response text or a decoded image.
 * run uses a fixed markup string when session.encrypted is false and otherwise calls fetch; it
 * then clears pending and notifies session.fetchLock. cancel sets result to "-2", sets
 * session.active to true and wakes waiters the same way. It is reached through an IOException in
 * run or through the 30 s watchdog.
 */
package com.obrorex.client.real;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Runs one POST request and wakes waiters on session.fetchLock when it finishes. Callers read
 * getResult or getImage after pending turns false.
 */
final class PageFetcher extends Thread {
    private String result;
    private String url;
    private String postData;
    /**
     * Cleared when agentMode is 1, which switches to the session-supplied headers.
     */
    private boolean useSystemAgent = true;
    private boolean readBody;
    private boolean isImage;
    private Image image;
    private GameSession session;
    /**
     * Read by waiting code; it turns false under fetchLock when the fetch ends or is cancelled.
     */
    boolean pending = true;

    PageFetcher(String postData, String url, boolean readBody, int agentMode, 
                boolean isImage, GameSession session) {
        this.postData = postData;
        this.url = url;
        this.readBody = readBody;
        this.isImage = isImage;
        this.session = session;
        if (agentMode == 1) {
            useSystemAgent = false;
        }
    }

    public final void run() {
        try {
            // Without encryption no network request is made.
            if (!session.encrypted) {
                result = "<te>status ok</te><wi>1</wi><w><g>Example Games</g>\n\n"
                		+ "Verdiene Geld mit Deinem Spiel!\nInfos unter\n" + "<b>www.games.example</b></w>";
            } else {
                Vector values = fetch(postData, url, readBody);
                // Image fetches keep element 1 and text fetches keep element 0.
                if (isImage) {
                    image = (Image) values.elementAt(1);
                } else {
                    result = values.elementAt(0).toString();
                }
            }
            synchronized (session.fetchLock) {
                pending = false;
                session.fetchLock.notifyAll();
            }
    	} catch (IOException exception) {
    		cancel();
    	}
    }

    // returns the response text (or an error code) followed by the decoded image
    private Vector fetch(String data, String address, boolean readBody)
    		 throws IOException {
	    Vector values = new Vector();
	    Timer timer = new Timer();
	    // This watchdog calls cancel after 30 s. cancel sets result to "-2", which also stops the
	    // read loop.
	    timer.schedule(new RefreshTask(this), 30000L);
	    HttpConnection connection;
	    byte[] bytes = null;
	    String platformInfo, clientInfo;
	    Connection tempCon = null;
	    try {                
	        if (useSystemAgent) {
	            connection = (HttpConnection) Connector.open(address);
	            // User-Agent joins the platform property with optional parts, for example 'P
	            // Profile/Q Configuration/R'; with no platform property no header is set.
	            if ((platformInfo = System.getProperty("microedition.platform")) != null) {
	                if ((clientInfo = System.getProperty("microedition.profiles")) != null) {
	                    platformInfo += " Profile/" + clientInfo;
	                }
	                if ((clientInfo = System.getProperty("microedition.configuration")) != null) {
	                    platformInfo += " Configuration/" + clientInfo;
	                }
	                connection.setRequestProperty("User-Agent", platformInfo);
	            }
	        } else {
	            tempCon = Connector.open(address);
	            if (tempCon instanceof HttpConnection) {
	                ((HttpConnection) tempCon).setRequestProperty("User-Agent", session.platformInfo);
	                ((HttpConnection) tempCon).setRequestProperty("X-WAP-Profile", session.clientTag);
	            }
	            connection = (HttpConnection) tempCon;
	        }   
	    } catch (SecurityException e) {
            // A denied connection permission is reported as the code "-1", with no image, instead of
            // being thrown.
            timer.cancel();
            values.addElement("-1");
            values.addElement(null);
            return values;  
        } 
        connection.setRequestMethod(HttpConnection.POST);
        DataInputStream input = null;
        StringBuffer textBuffer = new StringBuffer();
        try {
            connection.setRequestProperty("Accept-Language", System.getProperty("microedition.locale"));
            DataOutputStream output = connection.openDataOutputStream();
            // writeByte keeps only the low eight bits of each char, so the body goes out as one
            // byte per character.
            for (int i = 0; i < data.length(); i++) {
                output.writeByte(data.charAt(i));
            }
            output.close();
            input = connection.openDataInputStream();
            int character;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reading stops at end of stream or once cancel has set result; with readBody false
            // nothing is read, and in text mode each byte becomes one char.
            while (readBody && (character = input.read()) != -1 && result == null) {
                if (isImage) {
                    buffer.write(character);
                } else {
                    textBuffer.append((char) character);
                }
            }
            // In text mode the buffer stays empty, so no image is decoded below.
            bytes = buffer.toByteArray();
            buffer.close();
        } catch (Exception exception) {      
            // Any failure while sending or reading marks the result "-2"; the finally block closes
            // the connection and stops the watchdog in every case.
            result = "-2";
        } finally {
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
            timer.cancel();
        }
        // Without a body, only an empty string is returned, with no image element.
        if (!readBody) {
            values.addElement("");
            return values;
        }
        String text = textBuffer.toString();
        Image image = null;
        try {
            // Bytes that fail to decode leave image null.
            if (bytes != null && bytes.length > 0) {
                image = Image.createImage(bytes, 0, bytes.length);
            }
        } catch (Exception exception) {}
        if (result != "-2") {
            values.addElement(text);
            // A successful text response clears session.active, and cancel sets it back to true.
            session.active = false;
        } else {
            values.addElement("-2");
        }
        values.addElement(image);
        return values;
    }

    final String getResult() {
        return result;
    }

    final Image getImage() {
        return image;
    }

    final void cancel() {
        result = "-2";
        session.active = true;
        synchronized (session.fetchLock) {
            pending = false;
            session.fetchLock.notifyAll();
        }
    }
}
