/*
 * Runs a background thread that fetches text pages from a server, shows them on ContentCanvas
 * screens and keeps session data between runs in record stores. A caller invokes launch, which
 * checks minInterval and then notifies runLock so that run wakes. run loads the language texts if
 * they are missing, requests a reply with buildParameters and request, and shows its pages one at
 * a time through nextPage. Each page pauses run until resumeSession is called. finishSession ends
 * the page loop, saves state, restores the previous screen and releases a live launch waiting on
 * waitLock. parseText and layoutText turn tagged page text into positioned font and text
 * fragments.
 */
package com.obrorex.client.real;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameSession
    extends Thread
{


  /**
   * The LCDUI display of the MIDlet; every screen change in this class goes through it.
   */
  private Display display;

  /**
   * Screen passed to launch; finishSession and a rate-limited launch return the display to it.
   */
  private Displayable previousScreen;

  /**
   * Canvas shown while a session runs; run creates it lazily and finishSession clears it so the
   * next session gets a new one.
   */
  private ContentCanvas screen;

  /**
   * run waits on this monitor between sessions, and wakeUp notifies it.
   */
  private Object runLock;

  /**
   * A live launch blocks on this monitor until finishSession calls notifyFinished.
   */
  private Object waitLock;

  /**
   * waitWhilePaused waits here while paused is set; resumeSession notifies it.
   */
  private Vector pauseLock;

  /**
   * run replaces this with a new monitor for each language load attempt; loadLanguage and
   * resumeSession notify it, and it stays null until the first attempt.
   */
  private Vector pendingLock;

  private MIDlet midlet;

  /**
   * Server address before the ?id= part of key.txt, or empty when its prefix is not accepted;
   * resolveUrl derives sibling addresses from it.
   */
  private String baseUrl;

  /**
   * Platform description built in the constructor, then overwritten by loadState with the stored
   * copy when a record exists; saveState writes it back.
   */
  String platformInfo;

  /**
   * Fixed tag stored with the state; loadState may replace it with the stored value.
   */
  String clientTag;

  /**
   * Server session identifier taken from the first reply's i tag; null until then, and stored as
   * an empty string by saveState.
   */
  private String sessionId;

  /**
   * Number of error alerts that still end only the session: run sets it to 2 after showing a page,
   * showError decrements it, and at 0 showError quits. Stored as one byte.
   */
  private int errorCount;

  /**
   * Identifier read from the first line of key.txt; sent only while no session id exists.
   */
  private String keyId;

  /**
   * False only while run waits on runLock; launch keeps calling wakeUp until it sees this set.
   */
  private boolean awake;

  /**
   * request and loadImage wait on this monitor until the PageFetcher they started clears its
   * pending flag.
   */
  Vector fetchLock;

  /**
   * Position in the current reply just past the next page start tag; nextPage advances it and run
   * resets it after the page loop.
   */
  private int textOffset = 0;

  /**
   * Position of the last continuation marker that nextPage found, which decides hasWordTag; reset
   * together with textOffset.
   */
  private int wordOffset = 0;

  /**
   * Raw language reply as stored; loadState rebuilds languageStrings and languageNames from it,
   * and getText clears it on an index outside the table.
   */
  private String langData;

  /**
   * Selected language index, sent in lang tags and stored as one byte.
   */
  int language = 0;

  /**
   * Passed to every PageFetcher; stored as one byte, and a negative value read back becomes 0.
   */
  int mode = 0;

  /**
   * Up to five pairs loaded from the pairs store; element 0 holds the stamp and element 1 the
   * target, in the order savePair writes them.
   */
  String[][] savedPairs;

  /**
   * Keeps run's page loop going; run sets it from hasWordTag after each page, and finishSession
   * clears it.
   */
  boolean pendingFlag;

  /**
   * Display texts indexed by number; getText installs a default table when this is null, and a
   * language reply replaces it.
   */
  private String[] languageStrings;

  /**
   * Names offered for language selection; loadState and loadLanguage replace them with the
   * server's list.
   */
  String[] languageNames = new String[]
      {
      "english", "deutsch"};

  /**
   * Device identifiers from readDeviceIds; buildParameters sends the IMEI in preference to the
   * IMSI.
   */
  private String imei;

  private String imsi;

  /**
   * Property names the server requested in the first reply; while set, buildParameters appends
   * their values through collectProperties, which clears it, so the values go out once.
   */
  private String propertyKeys;

  /**
   * Set by splitList once language texts are parsed; getText clears it when it installs the
   * defaults, and run loops until it is set.
   */
  boolean languageLoaded;

  /**
   * Fonts shared by parseText and layoutText; layoutText identifies highlighted fragments by
   * comparing against highlightFont by identity.
   */
  final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                      Font.SIZE_MEDIUM);

  final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                     Font.SIZE_MEDIUM);

  final Font highlightFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                          Font.SIZE_LARGE);

  boolean active;

  /**
   * Milliseconds between the timestamp passed to finishSession and the moment it ran; sent in the
   * t tag of the next request and zeroed before each page.
   */
  private long timeOffset;

  /**
   * Set after each page is shown; run blocks in waitWhilePaused until resumeSession clears it.
   */
  private boolean paused = false;

  /**
   * Set by nextPage when a continuation marker follows the current page, meaning another page
   * remains.
   */
  private boolean hasWordTag = false;

  /**
   * Milliseconds that must pass after construction before launch starts a session; one minute by
   * default, and readKey can only lower it.
   */
  private int shortDelay = 60000;

  /**
   * Minimum gap applied once a session has been launched; five minutes by default, and readKey can
   * only lower it.
   */
  private int longDelay = 5 * 60000;

  /**
   * Current minimum gap; it starts at shortDelay and launch switches it to longDelay.
   */
  private long minInterval;

  /**
   * Time of construction or of the last finishSession, which launch compares with minInterval.
   */
  private long lastActivity;

  /**
   * The five characters after game= in the first line of key.txt; sent in gi tags and used by
   * openTarget.
   */
  String gameCode;

  /**
   * Value used by openTarget and by the pf form of buildAnswer.
   */
  String target;

  /**
   * Whether replies are decoded; launch lets a caller turn this off only when baseUrl passes the
   * prefix test there.
   */
  boolean encrypted = true;

  /**
   * Set by handleExit on terminate so that the next finishSession or rate-limited launch calls
   * quit.
   */
  private boolean destroyPending;

  /**
   * Creates the locks and the platform string, then restores stored state, reads key.txt, saved
   * pairs and device ids; readKey must run before minInterval is set because it may lower
   * shortDelay.
   */
  public GameSession(MIDlet midlet)
  {
    this.midlet = midlet;
    display = Display.getDisplay(midlet);
    lastActivity = System.currentTimeMillis();
    waitLock = new Vector();
    runLock = new Vector();
    pauseLock = new Vector();
    fetchLock = new Vector();
    // The platform string starts as the microedition.platform property or a fixed profile text,
    // and the profile and configuration properties are appended to it.
    if ( (platformInfo = System.getProperty("microedition.platform")) == null)
    {
      platformInfo = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    }
    String profiles;
    if ( (profiles = System.getProperty("microedition.profiles")) != null)
    {
      platformInfo += " Profile/" + profiles;
    }
    String configuration;
    if ( (configuration = System.getProperty("microedition.configuration")) !=
        null)
    {
      platformInfo += " Configuration/" + configuration;
    }
    clientTag = "foo";

    // loadState may replace the platformInfo and clientTag built above with their stored values.
    loadState();
    readKey();
    loadSavedPairs();
    readDeviceIds();
    minInterval = shortDelay;
  }

  /**
   * Waits for a start request, then fetches and shows the server pages.
   */
  public final void run()
  {
    while (true)
    {
      try
      {
        // awake is false only while this thread waits here, which is how launch learns that its
        // notify arrived.
        synchronized (runLock)
        {
          awake = false;
          runLock.wait();
          awake = true;
        }
        if (screen == null)
        {
          screen = new ContentCanvas(this, null, 3);
        }
        // The wait is skipped if loadLanguage finished before this thread took the lock, so its
        // notification cannot be missed.
        while (!languageLoaded)
        {
          pendingLock = new Vector();
          startLanguageLoad(screen);
          waitWhilePaused();
          synchronized (pendingLock)
          {
            if (!languageLoaded)
            {
              pendingLock.wait();
            }
          }
        }
        showCanvas(screen);
        sleep(50);
        String page;
        // Without a session, the request sends keyId and takes the new session id from the reply's
        // i tag; later sessions send the stored id instead.
        if (sessionId == null)
        {
          page = request(buildParameters(null, keyId, timeOffset, null, null),
                         baseUrl, true, true, true);
          sessionId = extractTag(page, "</i>");
        } else
        {
          page = request(buildParameters(sessionId, null, timeOffset, null,
                                         null), baseUrl, true, true, true);
        }
        // The reply may carry an ei list of property names, which the next buildParameters
        // answers.
        propertyKeys = extractTag(page, "</ei>");
        // Shows one page per pass and blocks until resumeSession; the loop repeats while a
        // continuation marker followed the page and finishSession has not cleared pendingFlag.
        do
        {
          timeOffset = 0l;
          showPage(nextPage(page, "</w>"));
          // Showing a page restores two error alerts that end only the session rather than the
          // MIDlet.
          errorCount = 2;
          if (!hasWordTag)
          {
            pendingFlag = false;
          } else
          {
            pendingFlag = true;
          }
          pause();
          waitWhilePaused();
        }
        while (pendingFlag);
        // Offsets restart so that nextPage reads the next reply from its beginning.
        textOffset = 0;
        wordOffset = 0;
      } catch (SecurityException e)
      {
        showError(0);
      } catch (Exception e)
      {
        showError(1);
      }
    }
  }

  /**
   * Starts a session from the caller's screen unless the last one ended less than minInterval ago,
   * in which case the previous screen is restored and nothing is fetched. With live set, the
   * caller blocks until finishSession; otherwise run is only woken.
   */
  public final void launch(Displayable screen, boolean live, boolean encrypted)
  {
    if (System.currentTimeMillis() - lastActivity < minInterval)
    {
      display.setCurrent(previousScreen);
      if (destroyPending)
      {
        quit();
      }
      return;
    }
    // A blank form covers the caller's screen until run shows its canvas.
    display.setCurrent(new Form(" "));
    previousScreen = screen;
    // The caller's encryption choice counts only when baseUrl is longer than ten characters and is
    // a prefix of the fixed URL; for any other server, decoding stays on.
    if (baseUrl.length() > 10 &&
        "http://service.example/04/pa?id=APP_ID&game=lib_4".startsWith(baseUrl))
    {
      this.encrypted = encrypted;
    } else
    {
      this.encrypted = true;
    }
    if (languageStrings != null && this.languageLoaded)
    {
      this.screen = new ContentCanvas(this, null, 3);
      display.setCurrent(this.screen);
    }
    minInterval = longDelay;
    // A notify is lost if run is not yet waiting on runLock, so wakeUp repeats until run reports
    // that it is awake.
    while (!awake)
    {
      wakeUp();
    }
    if (live)
    {
      while (!awake)
      {
        wakeUp();
      }
      // Blocks the caller's thread until notifyFinished; waitForFinish takes the same monitor
      // again, which Java allows.
      synchronized (waitLock)
      {
        waitForFinish();
      }
    } else
    {
      wakeUp();
    }
  }

  /**
   * An interrupt also ends the wait, so launch can return before the session finishes.
   */
  private void waitForFinish()
  {
    synchronized (waitLock)
    {
      try
      {
        waitLock.wait();
      } catch (InterruptedException ex)
      {
      }
    }
  }

  private void notifyFinished()
  {
    synchronized (waitLock)
    {
      waitLock.notifyAll();
    }

  }

  /**
   * Refuses destruction by throwing MIDletStateChangeException when saved pairs exist, and shows a
   * ConfigForm instead. With terminate set and no pairs, it marks destroyPending and launches a
   * non-live session, so the MIDlet quits when that session ends, or at once if launch is
   * rate-limited.
   */
  public final void handleExit(boolean terminate) throws MIDletStateChangeException
  {
    // Reloads from the record store because savePair does not update savedPairs in memory.
    loadSavedPairs();
    if (savedPairs != null && savedPairs.length > 0)
    {
      new ConfigForm(7, null, null,
                      0, null, null, this, null);
      throw new MIDletStateChangeException();
    } else if (terminate)
    {
      destroyPending = true;
      launch(null, false, encrypted);
      throw new MIDletStateChangeException();
    }
  }

  /**
   * notify wakes at most one waiter on runLock, and run is the only waiter in this class.
   */
  private void wakeUp()
  {
    synchronized (runLock)
    {
      runLock.notify();
    }

  }

  /**
   * Only sets the flag; run blocks later in waitWhilePaused.
   */
  private void pause()
  {
    paused = true;
  }

  /**
   * Clears paused and wakes both a paused page loop and a pending language wait in run.
   */
  final void resumeSession()
  {
    paused = false;
    synchronized (pauseLock)
    {
      pauseLock.notify();
    }
    // pendingLock is null until run starts its first language load.
    if (pendingLock != null)
    {
      synchronized (pendingLock)
      {
        pendingLock.notify();
      }
    }
  }

  final void quit()
  {
    midlet.notifyDestroyed();
  }

  /**
   * Returns the text for an index from languageStrings and installs a fixed default table on first
   * use. Indexes inside the table that no text fills return null. An index outside the table
   * clears the stored language data, saves state and returns an empty string, so the next start
   * falls back to the defaults.
   */
  final String getText(int index)
  {
    if (languageStrings == null)
    {
      languageStrings = new String[50];
      languageStrings[0] = "OK";
      languageStrings[7] = "Options";
      languageStrings[37] = "Exit";
      languageStrings[39] = "Language";
      languageStrings[1] = "Menu";
      languageStrings[38] = "Back";
      languageStrings[30] = "Please wait...";
      languageStrings[8] = "";
      languageStrings[10] = "Error. No connection to the server";
      languageStrings[42] = "More";
      languageLoaded = false;
    }
    try
    {
      return languageStrings[index];
    } catch (Exception e)
    {
      langData = null;
      saveState();
      return "";
    }
  }

  /**
   * The order matters: pendingFlag must be false before resumeSession wakes run, or its page loop
   * would continue. time is a caller timestamp; with 0, as showError passes, timeOffset becomes
   * the current clock value.
   */
  final void finishSession(long time)
  {
    pendingFlag = false;
    resumeSession();
    lastActivity = System.currentTimeMillis();
    timeOffset = System.currentTimeMillis() - time;
    saveState();
    // Dropping the canvas makes run build a new one for the next session.
    screen = null;
    notifyFinished();
    if (previousScreen != null)
    {
      display.setCurrent(previousScreen);
    }
    if (destroyPending)
    {
      quit();
    }
  }

  /**
   * The loop rechecks paused after each wakeup, and it returns at once if resumeSession already
   * ran.
   */
  private void waitWhilePaused() throws InterruptedException
  {
    synchronized (pauseLock)
    {
      while (paused)
      {
        pauseLock.wait();
      }
    }
  }

  /**
   * With no error allowance left, an information alert built from texts 8 and 36 precedes the
   * canvas for five seconds, and the thread sleeps for the same time; otherwise the canvas appears
   * directly.
   */
  private void showCanvas(ContentCanvas screen)
  {
    if (errorCount == 0)
    {
      try
      {
        Alert alert = new Alert(getText(8), getText(36),
                                null,
                                AlertType.INFO);
        alert.setTimeout(5000);
        display.setCurrent(alert, screen);
        sleep(5000);
      } catch (Exception ex)
      {
        return;
      }
    } else
    {
      display.setCurrent(screen);
    }

  }

  /**
   * Shows an error alert that stays until dismissed; type 0 maps to errorMessage(1) and any other
   * type to errorMessage(0). With errorCount at 0, the MIDlet quits after four seconds. Otherwise
   * one allowance is used up and saved, and finishSession(0) ends the session so the next launch
   * can try again.
   */
  private void showError(int type)
  {
    try
    {
      StringBuffer buffer = new StringBuffer();
      if (type == 0)
      {
        buffer.append(errorMessage(1));
      } else
      {
        buffer.append(errorMessage(0));
      }
      Alert alert = new Alert(getText(9), buffer.toString(),
                              null,
                              AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);

      if (errorCount == 0)
      {
        // State is saved before quitting so that the exhausted count is stored.
        saveState();
        display.setCurrent(alert);
        sleep(4000l);
        quit();
      } else
      {
        errorCount--;
        saveState();
        display.setCurrent(alert);
        sleep(4000l);
        finishSession(0);
      }
    } catch (Exception ex)
    {
      return;
    }
  }

  /**
   * Returns the next page of a reply whose pages sit between tagEnd's opening and closing tags,
   * keeping textOffset and wordOffset across calls; a page followed by the marker <ww></ww></w>
   * sets hasWordTag. Example: for <w>A<ww></ww></w><w>B</w>, the first call finds the marker at 4,
   * returns A and sets textOffset to 20, just past the second <w>. The second call finds no
   * further marker, clears hasWordTag, returns B and leaves textOffset at 22. An empty page comes
   * back as null.
   */
  private String nextPage(String tags, String tagEnd)
  {
    // For tagEnd </w>, the start tag is <w>.
    String tagStart = "<" + tagEnd.substring(tagEnd.indexOf("/") + 1);
    String newTags;
    int tagPos = -1;
    // After the first page, the marker search resumes past the last marker found.
    if (wordOffset > 0)
    {
      newTags = tags.substring(wordOffset + "<ww></ww></w>".length(),
                               tags.length());
      if (newTags.indexOf("<ww></ww></w>") >= 0)
      {
        tagPos = newTags.indexOf("<ww></ww></w>") + "<ww></ww></w>".length();
      }
    } else
    {
      String initTags = null;
      if (tags.indexOf("<w>") > 0)
      {
        initTags = tags.substring(tags.indexOf("<w>"), tags.length());
        if (initTags.indexOf("<ww></ww></w>") > 0)
        {
          tagPos = initTags.indexOf("<ww></ww></w>") + tags.indexOf("<w>");
        }
      } else
      {
        initTags = tags.substring(0, tags.length());
        tagPos = initTags.indexOf("<ww></ww></w>");
      }
    }
    if (tagPos >= 0)
    {
      hasWordTag = true;
      wordOffset += tagPos;
    } else
    {
      hasWordTag = false;
    }
    int len;
    // len locates the next start tag, so adding the tag length below leaves textOffset just past
    // it; a negative len marks the last page.
    if (textOffset > 0)
    {
      newTags = tags.substring(textOffset, tags.length());
      len = newTags.indexOf(tagStart);
    } else if (tags.indexOf("<w>") > 0)
    {
      newTags = tags.substring(tags.indexOf("<w>") + tagStart.length(),
                               tags.length());
      len = newTags.indexOf(tagStart) + tags.indexOf("<w>") +
          tagStart.length();
    } else
    {
      newTags = tags.substring(0 + tagStart.length(), tags.length());
      len = newTags.indexOf(tagStart) + tagStart.length();
    }
    String page = null;
    if (len >= 0)
    {
      if (newTags.indexOf(tagEnd) < 0)
      {
        return null;
      } else if (newTags.indexOf(tagEnd) > 0)
      {
        // A page followed by a marker ends at <ww> rather than at the closing tag.
        if (hasWordTag)
        {
          page = newTags.substring(0, newTags.indexOf("<ww>"));
        } else
        {
          page = newTags.substring(0, newTags.indexOf(tagEnd));
        }
      }
    } else
    {
      if (newTags.indexOf(tagEnd) > 0)
      {
        page = newTags.substring(0, newTags.indexOf(tagEnd));
        hasWordTag = false;
      } else
      {
        page = null;
      }
    }
    textOffset += len + tagStart.length();
    if (page != null && page.equals(""))
    {
      page = null;
    }
    return page;
  }

  /**
   * A page containing </ia> gets a canvas created with 5, and any other page one created with 2;
   * page must not be null.
   */
  final void showPage(String page)
  {
    if (page.indexOf("</ia>") >= 0)
    {
      display.setCurrent(new ContentCanvas(this, page, 5));
      return;
    }
    display.setCurrent(new ContentCanvas(this, page, 2));
  }

  /**
   * propertyKeys has the form s1,s2;a1,a2: names before the semicolon are read as system
   * properties and names after it as application properties, each value followed by a newline
   * inside an ei tag. A missing property appears as the text null. The list is then cleared and
   * saved so that it is sent only once.
   */
  private String collectProperties()
  {
    String[] systemKeys = split(
        propertyKeys.substring(0, propertyKeys.indexOf(";")), ',');
    String[] appKeys = split(
        propertyKeys.substring(propertyKeys.indexOf(";") + 1,
                               propertyKeys.length()), ',');
    StringBuffer properties = new StringBuffer();
    properties.append("<ei>");
    for (int i = 0; i < systemKeys.length; i++)
    {
      properties.append(System.getProperty(systemKeys[i]) + "\n");
    }
    for (int i = 0; i < appKeys.length; i++)
    {
      properties.append(midlet.getAppProperty(appKeys[i]) + "\n");
    }
    properties.append("</ei>");
    propertyKeys = null;
    saveState();
    return properties.toString();
  }

  /**
   * Adds the declared JAR size and the platform property as js and pf tags.
   */
  private String platformTags()
  {
    return "<js>" + midlet.getAppProperty(
        "MIDlet-Jar-Size") + "</js>" +
        "<pf>" + System.getProperty("microedition.platform") + "</pf>";
  }

  /**
   * Reads the state store field by field, in the order saveState writes them; if several records
   * exist, the last one wins. Numeric fields are read as one byte each, and an end-of-data -1 or
   * any negative value falls back to 0. Any read failure deletes the store, so an unreadable
   * record is dropped.
   */
  private void loadState()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("obrorex", true);
      RecordEnumeration re = store.enumerateRecords(null, null, false);
      // With no record, the error allowance starts at 0.
      errorCount = 0;
      while (re.hasNextElement())
      {
        byte[] raw = re.nextRecord();
        ByteArrayInputStream bais = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bais);
        sessionId = dis.readUTF();
        if (sessionId.equals(""))
        {
          sessionId = null;
        }
        errorCount = dis.read();
        if (errorCount < 0)
        {
          errorCount = 0;
        }
        timeOffset = dis.readLong();
        if (timeOffset < 0)
        {
          timeOffset = 0l;
        }
        propertyKeys = dis.readUTF();
        if (propertyKeys.equals(""))
        {
          propertyKeys = null;
        }
        language = dis.read();
        if (language < 0)
        {
          language = 0;
        }
        mode = dis.read();
        if (mode < 0)
        {
          mode = 0;
        }
        platformInfo = dis.readUTF();
        clientTag = dis.readUTF();
        langData = dis.readUTF();
        // Stored language data is used only if it starts with a lang tag; splitList then also sets
        // languageLoaded.
        if ( (!langData.equals("")) && langData.startsWith("<lang>"))
        {
          languageStrings = splitList(langData, "</ldata>");
          languageNames = splitList(langData, "</lang>");
        } else
        {
          langData = null;
        }
        dis.close();
      }
      store.closeRecordStore();
    } catch (Exception ex)
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
        RecordStore.deleteRecordStore("obrorex");
      } catch (Exception ex2)
      {
        return;
      }
    }
  }

  /**
   * Returns the semicolon-separated items inside the given tag, or null when there are none; for
   * </ldata>, a non-empty result sets languageLoaded. Example: <lang>english;deutsch</lang> with
   * </lang> gives two items. The loop stops once the remainder is one character or shorter, and
   * such a remainder is not added.
   */
  private String[] splitList(String text, String endTag)
  {
    text = extractTag(text, endTag);
    Vector substrings = new Vector();
    int split;
    while (text != null && text.length() > 1)
    {
      split = text.indexOf(";");
      if (split == -1)
      {
        substrings.addElement(text);
        text = "";
      } else
      {
        substrings.addElement(text.substring(0, split));
        text = text.substring(split + 1);
      }
    }
    String[] items = new String[substrings.size()];
    for (int i = 0; i < substrings.size(); i++)
    {
      items[i] = substrings.elementAt(i).toString();
    }
    if (substrings.size() < 1)
    {
      items = null;
    } else if (endTag.equals("</ldata>"))
    {
      languageLoaded = true;
    }
    return items;
  }

  /**
   * Puts text in place of the first {0} in the indexed template; for example, template Retry {0}
   * with 2 gives Retry 2. Without a placeholder, or with null text, the template is returned
   * unchanged.
   */
  private String formatText(int index, String text)
  {
    String template = getText(index);
    if (template.indexOf("{0}") >= 0 && text != null)
    {
      return template.substring(0, template.indexOf("{0}")) + text +
          template.substring(template.indexOf("{0}") + 3);
    } else
    {
      return template;
    }
  }

  /**
   * Deletes and recreates the state store so that it holds one record. Fields are written in the
   * order loadState reads them, nulls as empty strings, and errorCount, language and mode as
   * single bytes that keep only their low eight bits. Failures are ignored and leave the state
   * unsaved.
   */
  private void saveState()
  {
    RecordStore store = null;
    try
    {
      // Deleting fails when the store does not exist yet; that failure is ignored.
      RecordStore.deleteRecordStore("obrorex");
    } catch (Exception ex)
    {
    }
    try
    {
      store = RecordStore.openRecordStore("obrorex", true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      if (sessionId != null)
      {
        dos.writeUTF(sessionId);
      } else
      {
        dos.writeUTF("");
      }
      dos.write(errorCount);
      dos.writeLong(timeOffset);
      if (propertyKeys != null)
      {
        dos.writeUTF(propertyKeys);
      } else
      {
        dos.writeUTF("");
      }
      dos.write(language);
      dos.write(mode);
      dos.writeUTF(platformInfo);
      dos.writeUTF(clientTag);
      if (langData != null)
      {
        dos.writeUTF(langData);
      } else
      {
        dos.writeUTF("");
      }
      dos.close();
      store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
      store.closeRecordStore();
    } catch (Exception ex)
    {
      return;
    }
  }

  // Line 1 of key.txt holds the server URL, lines 2 and 3 the two delays.
  private void readKey()
  {
    int byteRead;
    try
    {
      InputStream is = getClass().getResourceAsStream("/key.txt");
      InputStreamReader ir = new InputStreamReader(is);
      StringBuffer sb = new StringBuffer();
      int lineNum = 0;
      while (true)
      {
        // Reads one character at a time: a line ends at a line feed or at end of stream, and
        // carriage returns are dropped, so the last line needs no line break.
        if ( (byteRead = ir.read()) != 10 && byteRead != -1)
        {
          if (byteRead != 13)
          {
            sb.append( (char) byteRead);
          }
          continue;
        }
        if (lineNum == 0)
        {
          // For a line U?id=K1&game=ABCDE, this gives baseUrl U, keyId K1 and gameCode ABCDE: the
          // id runs up to the first ampersand, and the game code is the five characters after
          // game=.
          baseUrl = sb.toString().substring(0,
              sb.toString().indexOf("?id="));
          keyId = sb.toString().substring(
              sb.toString().indexOf("?id=") + 4,
              sb.toString().indexOf("&"));
          gameCode = sb.toString().substring(
              sb.toString().indexOf("&game") + 6,
              sb.toString().indexOf("&game") + 11);
          // Any other server prefix leaves baseUrl empty.
          if (!baseUrl.startsWith("http://portal.example/") &&
              !("http://service.example/04/pa?id=APP_ID&game=lib_4".startsWith(baseUrl)))
          {
            baseUrl = "";
          }
        } else if (lineNum == 1)
        {
          // Delays are read as absolute millisecond values and can only shorten the built-in
          // defaults.
          int delay = Math.abs(Integer.parseInt(sb.toString()));
          if (delay < shortDelay)
          {
            shortDelay = delay;
          }
        } else if (lineNum == 2)
        {
          int delay = Math.abs(Integer.parseInt(sb.toString()));
          if (delay < longDelay)
          {
            longDelay = delay;
          }
        }
        // End of stream is checked after the line is handled, so a final line without a line break
        // still counts.
        if (byteRead == -1)
        {
          ir.close();
          return;
        }
        sb.setLength(0);
        lineNum++;
      }
    } catch (Exception ex)
    {
      return;
    }
  }

  /**
   * With encode set, treats text as a number written in the fixed character alphabet and rewrites
   * it in base 256, one character per byte value; otherwise converts base-256 text back into the
   * alphabet. request applies it after cipher on outgoing data and before cipher on replies.
   */
  private static String convertBase(String text, boolean encode)
  {
    String byteAlphabet = "";
    for (int i = 0; i < 256; i++)
    {
      byteAlphabet += (char) i;
    }
    if (encode)
    {
      return convert(text,
               "1234567890abcdefghijklmnopqrstuvwxyz" +
               "äöüßABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ " +
               ".,-!?{}[]&%$§()/=_:;#*+~'€@<>|^°\r\n\t\"", byteAlphabet);
    } else
    {
      return convert(text, byteAlphabet,
               "1234567890abcdefghijklmnopqrstuvwxyz" +
               "äöüßABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ " +
               ".,-!?{}[]&%$§()/=_:;#*+~'€@<>|^°\r\n\t\"");
    }

  }

  // Shifts every known character by the position of the matching key character.
  private static String cipher(String s, boolean encrypt)
  {
    String cipherKey = "CIPHER_KEY";
    String alphabet = "1234567890abcdefghijklmnopqrstuvwxyz" +
        "äöüßABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ " +
        ".,-!?{}[]&%$§()/=_:;#*+~'€@<>|^°\r\n\t\"";
    String code = "";

    // Each key character maps to its alphabet position; a key character outside the alphabet keeps
    // shift 0.
    int keyLength = cipherKey.length();
    int[] keys = new int[keyLength];
    for (int i = 0; i <= keyLength - 1; i++)
    {
      for (int j = 0; j <= alphabet.length() - 1; j++)
      {
        if (cipherKey.charAt(i) == alphabet.charAt(j))
        {
          keys[i] = j;
        }
      }
    }
    int counter = 0;
    int pos = 0;
    // Characters outside the alphabet are dropped from the result and do not advance the key
    // position.
    while (pos <= s.length() - 1)
    {
      for (int i = 0; i <= alphabet.length() - 1; i++)
      {
        if (s.charAt(pos) == alphabet.charAt(i))
        {
          if (counter == keyLength) //Wenn am Ende des Keys angekommen wird wieder von vorne angefangen
          {
            counter = 0;
          }
          int key;
          if (encrypt)
          {
            // Example: alphabet index 5 with shift 3 encrypts to 8, and decryption computes (8 - 3
            // + length) mod length, giving 5 again; adding the length keeps the value
            // non-negative.
            key = ( (i + keys[counter++]) % alphabet.length());
          } else
          {
            key = ( ( (i - keys[counter++]) + alphabet.length()) %
                   alphabet.length());
          }
          code += alphabet.charAt(key);
          break;
        }
      }
      pos++;
    }
    return code;
  }

  // Replaces every occurrence of a literal substring.
  static String replaceAll(String text, String search,
                    String replacement)
  {
    StringBuffer result = new StringBuffer();
    int start = 0;
    int found = text.indexOf(search, start);
    int searchLength = search.length();

    // Each pass copies the text up to the match, then the replacement, and resumes after the
    // match, so replacements are not searched again.
    while (found != -1)
    {
      result.append(text.substring(start, found)).append(
          replacement);
      start = found + searchLength;
      found = text.indexOf(search, start);
    }
    result.append(text.substring(start,
        text.length()));
    return result.toString();
  }

  // Converts a digit string from one alphabet (number base) into another.
  private static String convert(String eingabe, String alphabet,
                            String zielAlphabet)
  {
    final int ziel = zielAlphabet.length();
    final int basis = alphabet.length();
    // hier wird die Länge der zu konvertierenden Ziffernfolge ermittelt,
    long laenge = eingabe.length();
    String result = "";
    // hier wird Vorkehrung getroffen, dass immer nur maximal 10000 Ziffern
    // behandelt werden müssen
    int[] ziffern = new int[10000];
    // hier wird der Eingabestring in eine Integerfolge umgewandelt:
    for (int i = 0; i < laenge; i++)
    {
      ziffern[i] = alphabet.indexOf(eingabe.charAt(i));

    }
    // Repeated long division of the digit sequence by the target base: each pass leaves the
    // quotient digits in ziffern, and its remainder becomes the next target digit, prepended,
    // until the quotient is empty. Example: 255 from decimal to hexadecimal leaves quotient 15 and
    // remainder 15 in the first pass, then remainder 15 with an empty quotient, giving ff.
    while (true)
    {
      int divident = 0;
      int neueLaenge = 0;
      for (int i = 0; i < laenge; i++)
      {
        divident = divident * basis + ziffern[i];
        // Leading zero digits of the quotient are skipped until the first nonzero one.
        if (divident >= ziel)
        {
          ziffern[neueLaenge++] = divident / ziel;
          divident = divident % ziel;
        } else if (neueLaenge > 0)
        {
          ziffern[neueLaenge++] = 0;
        }
      }
      laenge = neueLaenge;

      // An empty input still makes one pass and yields the first character of the target alphabet.
      result = zielAlphabet.charAt(divident) + result;
      // Abbruchbedingung
      if (neueLaenge == 0)
      {
        break;
      }
    }
    return result;
  }

  /**
   * Builds the alert text from table entries: type 0 starts with text 10 and type 1 with text 14.
   * Then follows a count-formatted text when errorCount is above 1, a singular text when it is 1,
   * and a final text at 0. Example: errorCount 2 with type 0 gives text 10, a space, and text 11
   * with {0} replaced by 2.
   */
  private String errorMessage(int type)
  {
    if (errorCount > 1 && type == 0)
    {
      return getText(10) + " " +
          formatText(11, String.valueOf(errorCount));
    } else if (errorCount > 0 && type == 0)
    {
      return getText(10) + " " + getText(12);
    } else if (errorCount > 1 && type == 1)
    {
      return getText(14) + " " +
          formatText(15, String.valueOf(errorCount));
    } else if (errorCount > 0 && type == 1)
    {
      return getText(14) + " " + getText(16);
    } else if (type == 0)
    {
      return getText(10) + " " + getText(13);
    }
    return getText(14) + " " + getText(17);
  }

  // Returns the longest leading part of the text that fits into width - x.
  private static String fitText(String text, int width, int x, Font font)
  {
    if (text == null)
    {
      return null;
    }
    int lineWidth = width - x;
    // Nothing fits when x takes the whole width or more than half of it.
    if (lineWidth == 0 || width > lineWidth * 2)
    {
      return "";
    }
    // The integer division yields 0, so the sum is 1, only when the text is narrower than the
    // available width; the text is then returned whole.
    if (font.stringWidth(text) / lineWidth + 1 == 1)
    {
      return text;
    }
    String fitted = "";
    String line = "";
    String rest;
    String word;
    int startAt;
    // Adds one word at a time, splitting at the first space or dash, with a leading space or dash
    // taken on its own; fitted keeps the last candidate that was narrower than the line.
    while (font.stringWidth(line) < lineWidth)
    {
      fitted = line;
      if (text.length() <= (startAt = line.length()))
      {
        break;
      }
      rest = startAt > 0 ? text.substring(startAt) : text;
      int spacePos = rest.indexOf(" ");
      int dashPos = rest.indexOf("-");
      if (spacePos == -1 && dashPos == -1)
      {
        word = rest;
      } else if (spacePos == 0)
      {
        word = " ";
      } else if ( (spacePos > 0 && dashPos < 0) ||
                 (spacePos < dashPos && spacePos > 0))
      {
        word = rest.substring(0, spacePos);
      } else if (dashPos == 0)
      {
        word = "-";
      } else
      {
        word = rest.substring(0, dashPos);
      }
      // A word wider than the line is cut from its end until it fits, so one long word is split
      // rather than lost.
      while (font.stringWidth(word) > lineWidth - 1)
      {
        word = word.substring(0, word.length() - 1);
      }
      // A leading space on the line is dropped once more text follows it.
      if (line.indexOf(" ") == 0 && line.length() > 1)
      {
        line = line.substring(1);
      }
      line += word;
      if (line.length() == 0)
      {
        return fitted;
      }
    }
    return fitted;
  }

  /**
   * Fills imei and imsi from the first listed property that yields a value; either one stays null
   * when none does.
   */
  private void readDeviceIds()
  {
    String[] imeiKeys =
        {
        "phone.imei", "com.nokia.mid.imei", "com.nokia.mid.IMEI",
        "com.nokia.imei", "com.sonyericsson.imei", "com.siemens.IMEI",
        "com.siemens.mp.imei", "device.imei", "com.sonyericsson.IMEI",
        "IMSI", "imsi", "phone.imei"};
    String[] imsiKeys =
        {
        "com.siemens.IMSI", "com.sonyericsson.IMSI", "com.nokia.IMSI"};
    imei = firstProperty(imeiKeys);
    imsi = firstProperty(imsiKeys);
  }

  /**
   * A property read that throws is skipped, just like a missing one.
   */
  private static String firstProperty(String[] keys)
  {
    String result = null;
    for (int i = 0; i < keys.length; i++)
    {
      try
      {
        result = System.getProperty(keys[i]);
      } catch (Exception e)
      {
      }
      if (result != null)
      {
        return result;
      }
    }
    return null;
  }

  /**
   * Reloads savedPairs from the pairs store, reading at most five stamp and target pairs;
   * savedPairs stays null when the store is empty. A read failure, such as a record shorter than
   * its count, deletes the store.
   */
  final void loadSavedPairs()
  {
    RecordStore store = null;
    try
    {
      byte[] raw;
      savedPairs = null;
      store = RecordStore.openRecordStore("zelfiwml", true);
      RecordEnumeration re = store.enumerateRecords(null, null, false);
      while (re.hasNextElement())
      {
        raw = re.nextRecord();
        ByteArrayInputStream bais = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bais);
        int sz = dis.readInt();
        if (sz > 5)
        {
          sz = 5;
        }
        savedPairs = new String[sz][2];
        for (int i = 0; i < sz && i < 5; i++)
        {
          savedPairs[i][0] = dis.readUTF();
          savedPairs[i][1] = dis.readUTF();
        }
        dis.close();
      }
      store.closeRecordStore();
    } catch (Exception ex)
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
        RecordStore.deleteRecordStore("zelfiwml");
      } catch (Exception ex2)
      {
        return;
      }
    }
  }

  /**
   * Runs a ConfigForm on its own thread so that run can wait on pendingLock in the meantime.
   */
  private void startLanguageLoad(Displayable screen)
  {
    new Thread(new ConfigForm(5,
                               screen, null, 1, null, null, this, null))
        .
        start();
  }

  /**
   * Sends post to url through a PageFetcher thread, and with decrypt set, ciphers the post and
   * packs it into base 256. With live set, the call waits for the fetcher and maps result -1 to a
   * SecurityException and -2 to an Exception; otherwise it returns an empty string at once. A
   * reply is unpacked and then deciphered, the reverse order, only when encrypted, params and
   * decrypt are all set.
   */
  final String request(String post, String url, boolean params,
                        boolean live,
                        boolean decrypt) throws
      Exception
  {
    if (decrypt)
    {
      post = convertBase(cipher(post, true), true);
    }
    PageFetcher pageFetcher = new PageFetcher(post, url,
                                              params,
                                              mode, false, this);
    pageFetcher.start();
    String page;
    if (live)
    {
      // The loop rechecks pending after each notification, since several fetches share fetchLock.
      synchronized (fetchLock)
      {
        while (pageFetcher.pending)
        {
          fetchLock.wait();
        }
      }
      page = pageFetcher.getResult();
      if (page.equals("-1"))
      {
        throw new SecurityException();
      } else if (page.equals("-2"))
      {
        throw new Exception("TimeOut");
      }
      if (encrypted && params && decrypt)
      {
        page = cipher(convertBase(page, false), false);
      }
    } else
    {
      page = "";
    }
    return page;
  }

  /**
   * Fetches src as an image with the same wait as request; an interrupt ends the wait early, and
   * the fetcher's current image is returned.
   */
  final Image loadImage(String src)
  {
    PageFetcher pageFetcher = new PageFetcher("", src, true,
                                              mode, true, this);
    pageFetcher.start();
    try
    {
      synchronized (fetchLock)
      {
        while (pageFetcher.pending)
        {
          fetchLock.wait();
        }
      }
    } catch (InterruptedException ex)
    {
    }
    return pageFetcher.getImage();

  }

  /**
   * Builds the request body as a sequence of tags: the session id wins over keyId and the IMEI
   * over the IMSI, time is sent when not negative, and lang only once languageStrings exists.
   * Property values go out once when the server requested them; otherwise, platform tags are added
   * only when the clock's milliseconds are a multiple of 100. Example: session S1, game ABCDE,
   * time 0 and no device ids give <i>S1</i><gi>ABCDE</gi><t>0</t>, followed by the lang and size
   * tags.
   */
  final String buildParameters(String sessionID, String keyId, long time,
                        String key, String value)
  {
    StringBuffer parameters = new StringBuffer();
    if (sessionID != null)
    {
      parameters.append("<i>" + sessionID + "</i>");
    } else if (keyId != null)
    {
      parameters.append("<di>" + keyId + "</di>");
    }
    if (gameCode != null)
    {
      parameters.append("<gi>" + gameCode + "</gi>");
    }
    if (imei != null)
    {
      parameters.append("<im>" + imei + "</im>");
    } else if (imsi != null)
    {
      parameters.append("<si>" + imsi + "</si>");
    }
    if (time >= 0)
    {
      parameters.append("<t>" + time + "</t>");
    }
    if (key != null)
    {
      parameters.append("<nr>" + key + "</nr>");
    }
    if (value != null)
    {
      parameters.append("<na>" + value + "</na>");
    }
    if (languageStrings != null)
    {
      parameters.append("<lang>" + language + "</lang>");
    }
    if (propertyKeys != null)
    {
      parameters.append(platformTags() + collectProperties());
    } else if (System.currentTimeMillis() % 100 == 0)
    {
      parameters.append(platformTags());
    }
    // A fresh ContentCanvas is created only to read the screen size.
    ContentCanvas size = new ContentCanvas();
    parameters.append("<sx>" + size.getWidth() + "</sx><sy>" +
                      size.getHeight() + "</sy>");
    return parameters.toString();
  }

  final MIDlet getMidlet()
  {
    return midlet;
  }

  final String getSessionId()
  {
    return sessionId;
  }

  /**
   * Returns the text between the first opening tag and the first closing tag, both derived from
   * tagEnd, or null if the closing tag is missing or the content is empty. Example: x<i>S1</i>
   * with </i> gives S1. A closing tag with no opening tag makes substring throw.
   */
  static String extractTag(String text, String tagEnd)
  {
    String tagStart = "<" + tagEnd.substring(tagEnd.indexOf("/") + 1);
    String page;
    if (text.indexOf(tagEnd) < 0)
    {
      return null;
    }
    String newTags = text.substring(text.indexOf(tagStart),
                                    text.indexOf(tagEnd) + tagEnd.length());
    if (newTags.indexOf(tagEnd) > 0)
    {
      page = newTags.substring(newTags.indexOf(tagStart) + tagStart.length(),
                               newTags.indexOf(tagEnd));
    } else
    {
      page = null;
    }

    if (page != null && page.equals(""))
    {
      page = null;
    }
    return page;
  }

  // Breaks font/text pairs into fragments of font, text, x and y that fit the width.
  final Vector layoutText(Vector text, int width, int x, int y, boolean center)
  {
    Font font;
    Vector pairs = new Vector();
    Vector result = new Vector();
    String shown;
    int fragmentX = 0;
    int i = 0;
    int usedWidth = 0;
    int textPos = 1;
    int textWidth = 0;
    int lineFragments = 0;
    int fontPos = 0;
    boolean lineEnds = false;
    boolean restAdded = false;
    // Each input pair is appended to pairs, and the inner loop then handles every pair not yet
    // processed, including remainders appended while splitting, tracked by fontPos and textPos.
    for (int inputFontPos = 0; inputFontPos < text.size(); inputFontPos += 2)
    {
      int inputTextPos = inputFontPos;
      pairs.addElement(text.elementAt(inputTextPos++));
      pairs.addElement(text.elementAt(inputTextPos));
      for (int q = 0; q < pairs.size() / 2; q++)
      {
        lineEnds = false;
        restAdded = false;
        if (fontPos >= pairs.size())
        {
          break;
        }
        font = (Font) pairs.elementAt(fontPos);
        String part;
        // Text after a line break becomes a new pair and the current fragment ends the line; a
        // break at the very end stays on the fragment.
        if ( (pairs.elementAt(textPos) + "").indexOf("\n") != -1 &&
            ( (part = "" +
               pairs.elementAt(textPos)).indexOf("\n") != -1))
        {
          pairs.setElementAt(part.substring(0, part.indexOf("\n")),
                              textPos);
          if ( (part = part.substring(part.indexOf("\n") + 1)).
              length() > 0)
          {
            pairs.addElement(font);
            pairs.addElement(part);
            restAdded = true;
          } else if (part.length() == 0)
          {
            pairs.setElementAt( (pairs.elementAt(textPos) + "\n"), textPos);
          }
          lineEnds = true;
        }

        // When the fragment overflows the width, fitText keeps what fits; the rest becomes a new
        // pair, or is joined in front of an already split-off rest.
        if ( (usedWidth +
              font.stringWidth((String) pairs.elementAt(textPos))) > width)
        {
          shown = fitText( (String) pairs.elementAt(textPos), width,
                         usedWidth, font);
          usedWidth = 0;
          if (restAdded != true)
          {
            pairs.addElement(font);
            pairs.addElement( (
                (String) pairs.elementAt(textPos)).substring(shown.length(),
                ( (String) pairs.elementAt(textPos)).length()));
          } else
          {
            pairs.setElementAt( (
                (String) pairs.elementAt(textPos)).substring(shown.length(),
                ( (String) pairs.elementAt(textPos)).length()) + "\n" +
                                pairs.elementAt(textPos + 2), textPos + 2);
          }
          pairs.setElementAt(shown, textPos);
          lineEnds = true;
        } else
        {
          usedWidth += font.stringWidth((String) pairs.elementAt(textPos));
        }
        // Each fragment adds four elements: font, text without its trailing line break, x and y.
        result.addElement(font);
        shown = (String) pairs.elementAt(textPos);
        if (shown.endsWith(" \n"))
        {
          shown = shown.substring(0, shown.indexOf(" \n"));
        } else if (shown.endsWith("\n"))
        {
          shown = shown.substring(0, shown.indexOf("\n"));
        }
        result.addElement(shown);
        result.addElement(new Integer(fragmentX));
        if (font != highlightFont)
        {
          result.addElement(new Integer(y));
        } else
        {
          // Example: with a highlight font height of 20 and a plain font height of 16, the
          // fragment sits 2 pixels higher.
          int raise = highlightFont.getHeight() -
              plainFont.getHeight();
          result.addElement(new Integer(y - raise / 2));
        }
        textWidth += font.stringWidth( (String) pairs.elementAt(textPos));
        // The line continues unless a break was found, the text ends with a line break, or this is
        // the input's last fragment.
        if (lineEnds != true &&
            !( (String) pairs.elementAt(textPos)).endsWith("\n") &&
            ! (inputTextPos == text.size() - 1 && textPos == pairs.size() - 1))
        {
          fragmentX += font.stringWidth(
                      (String) pairs.elementAt(textPos)) +
              1;
          lineFragments++;
        } else
        {
          if (center)
          {
            // Centering shifts the x of each fragment on the finished line by half the unused
            // width plus x; index size minus 2 is the x of the last fragment, and each earlier one
            // is four elements back.
            int shift = (width - textWidth) / 2;
            shift += x;
            int endIndex = result.size() - 2;
            int startIndex = endIndex - lineFragments * 4;
            for (i = endIndex; i >= startIndex; i -= 4)
            {
              result.setElementAt(new Integer( ( (Integer) result.elementAt(
                  i)).intValue() +
                  shift), i);
              textWidth = 0;
              lineFragments = 0;
            }
          }
          // Fragments starting with <img> do not advance y.
          if (!shown.startsWith("<img>"))
          {
            y += font.getHeight() + 1;
          }
          fragmentX = 0;
          usedWidth = 0;
        }
        fontPos += 2;
        textPos += 2;

      }
    }
    return result;
  }

  /**
   * Turns tagged text into alternating font and text elements. g content uses highlightFont and b
   * content boldFont, a leading space becomes a single plain element, and other text runs plain up
   * to the next g or b tag. The first color and tcolor blocks are removed beforehand. Example: Hi
   * <b>you</b> gives plainFont with Hi and a space, then boldFont with you.
   */
  final Vector parseText(String text)
  {
    text = replaceAll(text, "\r", "");
    if (text.indexOf("<color>") != -1 && text.indexOf("</color>") != -1)
    {
      text = text.substring(0, text.indexOf("<color>")) +
          text.substring(text.indexOf("</color>") +
                             "</color>".length(),
                             text.length());
    }
    if (text.indexOf("<tcolor>") != -1 && text.indexOf("</tcolor>") != -1)
    {
      text = text.substring(0, text.indexOf("<tcolor>")) +
          text.substring(text.indexOf("</tcolor>") +
                             "</tcolor>".length(),
                             text.length());
    }

    Vector result = new Vector();
    String rest = "";
    int greenPos = 0;
    int boldPos = 0;
    int spacePos = 0;
    int greenlen = "<g>".length() + "</g>".length();
    int boldlen = "<b>".length() + "</b>".length();
    String part;
    while (text.length() > 0)
    {
      greenPos = text.indexOf("<g>");
      boldPos = text.indexOf("<b>");
      spacePos = text.indexOf(" ");
      if (greenPos == 0)
      {
        result.addElement(highlightFont);
        part = extractTag(text, "</g>");
        // The tagged run starts at position 0, so the rest begins after the content and both of
        // its tags.
        rest = text.substring(part.length() + greenlen);
      } else if (boldPos == 0)
      {
        result.addElement(boldFont);
        part = extractTag(text, "</b>");
        rest = text.substring(part.length() + boldlen);
      } else if (spacePos == 0)
      {
        result.addElement(plainFont);
        part = text.substring(0, 1);
        rest = text.substring(1, text.length());
      } else
      {
        result.addElement(plainFont);
        if ( (greenPos < boldPos && greenPos != -1) ||
            (greenPos > 0 && boldPos == -1))
        {
          part = text.substring(0, greenPos);
          rest = text.substring(greenPos, text.length());
        } else if ( (boldPos < greenPos && boldPos != -1) ||
                   (boldPos > 0 && greenPos == -1))
        {
          part = text.substring(0, boldPos);
          rest = text.substring(boldPos, text.length());
        } else
        {
          part = text;
          rest = part.substring(part.length());
        }
      }
      result.addElement(part);
      text = rest;
    }
    return result;
  }

  /**
   * Reads the tag content as a hexadecimal colour; without it, color defaults to white and any
   * other tag to 0.
   */
  static int parseColor(String text, String tagEnd)
  {
    if ( (text = extractTag(text, tagEnd)) != null)
    {
      if (tagEnd.equals("</color>"))
      {
        return Integer.parseInt(text, 16);
      } else
      {
        return Integer.parseInt(text, 16);
      }
    } else
    {
      if (tagEnd.equals("</color>"))
      {
        return 16777215; //White
      } else
      {
        return 0;
      }
    }
  }

  /**
   * Keeps baseUrl up to and including its last slash and appends name; for example, a/b/pa with
   * lang gives a/b/lang.
   */
  final String resolveUrl(String name)
  {
    String rest = baseUrl;
    StringBuffer url = new StringBuffer();
    while (rest.indexOf("/") != -1)
    {
      url.append(rest.substring(0, rest.indexOf("/") + 1));
      rest = rest.substring(rest.indexOf("/") + 1);
    }
    url.append(name);
    return url.toString();
  }

  /**
   * Splits at every separator and returns the separator count plus one parts, keeping empty ones;
   * for example, a,,b gives a, an empty part and b, and empty text gives one empty part.
   */
  static String[] split(String text, char separator)
  {
    int length = text.length();
    int separatorcount = 0;
    for (int i = 0; i < length; i++)
    {
      if (text.charAt(i) == separator)
      {
        separatorcount++;
      }
    }
    String[] result = new String[separatorcount + 1];
    for (int i = 0; i < separatorcount + 1; i++)
    {
      if (i == separatorcount)
      {
        result[i] = text;
        continue;
      }
      result[i] = text.substring(0, text.indexOf(separator));
      text = text.substring(text.indexOf(separator) + 1, text.length());
    }
    return result;
  }

  /**
   * Opens target through platformRequest: tel: targets pass unchanged, and any other target is
   * placed in a portal page path with gameCode and sessionId. Those two values are first reloaded
   * from key.txt and the state store if missing. Failures are ignored.
   */
  final void openTarget()
  {
    if (gameCode == null)
    {
      readKey();
    }
    if (sessionId == null)
    {
      loadState();
    }
    try
    {
      if (target.startsWith("tel:"))
      {
        midlet.platformRequest(target);
      } else
      {
        midlet.platformRequest(
            "http://portal.example/pages/" +
            gameCode + "/" + sessionId + "/" + target + "/");
      }
    } catch (Exception e)
    {
      return;
    }
  }

  /**
   * Rewrites the pairs store with the new stamp and target pair first, followed by up to five
   * existing pairs, with the count written ahead of them. With five pairs already stored, the
   * count becomes 6 and loadSavedPairs reads only the first five, so the oldest drops out.
   * savedPairs in memory is not updated.
   */
  final void savePair(String target, String stamp)
  {
    RecordStore store = null;
    try
    {
      RecordStore.deleteRecordStore("zelfiwml");
    } catch (Exception ex)
    {
    }
    try
    {
      store = RecordStore.openRecordStore("zelfiwml", true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      // Without both values, only the existing pairs are rewritten.
      if ( (target != null) && (stamp != null))
      {
        if (savedPairs != null)
        {
          dos.writeInt(savedPairs.length + 1);
        } else
        {
          dos.writeInt(1);
        }
        dos.writeUTF(stamp);
        dos.writeUTF(target);
      }
      else if (savedPairs != null)
      {
        dos.writeInt(savedPairs.length);
      }
      for (
          int i = 0;
          savedPairs != null &&
              (i < savedPairs.length) && i < 5;
          i++)
      {
        dos.writeUTF(savedPairs[i][0]);
        dos.writeUTF(savedPairs[i][1]);
      }
      dos.close();
      store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
      store.closeRecordStore();
    } catch (Exception ex)
    {
      return;
    }
  }

  /**
   * Requests the language texts without ciphering; a failed request leaves text null. On a reply
   * with both lists, it stores langData, saves state and wakes run waiting on pendingLock; if
   * either list is missing, the previous language names are restored. Returns whether language
   * texts are loaded.
   */
  final boolean loadLanguage()
  {
    String text = null;
    try
    {
      text = request("<lang>" + language + "</lang>"
                     + "<gi>" + gameCode + "</gi>",
                     resolveUrl("lang"),
                     true, true, false);
    }
    catch(Exception ex)
    {}
    String[] languageNamesTmp = languageNames;
    if (text != null && text.length() > 0)
    {
      langData = text;
      languageStrings = splitList(text, "</ldata>");
      languageNames = splitList(text, "</lang>");
      if (languageStrings == null || languageNames == null)
      {
        languageNames = languageNamesTmp;
      } else
      {
        languageLoaded = true;
        saveState();
        if (pendingLock != null)
        {
          synchronized (pendingLock)
          {
            pendingLock.notifyAll();
          }
        }
      }
    }
    return languageLoaded;
  }

  /**
   * Builds an answer body for the session. With a null target, each non-negative selection is
   * written as index:value, separated by semicolons; for example, {2, -1, 0} gives 0:2;2:0.
   * Otherwise, the pf form joins the target field with the target argument, which shadows it.
   */
  final String buildAnswer(String target, int[] selections)
  {
    StringBuffer send = new StringBuffer("<i>" + getSessionId() + "</i>" + "<ia>");
    if (target == null)
    {
      for (int i = 0; i < selections.length; i++)
      {
        if (selections[i] >= 0)
        {
          send.append(i + ":" + selections[i] + ";");
        }
      }
      // drop the trailing separator only if one was written
      if (send.charAt(send.length() - 1) == ';')
      {
        send.deleteCharAt(send.length() - 1);
      }
    } else
    {
      send.append("[pf]:" + this.target + ":" + target);
    }
    send.append("</ia>");
    return send.toString();
  }
}
