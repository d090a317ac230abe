package com.obrorex.client.real;

import java.util.TimerTask;

/**
 * The timer tasks of a page and of a request: without a mode it blinks the page's arrows, mode 0
 * scrolls and repaints the page, mode 1 enables the page's actions, and for a PageFetcher it
 * cancels the request.
 */
final class RefreshTask extends TimerTask {
    private ContentCanvas canvas;
    private PageFetcher fetcher;
    /**
     * -1 means no mode. The one-argument canvas constructor leaves it, so run() blinks.
     */
    private int mode = -1;

    RefreshTask(ContentCanvas canvas) {
        this.canvas = canvas;
    }

    RefreshTask(ContentCanvas canvas, int mode) {
        this.canvas = canvas;
        this.mode = mode;
    }

    RefreshTask(PageFetcher fetcher) {
        this.fetcher = fetcher;
    }

    public final void run() {
        // Checked first, because the PageFetcher constructor leaves canvas null.
        if (fetcher != null) {
            fetcher.cancel();
        } else if (mode == 0) {
            canvas.scroll();
            canvas.repaint();
        } else if (mode == 1) {
            canvas.enableActions();
        } else {
            canvas.blink();
        }
    }
}
