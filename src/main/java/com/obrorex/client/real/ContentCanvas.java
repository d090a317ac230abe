/*
 * Shows a scrollable page of laid-out text and images in one of three modes: a plain content page
 * (2), a framed logo splash (3) or a numbered multiple-choice form (5). loadContent turns the
 * markup into a flat vector of font, text, x and y entries. drawContent paints that vector shifted
 * by the shared scrollOffset. In form mode, buildEntryText and extractImages first rebuild that
 * text from the current entry, and executeOption and selectEntry move between entries. Timers hold
 * this canvas, and scroll, blink and enableActions are not called inside this class; navigateAway
 * picks the next screen and cancels the timers.
 */
package com.obrorex.client.real;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ContentCanvas extends Canvas implements CommandListener{
    
    private GameSession session;
    // 2 = content page, 3 = logo, 5 = form
    private int mode;
    /**
     * Set true only by enableActions or a type 2 selection; while false, FIRE does nothing and OK
     * does nothing in form mode.
     */
    private boolean actionEnabled;
    /**
     * Vertical shift added to every drawn y, kept between -scrollLimit and 0; the more negative it
     * is, the further the content has moved up.
     */
    private int scrollOffset;
    /**
     * Change applied to scrollOffset on each scroll call: +4 while UP is held, -4 while DOWN is
     * held, 0 after release.
     */
    private int scrollStep;
    /**
     * Recomputed on every paint from the height of the laid-out content; it starts at 1 so that
     * scroll and blink have a bound before the first paint.
     */
    private int scrollLimit = 1;
    private Timer scrollTimer;
    private Timer blinkTimer;
    private Timer timeoutTimer;
    /**
     * Time the current page or entry was shown; exitScreen passes it to finishSession.
     */
    private long startTime;
    /**
     * Output of session.layoutText, read in groups of four: Font, text, x offset and an Integer y.
     */
    private Vector lines;
    private int textColor;
    private int highlightColor;
    private Command backCommand;
    private Command closeCommand;
    private Command okCommand;
    private Image logo;
    /**
     * Images loaded for the current entry, one per marker and in marker order.
     */
    private Vector images;
    private boolean centered = true;
    /**
     * Field 1 of the form entry being shown; it starts at 0 and also indexes visited.
     */
    private int currentId;
    private Vector entries;
    private int selectedIndex;
    private int itemCount;
    /**
     * Fields of the current entry: type, id, alignment flag, text, then label and value pairs from
     * index 4.
     */
    private String[] currentEntry;
    /**
     * Chosen option index per entry, -1 until chosen; it is sent as the answer report.
     */
    private int[] visited;
    /**
     * Set by drawContent when it painted an option line; DOWN moves the selection only when this
     * is true.
     */
    private boolean selectable;
    private String targetUrl;
    private String queryUrl;
    /**
     * Value saved with session.target when a type 3 or 4 entry gets reply 2.
     */
    private String stamp;
    private int backgroundColor;
    /**
     * Blink phase from 0 to 3; drawContent draws arrows only in phase 1 (black) and phase 3
     * (white).
     */
    private int arrowState = 0;
    
    /**
     * Bare canvas with no session; mode stays 0, so paint draws nothing.
     */
    ContentCanvas() {
        super();
        setFullScreenMode(false);
    }
    
    ContentCanvas(GameSession session, String data, int mode) {
        this.mode = mode;
        this.session = session;
        // Command labels come from session texts 1, 38 and 0; none is added here, so loadContent
        // and enableActions decide when they appear.
        backCommand = new Command(session.getText(1), Command.BACK, 1);
        closeCommand = new Command(session.getText(38), Command.BACK, 1);
        okCommand = new Command(session.getText(0), Command.OK, 1);
        setFullScreenMode(false);
        if (mode == 2) {
            // This test runs after session has already been dereferenced for the commands, so a
            // null session never reaches this point.
            if (session == null) {
                centered = false;
            }
            loadContent(data);
        } else if (mode == 3) {
            // A missing resource leaves logo null, and drawLogo then returns without drawing.
            try {
                logo = Image.createImage("/logoObrorex.png");
            } catch (IOException e) {}
        } else if (mode == 5) {
            centered = true;
            loadContent(data);
        }
        // Only text pages get the 400 ms blink timer, the four-second timeout and the command
        // listener.
        if (mode != 3) {
            blinkTimer = new Timer();
            blinkTimer.schedule(new RefreshTask(this), 400, 400);
            timeoutTimer = new Timer();
            // The one-shot timeout task uses mode 1, which calls enableActions, so OK and Back only
            // appear four seconds after the page opens.
            timeoutTimer.schedule(new RefreshTask(this, 1), 4000L);
            setCommandListener(this);
        }
    }
    
	public final void commandAction(Command c, Displayable d) {
        // OK leaves a content page at once, but leaves a form only after actions are enabled.
        if (c.equals(okCommand)) {
            if (mode == 2) {
                navigateAway();   
            } else if (mode == 5) {
                if (actionEnabled) {
                    executeOption();
                }
            }
        } else if (c.equals(backCommand)) {
            // Back opens ConfigForm mode 1 with this canvas and then stops all timers.
            new ConfigForm(1, this, null, 0, null, null, session, null);
            cancelTimers();
        }
    }
   
    /**
     * blinkTimer is nulled after cancelling so the repeated call from navigateAway after
     * exitScreen skips it; scrollTimer must exist, which loadContent ensures for modes 2 and 5.
     */
    private void cancelTimers() {
        scrollTimer.cancel();
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;            
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    protected final void paint(Graphics g) {
        if (mode == 2) {
            drawContent(g);
            g.setColor(0);
        } else if (mode == 3) {
            drawLogo(g);
        } else if (mode == 5) {
            drawContent(g);  
        }   
    }

    protected final void keyPressed(int keyCode) {
        int activeKey;
        // UP and DOWN only set scrollStep; the movement happens in scroll until keyReleased resets
        // the step.
        if (mode == 2) {
            activeKey = getGameAction(keyCode);
            if (activeKey == UP) {
                scrollStep = 4; 
            } else if (activeKey == DOWN) {
                scrollStep = -4;
            } else if (activeKey == FIRE && actionEnabled) {
                navigateAway();
            } 
        }   else if (mode == 5) {
            activeKey = getGameAction(keyCode);
            if (activeKey == UP) {
                // UP moves the form selection up one option and also scrolls the view.
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                scrollStep = 4;
            } else if (activeKey == DOWN) {
                // DOWN advances only when the last paint found an option line, and never past
                // itemCount - 1.
                if (selectedIndex < itemCount - 1) {
                   if (selectable) {
                      selectedIndex++;
                   }
                }
                scrollStep = -4;
            } else if (activeKey == FIRE && actionEnabled) {
                executeOption();
            } else if (keyCode == KEY_NUM1) {
                if (1 <= itemCount){
                    selectedIndex = 0;
                } 
            } else if (keyCode == KEY_NUM2) {
                if (2 <= itemCount) { 
                    selectedIndex = 1;
                } 
            } else if (keyCode == KEY_NUM3) {
                if (3 <= itemCount) {                     
                    selectedIndex = 2;
                }
            } else if (keyCode == KEY_NUM4) {
                if (4 <= itemCount) { 
                    selectedIndex = 3;
                }
            } else if (keyCode == KEY_NUM5) {
                if (5 <= itemCount) { 
                    selectedIndex = 4;
                }
            } else if (keyCode == KEY_NUM6) {
                if (6 <= itemCount){
                    selectedIndex = 5;
                }
            } else if (keyCode == KEY_NUM7) {
                if (7 <= itemCount) { 
                    selectedIndex = 6;
                }
            } else if (keyCode == KEY_NUM8) {
                if (8 <= itemCount) { 
                    selectedIndex = 7;
                }
            } else if (keyCode == KEY_NUM9) {
                if (9 <= itemCount) { 
                    selectedIndex = 8;
                }
            }
            // Only form mode repaints on a key press, to show the new selection.
            repaint();
        } 
    }

    protected final void keyReleased(int keyCode) {
        if (mode == 2 || mode == 5) {
            // Releasing either arrow stops scrolling; other keys leave scrollStep as it is.
            if (getGameAction(keyCode) == UP || getGameAction(keyCode) == DOWN) {
                scrollStep = 0;
            }
        }
    }

    private void loadContent(String content) {
        // All commands are removed and actions disabled, so OK and Back come back only through
        // enableActions.
        removeCommand(backCommand);
        removeCommand(closeCommand);
        removeCommand(okCommand);
        actionEnabled = false;
        highlightColor = 0xFFFFFF;
        textColor = GameSession.parseColor(content, "</tcolor>");
        backgroundColor = GameSession.parseColor(content, "</color>");
        // Keeps the highlight distinct from both colors: a white background turns it to 0xA9A9A9,
        // and if the text is also 0xA9A9A9 it becomes 0xFAAF1E.
        if (backgroundColor == highlightColor) {
            highlightColor = 0xA9A9A9;
        }
        if (textColor == highlightColor) {
            highlightColor = 0xFAAF1E;
        }
        // In form mode the passed markup supplies only colors, URLs and entries; the text shown is
        // rebuilt from the entry with id currentId.
        if (5 == mode) {
            queryUrl = GameSession.extractTag(content, "</pq>");
            targetUrl = GameSession.extractTag(content, "</tl>");
            entries = ConfigForm.parseTemplate(content);
            visited = new int[entries.size()];
            for (int i = 0; i < visited.length; i++) {
                visited[i] = -1;
            }
            content = extractImages();
        }
        // Wraps text to the width minus a width/11 margin on each side; at width 176 that is 16 px
        // margins and a 144 px line.
        lines = session.layoutText(session.parseText(content), getWidth() - 2 * (getWidth() / 11), (getWidth() / 11), 0, centered);
        scrollOffset = 0;
        startTime = System.currentTimeMillis();
        // Scrolling restarts at the top with a fresh timer firing every 65 ms.
        scrollTimer = new Timer();
        scrollTimer.schedule(new RefreshTask(this, 0), 0, 65L);
    }
    
    private String buildEntryText() {
        removeCommand(backCommand);
        removeCommand(closeCommand);
        removeCommand(okCommand);
        int index = 0;
        // Finds the entry whose field 1 equals currentId and falls back to the first entry when
        // none matches; the text is field 3 followed by one '#n - label' line per option.
        for (int i = 0; i < entries.size(); i++) {
            if (currentId == Integer.parseInt(GameSession.split((String) (entries.elementAt(i)), ';')[1])) {
                index = i;
                break;
            }
        }
        currentEntry = GameSession.split((String) entries.elementAt(index), ';');
        selectedIndex = 0;
        int type = Integer.parseInt(currentEntry[0]);
        StringBuffer output = new StringBuffer(currentEntry[3]);
        // A field 2 of "0" left-aligns the entry; any other value centres it.
        if (currentEntry[2].equals("0")) {
            centered = false;
        } else {
            centered = true;
        }
        if (type == 1) {
            itemCount = 0;
            // Labels sit at even indexes from 4, and (i - 1) / 2 numbers them from 1: (4 - 1) / 2
            // = 1 and (6 - 1) / 2 = 2.
            for (int i = 4; i < currentEntry.length; i+=2) {
                itemCount++;
                output.append("\n#").append((i - 1) / 2).append(" - ").append(currentEntry[i]);
            }
        } else if (type == 2) {
            // Type 2 lists no options; its field 5 becomes the session target and counts as one
            // item.
            session.target = currentEntry[5];
            itemCount = 1;
        } else if (type == 3 || type == 4) {
            itemCount = 0;
            for (int i = 4; i < currentEntry.length; i+=2) {
                // For type 4 the final pair is not an option: with 10 fields, the pairs at 4 and 6
                // are listed and fields 8 and 9 become target and stamp.
                if (type != 4 || i + 2 < currentEntry.length) {  
                    itemCount++;
                    output.append("\n#").append((i - 1) / 2).append(" - ").append(currentEntry[i]);   
                } else {
                    session.target = currentEntry[i];
                    stamp = currentEntry[i + 1];
                }
            }
        }
        return output.toString();
    }

    private void drawContent(Graphics g) {
        // Each layout entry is drawn at its y plus scrollOffset plus the heights of images drawn
        // above it; the method then recomputes scrollLimit and draws the blinking arrows.
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setGrayScale(0);
        int offset = 0;
        int canvasHeight = 0;
        g.setColor(textColor);
        boolean selectionMode = false;
        selectable = false;
        Font lineFont;
        String lineText;
        int selectedLinePos = 0;
        int highlightedY = 0;
        int optionIndex = 0;
        int imageIndex = 0;
        for (int i = 0; i < lines.size(); i+=4) {
            int j = i;
            lineFont = (Font) lines.elementAt(j++);
            lineText = "" + lines.elementAt(j++);
            int lineOffset = ((Integer) lines.elementAt(j++)).intValue();
            offset = ((Integer) lines.elementAt(j)).intValue() + canvasHeight;
            // From the first '#' line on, every line is in selection mode; optionIndex counts '#'
            // lines, so the n-th option matches selectedIndex n - 1.
            if (mode == 5 && (lineText.startsWith("#") || selectionMode  ) ) {
                if (lineText.startsWith("#")) {
                    selectedLinePos = 0;
                }
                selectable = true;
                selectionMode = true;
                // Wrapped continuation lines of the selected option stay highlighted through
                // selectedLinePos until an empty line or the next '#'; highlightedY avoids
                // refilling a band at the same y.
                if (((selectedIndex == optionIndex) && lineText.startsWith("#")) || ( (selectedLinePos == 1) && (lineText.length() > 0) ) ) {
                    selectedLinePos = 1;
                    g.setColor(highlightColor);
                    if (highlightedY != offset + scrollOffset - 1) {
                        g.fillRect(getWidth() / 9, offset + scrollOffset - 1, 7 * getWidth() / 9, lineFont.getHeight() + 2);
                    }
                    g.setColor(textColor);
                    highlightedY = offset + scrollOffset - 1;
                } else {
                    selectedLinePos = 0;
                }
                if (lineText.startsWith("#")) {
                    optionIndex++;
                    lineText = lineText.substring(1, lineText.length());
                }
            }
            g.setFont(lineFont);
            // The marker line is replaced by its image, centred horizontally, and the image height
            // pushes all later lines down through canvasHeight.
            if (lineText.indexOf("<img>") >= 0) {
                lineText = GameSession.replaceAll(lineText, "<img>", "");
                // Images are matched to "<img>" markers strictly in order. A null image is skipped
                // but still advances imageIndex, so later markers keep their own slots.
                if (images.elementAt(imageIndex) != null) {
                    g.drawImage((Image) images.elementAt(imageIndex), (getWidth() / 2), offset + ((Image) images.elementAt(imageIndex)).getHeight() / 2 + scrollOffset, Graphics.HCENTER | Graphics.VCENTER);
                    offset = offset + ((Image) images.elementAt(imageIndex)).getHeight();
                    canvasHeight += ((Image) images.elementAt(imageIndex)).getHeight();
                }
                imageIndex++;
            } else {
            	// Left-aligned text gets a width/9 margin; centred text uses only the x offset
            	// from the layout.
            	if (centered) {
                	g.drawString(lineText, lineOffset, offset + scrollOffset + 1, Graphics.TOP | Graphics.LEFT);
                } else {
                	g.drawString(lineText, (getWidth() / 9) + lineOffset , offset + scrollOffset + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Content may scroll until its last line is a fifth of the screen above the bottom: with a
        // last y of 400 and a height of 200, the limit is 400 - 200 + 40 = 240.
        scrollLimit = offset - getHeight() + (getHeight() / 5);
        int stepOffset = scrollOffset + scrollStep;
        // Arrows test the position one step ahead, so they vanish just before the view reaches an
        // end.
        if (arrowState > 0 && arrowState != 2) {
            if (arrowState == 1) {
            	g.setColor(0);
            } else {
            	g.setColor(0xFFFFFF);
            }
            	// The down arrow shows while more than 12 px remain below; the up arrow shows
            	// whenever the view is not at the top.
            	if ((stepOffset - (12)) > -scrollLimit) {
            		g.drawLine(getWidth() / 2, getHeight() - 2, getWidth() / 2 + 4 , getHeight() - 7);
            		g.drawLine(getWidth() / 2 + 4, getHeight() - 7, getWidth() / 2 - 4, getHeight() - 7);
            		g.drawLine(getWidth() / 2 - 4, getHeight() - 7, getWidth() / 2, getHeight() - 2);
            	}
            	if (stepOffset < 0) {
            		g.drawLine(((getWidth() / 2)), 2, ((getWidth() / 2) + 4), 7);
            		g.drawLine(((getWidth() / 2) + 4), (7), ((getWidth() / 2) - 4), (7));
            		g.drawLine(((getWidth() / 2) - 4), (7), ((getWidth() / 2)), (2));
            	}
        }
    }

    private void drawLogo(Graphics g) {
    	// Draws a card three quarters of the width and four fifths of the height, with a shadow,
    	// dots, the centred logo and captions from texts 18 and 19; any exception simply stops
    	// drawing.
    	if (logo == null) {
    		return;	
    	}
        try {
            int w = getWidth();
            int h = getHeight();
            // At 176 x 208 the card is 132 x 167 at (22, 20), and each dot is 132 / 15 = 8 px
            // wide.
            int imgW = (w - (w / 4));
            int imgH = (h - (h / 5));
            int smallest = imgW;
            if (imgH < imgW) {
                smallest = imgH;
            }
            // background
            g.setColor(0xB7CDFF);
            g.fillRect(0, 0, w, h);
            // frame with shadow
            g.setColor(0x716F70);
            g.fillRect(((w / 8) + 4), ((h / 10) + 4), (imgW), (imgH));
            g.setColor(0xFFFFFF);
            g.fillRect((w / 8), (h / 10), (imgW), (imgH));
            g.setColor(0xa00000);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(w / 8, (h / 10), (imgW), (imgH));
            // decorative dots
            g.setColor(0xFAAF1E);
            // Three dots per row, spaced smallest / 12 apart around the centre column; full
            // 360-degree arcs make them circles.
            g.fillRoundRect(((w / 2) - (smallest / 30)) - (smallest / 12), ((h / 10) + (smallest / 15)), (smallest / 15), (smallest / 15), 360, 360);
            g.fillRoundRect(((w / 2) - (smallest / 30)), ((h / 10) + (smallest / 15)), (smallest / 15), (smallest / 15), 360, 360);
            g.fillRoundRect(((w / 2) - (smallest / 30)) + (smallest / 12), ((h / 10) + (smallest / 15)), (smallest / 15), (smallest / 15), 360, 360);
            g.fillRoundRect(((w / 2) - (smallest / 30)) - (smallest / 12), (h / 10 + (imgH) - ((2 * smallest) / 15)), (smallest / 15), (smallest / 15), 360, 360);
            g.fillRoundRect(((w / 2) - (smallest / 30)), (h / 10 + (imgH) - ((2 * smallest) / 15)), (smallest / 15), (smallest / 15), 360, 360);
            g.fillRoundRect(((w / 2) - (smallest / 30)) + (smallest / 12), (h / 10 + (imgH) - ((2 * smallest) / 15)), (smallest / 15), (smallest / 15), 360, 360);
            // logo image
            g.drawImage(logo, (w / 2), (h / 2), Graphics.HCENTER | Graphics.VCENTER);
            // captions above and below the logo
            int startUpperArea = ((h / 9) + (smallest / 15) + (smallest / 30));
            int upperArea = (h / 2 - (logo.getHeight() / 2)) - startUpperArea;
            g.setColor(0);
            g.setFont(session.highlightFont);
            int fontHeight = session.highlightFont.getHeight();
            // When the gap above the logo is shorter than the highlight font, the bold font is
            // used instead.
            if (upperArea < fontHeight) {
                g.setFont(session.boldFont);
                fontHeight = session.boldFont.getHeight();
            }
            g.drawString((session.getText(18)), (w / 2), startUpperArea + upperArea / 2 - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
            int endLowerArea = (h / 8) + (imgH - (2 * smallest / 15) - (smallest / 30));
            int lowerArea = endLowerArea - (h / 2 + (logo.getHeight() / 2));
            g.setFont(session.plainFont);
            fontHeight = session.plainFont.getHeight();
            g.drawString((session.getText(19)), (w / 2), (endLowerArea - lowerArea / 2 - fontHeight / 2), Graphics.TOP | Graphics.HCENTER);
        } catch (Exception e) {}
    }
    
    private void executeOption() {
        // Acts on the entry type: 1 follows the chosen option, 0 sends answers and leaves, 2
        // follows field 4, 3 and 4 send the reply, and any other type leaves.
        int type = Integer.parseInt(currentEntry[0]);
        if (type == 1) {
            // Option k maps to the value after its label: selectedIndex 0 gives field 5 and
            // selectedIndex 1 gives field 7.
            selectEntry((selectedIndex + 1) * 2 + 3);
        } else if (type == 0) {
            // The report is sent only once the first entry has been answered; setting the type to
            // -1 makes later OK presses just leave.
            if (visited.length > 0 && visited[0] >= 0) {
                try {
                    session.request(session.buildAnswer(null, visited), session.resolveUrl("ir"), false, false, true);
                } catch (Exception e) {}
                currentEntry[0] = "-1";
            }
            navigateAway();
        } else if (type == -1) {
            navigateAway();
        } else if (type == 2) {
            selectEntry(4);
            actionEnabled = true;
        } else if (type == 3 || type == 4) {
            // Uses the same label-to-value mapping as type 1; selectedIndex 0 reads field 5.
            String reply = currentEntry[3 + (selectedIndex + 1) * 2];
            try {
                session.request(session.buildAnswer(reply, null), session.resolveUrl("ir"), false, false, true);
            } catch (Exception e) {}
            // Reply 2 saves target and stamp and reloads the saved pairs; a stamp taken from a
            // type 4 entry is kept, and otherwise one is derived.
            if (reply.equals("2")) {
                if (stamp == null) {
                    String filteredTarget;
                    int dash = session.target.indexOf("-");
                    // For example, target 'a-b-c' becomes 'c' with stamp 'a-b'; a target with no
                    // dash, or with a dash only at index 0, gets the current time instead.
                    if (dash > 0) {
                        // the part after the last dash is the target, everything before it the stamp
                        filteredTarget = session.target.substring(dash + 1);
                        stamp = session.target.substring(0, dash);
                        while ((dash = filteredTarget.indexOf("-")) >= 0) {
                            stamp = stamp + "-" + filteredTarget.substring(0, dash);
                            filteredTarget = filteredTarget.substring(dash + 1);
                        }
                        session.target = filteredTarget;
                    } else {
                        Calendar calendar = Calendar.getInstance();
                        int year = calendar.get(Calendar.YEAR);
                        // Calendar.MONTH counts from 0, hence month + 1 below.
                        int month = calendar.get(Calendar.MONTH);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        int second = calendar.get(Calendar.SECOND);
                        // format: dd.MM.yyyy HH:mm:ss
                        stamp = padTwoDigits(day) + "." + padTwoDigits(month + 1) + "." + year 
                                + " " + padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second);
                    }
                }
                session.savePair(session.target, stamp);
                session.loadSavedPairs();
                navigateAway();
            } else if (reply.equals("1")) {
                // Reply 1 opens the target and shows ConfigForm mode 8's empty list without
                // calling navigateAway, so the timers are not cancelled.
                session.openTarget();
                Display.getDisplay(session.getMidlet()).setCurrent(new ConfigForm(8, this, null, 0, null, null, session, null).buildEmptyList());
            } else {
                navigateAway();
            }
        } else {
            navigateAway();
        }
    }
    
    private static String padTwoDigits(int value) {
        // Pads values 0 to 9 with a leading zero: 7 gives '07' and 12 stays '12'.
        if (value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

	/**
	 * The entry's current choice is recorded in visited unless the type is 3. A value of -1 at
	 * position means the end: the index report is sent and the screen leaves.
	 */
	private void selectEntry(int position) {
        if (Integer.parseInt(currentEntry[0]) != 3) {
            visited[currentId] = selectedIndex;
            if (Integer.parseInt(currentEntry[position]) == -1) {
                try {
                    session.request(session.buildAnswer(null, visited), session.resolveUrl("ir"), false, false, true);
                } catch (Exception e) {}
                navigateAway();
                return;
            }
        }
        // Shows the entry named by the chosen value, with narrower width/9 margins and a top gap:
        // at height 208, upperArea is 208 - 46 = 162, giving 18 plus a quarter of the plain font
        // height.
        currentId = Integer.parseInt(currentEntry[position]);
        int upperArea = getHeight() - 2 * (getHeight() / 9);
        lines = session.layoutText(session.parseText(extractImages()), getWidth() - 2 * (getWidth() / 9), (getWidth() / 9), upperArea / 9 + session.plainFont.getHeight() / 4, centered);
        // Each new entry restarts the four-second wait before actions are enabled, and replaces
        // the scroll timer.
        timeoutTimer.cancel();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new RefreshTask(this, 1), 4000L);
        actionEnabled = false;
        scrollOffset = 0;
        startTime = System.currentTimeMillis();
        scrollTimer.cancel();
        scrollTimer = new Timer();
        scrollTimer.schedule(new RefreshTask(this, 0), 0, 65L);
    }

	private String extractImages() {
        final String pattern = "</img>";
        // Loads each image named in an '<img>...</img>' pair and replaces the pair with a bare
        // '<img>' marker that drawContent matches by position.
        String text = buildEntryText();
        images = new Vector();
        String value;
        String remainingText = text;
        do {
            value = GameSession.extractTag(remainingText, pattern);
            if (value != null) {
                images.addElement(session.loadImage(value));
                text = GameSession.replaceAll(text, "<img>" + value + "</img>", "<img>");
                // The scan resumes after the first '</img>' in remainingText, so images gets one
                // element per pair, repeated pairs included, matching the marker count.
                remainingText = remainingText.substring(remainingText.indexOf(pattern) + pattern.length(), remainingText.length());
            }
        } while (value != null);
        return text;
    }

    final void navigateAway() {
        // Chooses the next screen in order: a form for the target URL, a background request for
        // the query URL, a pending-session resume, or the session end; the timers are cancelled in
        // every case.
        Display display = Display.getDisplay(session.getMidlet());
        if (targetUrl != null) {
            display.setCurrent(new ConfigForm(3, this, null, 0, null, targetUrl, session, null));
        } else if (queryUrl != null) {   
            Thread pageRequest = new Thread(new ConfigForm(2, this, queryUrl, 1, null, null, session, null));
            pageRequest.start();
            // Clearing queryUrl makes the next call fall through to the later choices.
            queryUrl = null;
        } else if (session.pendingFlag) {
            session.resumeSession();          
        } else {
            exitScreen();
        }
        cancelTimers();
    }
    
    final void scroll() {
        // Stops at 0 at the top, and a step that would pass -scrollLimit is undone: at -238 with
        // step -4 and limit 240, the result stays -238.
        scrollOffset += scrollStep;
        if (scrollOffset > 0) {
            scrollOffset = 0;
        } else if (scrollOffset < -scrollLimit) {
            scrollOffset -= scrollStep;
        }
    }

    final void blink() {
        // Cycles arrowState through 0, 1, 2, 3 and back to 0, and freezes once the view is at the
        // bottom limit.
        if (scrollOffset > -scrollLimit) {
            if (arrowState > 2) {
                arrowState = 0;
            } else {
                arrowState++;
            }
        }
    }

    final void enableActions() {
        // Only content and form pages get OK and Back; the repaint shows them at once.
        actionEnabled = true;
        if (mode == 5 || mode == 2) {  
            removeCommand(closeCommand);
            addCommand(okCommand);
            addCommand(backCommand);
        }
        repaint();
    }

    final void exitScreen() {
        // Stops the timers before handing the page's start time to finishSession.
        cancelTimers();
        session.finishSession(startTime);
    }
}
