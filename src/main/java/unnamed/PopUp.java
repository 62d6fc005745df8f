/*
 * Runs a timed notification panel that slides in from the left edge, rests or scrolls its text,
 * then slides out past the right edge, cycling through tab-separated messages. Two timer tasks
 * drive it: PopUpNextTask calls startShowing after each timeout, and PopUpAnimationTask calls
 * stepSlide at a fixed interval, while paintText itself moves the scrolling forward on each paint.
 * The state field holds -1 when not drawn, 0 while sliding in, 1 at rest, 2 while scrolling and 3
 * while sliding out. setSize must run before the first message is shown, because wrapping and
 * painting depend on the width, height and images it sets up.
 */
package unnamed;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PopUp
    implements Palette
{
    private int width;
    private int height;
    private int x;
    private int y;
    private int targetX;
    private int targetRight;
    /**
     * The images, fonts and lineHeight are static, so all instances share them, and every create
     * call overwrites the fonts and line height.
     */
    private static Image cornerImage;
    private static Image frameImage;
    private static Image fillImage;
    private static Font normalFont;
    private static Font boldFont;
    private int cornerHalfWidth;
    private Vector sourceLines;
    private Vector wrappedLines;
    private int linesVisible;
    /**
     * Index of the top wrapped line drawn. Together with scrollOffset, the pixel shift within that
     * line, it gives the vertical scroll position.
     */
    private int firstLine;
    /**
     * Index of the next entry of sourceLines to show; it wraps back to 0 after the last one.
     */
    private int sourceIndex;
    private int state;
    private static int lineHeight;
    private int scrollOffset;
    private PopUpAnimationTask animationTask;
    private TimerTask timeoutTask;
    public TabView tabView;

    /**
     * Replaces any current animation task with a repeating one whose first run comes after
     * intervalMillis and later runs every intervalMillis. Both the timer thread and the paint code
     * reschedule, so access to the task field is synchronized.
     */
    private synchronized void scheduleAnimation(long intervalMillis)
    {
        cancelAnimation();
        animationTask = new PopUpAnimationTask(this);
        Util.getSharedTimer()
        .schedule(animationTask, intervalMillis, intervalMillis);
    }

    private synchronized void cancelAnimation()
    {
        if(animationTask != null)
            animationTask.cancel();
        animationTask = null;
    }

    private PopUp()
    {
        animationTask = null;
        sourceLines = null;
        wrappedLines = new Vector();
        linesVisible = 0;
        firstLine = 0;
        sourceIndex = 0;
        scrollOffset = 0;
    }

    /**
     * Besides building the instance, resets the shared fonts and line height and starts the cycle
     * while hidden: the first startShowing runs after 10 seconds.
     */
    public static PopUp create()
    {
        normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = normalFont.getHeight() + 2;
        PopUp pu = new PopUp();
        pu.state = -1;
        pu.scheduleTimeout(10000L);
        return pu;
    }

    private void resetX()
    {
        // Parks the panel fully off the left edge: its width plus both corner halves lie to the
        // left of zero.
        x = -width - 2 * cornerHalfWidth;
    }

    /**
     * Each literal backslash-n pair becomes a real line break, and each tab-separated segment
     * becomes one message. The new list replaces the previous one, but sourceIndex keeps its
     * current value.
     */
    public final void setText(String lines)
    {
        lines = Util.replace(lines, "\\n", "\n");
        sourceLines = Util.split(lines, '\t');
    }

    /**
     * Example with a 240 by 320 screen, y0 of 0 and a 20-pixel-wide corner image: width 216,
     * height 216, y 52, targetX 12, targetRight 241 and start x -236. Sliding in at 35 pixels per
     * step then takes eight steps, and the eighth is clamped from 44 to 12.
     */
    public final void setSize(int screenWidth, int screenHeight, int y0)
    {
        if(cornerImage == null)
            loadImages();
        cornerHalfWidth = cornerImage.getWidth() >> 1;
        width = screenWidth * 9 / 10;
        height = Math.min(width, screenHeight);
        x = -width - 2 * cornerHalfWidth;
        y = y0 + (screenHeight - height) / 2;
        targetX = (screenWidth - width) / 2;
        targetRight = screenWidth + 1;
        linesVisible = (height - cornerImage.getHeight()) / lineHeight;
        Util.log(new StringBuffer()
        .append("PopUp: setSize x=")
        .append(x)
        .append(" y=")
        .append(y)
        .append(" width=")
        .append(width)
        .append(" height=")
        .append(height)
        .toString());
        System.out.println(new StringBuffer()
        .append("PopUp: setSize x=")
        .append(x)
        .append(" y=")
        .append(y)
        .append(" width=")
        .append(width)
        .append(" height=")
        .append(height)
        .toString());
        System.out.println(new StringBuffer()
        .append("PopUp: setSize ScreenWidth: ")
        .append(screenWidth)
        .append(" ScreenHeight: ")
        .append(screenHeight)
        .toString());
    }

    public final void paint(ClipGraphics g)
    {
        if(state == -1)
            return;
        paintFrame(g, x, y);
        paintText(g);
    }

    private void paintText(ClipGraphics g)
    {
        int linesToPaint = Math.min(linesVisible, wrappedLines.size());
        int x0 = x + width / 2;
        int textY = y + cornerImage.getHeight() / 2 + 1;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.clipToBounds(x, y + cornerImage.getHeight() / 2, width, height - cornerImage.getHeight());
        for(int i = firstLine; textY < y + height; textY += lineHeight)
        {
            String line = (String)wrappedLines.elementAt(i);
            g.setFont(i == 0 ? boldFont : normalFont);
            g.setColor(0x1c1c1c);
            g.drawString(line, x0, textY - scrollOffset, Graphics.TOP | Graphics.HCENTER);
            if(i < wrappedLines.size() - 1)
                i++;
            else
                break;
        }

        g.clipToBounds(oldClipX, oldClipY, oldClipW, oldClipH);
        // Scrolling starts when the resting text has more wrapped lines than fit. The animation
        // task first runs after 2000 ms, and the slide-out timeout becomes 2000 ms plus one second
        // per wrapped line, so 10 lines give 12000 ms.
        if(state == 1 && linesToPaint < wrappedLines.size())
        {
            state = 2;
            int pauseMs = 2000;
            scheduleAnimation(pauseMs);
            pauseMs = 2000 + 2 * wrappedLines.size() * 500;
            scheduleTimeout(pauseMs);
        } else
        if(state == 2)
        {
            scrollOffset++;
            if(scrollOffset >= lineHeight)
            {
                firstLine++;
                scrollOffset = 0;
            }
            scheduleAnimation(40L);
            if(firstLine == wrappedLines.size())
            {
                firstLine = 0;
                scrollOffset = 0;
            }
        }
    }

    private static void loadImages()
    {
        cornerImage = ImageLoader.loadImage("popup_corner");
        frameImage = ImageLoader.loadImage("popup_frame");
        fillImage = ImageLoader.loadImage("popup_fill");
    }

    /**
     * Builds the panel from three images. Fill tiles cover the interior, and one corner image
     * rotated by 0, 90, 180 and 270 degrees forms the four corners. One edge image is tiled along
     * each side with a matching transform. Each region is clipped to its own strip so a last
     * partial tile does not spill past it, and the caller's clip is restored at the end.
     */
    private void paintFrame(ClipGraphics g, int x, int y)
    {
        if(cornerImage == null)
            loadImages();
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int cornerWidth = cornerImage.getWidth();
        int cornerHeight = cornerImage.getHeight();
        int frameWidth = frameImage.getWidth();
        int frameHeight = frameImage.getHeight();
        int fillWidth = fillImage.getWidth();
        int fillHeight = fillImage.getHeight();
        g.clipToBounds(x + cornerWidth, y + cornerHeight, width - cornerWidth * 2, height - cornerHeight * 2);
        int fillRight = x + width - cornerWidth;
        for(int fillX = x + cornerWidth; fillX < fillRight; fillX += fillWidth)
        {
            int fillBottom = y + height - cornerHeight;
            for(int fillY = y + cornerHeight; fillY < fillBottom; fillY += fillHeight)
                g.drawImage(fillImage, fillX, fillY, Graphics.TOP | Graphics.LEFT);

        }

        g.clipToBounds(x, y, width, height);
        g.drawImageRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImageRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT90, x + width, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImageRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT180, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImageRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT270, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        g.clipToBounds(x + cornerWidth, y, width - cornerWidth * 2, cornerHeight);
        int topRight = x + width - cornerWidth;
        for(int tileX = x + cornerWidth; tileX < topRight; tileX += frameWidth)
            g.drawImageRegion(frameImage, 0, 0, frameWidth, frameHeight, Sprite.TRANS_NONE, tileX, y, Graphics.TOP | Graphics.LEFT);

        g.clipToBounds(x + width - cornerWidth, y + cornerHeight, cornerWidth, height - 2 * cornerHeight);
        int sideX = x + width;
        int sideBottom = y + height - cornerHeight;
        for(int tileY = y + cornerHeight; tileY < sideBottom; tileY += frameHeight)
            g.drawImageRegion(frameImage, 0, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR_ROT90, sideX, tileY, Graphics.TOP | Graphics.RIGHT);

        g.clipToBounds(x + cornerWidth, y + height - cornerHeight, width - cornerWidth * 2, cornerHeight);
        int botY = y + height;
        int botRight = x + width - cornerWidth;
        for(int tileX = x + cornerWidth; tileX < botRight; tileX += frameWidth)
            g.drawImageRegion(frameImage, 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT180, tileX, botY, Graphics.BOTTOM | Graphics.LEFT);

        g.clipToBounds(x, y + cornerHeight, cornerWidth, height - 2 * cornerHeight);
        int leftX = x;
        int leftBottom = y + height - cornerHeight;
        for(int tileY = y + cornerHeight; tileY < leftBottom; tileY += frameHeight)
            g.drawImageRegion(frameImage, 0, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR_ROT270, leftX, tileY, Graphics.TOP | Graphics.LEFT);

        g.clipToBounds(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Hides the panel at once, without sliding, and puts off the next message by 60 seconds.
     */
    public final void dismiss()
    {
        state = -1;
        cancelAnimation();
        resetX();
        scheduleNextStep();
        if(tabView != null)
            tabView.repaintSelectedTab();
    }

    /**
     * After a rest or a hide, the next transition comes 60 seconds later.
     */
    private void scheduleNextStep()
    {
        scheduleTimeout(60000L);
    }

    /**
     * At most one timeout is pending at a time: the previous one is cancelled before a one-shot
     * PopUpNextTask is scheduled.
     */
    private synchronized void scheduleTimeout(long delayMs)
    {
        if(timeoutTask != null)
            timeoutTask.cancel();
        timeoutTask = new PopUpNextTask(this);
        Util.getSharedTimer()
        .schedule(timeoutTask, delayMs);
    }

    private void addLines(String lines)
    {
        if(lines.indexOf('\n') < 0)
        {
            addWrappedLine(lines);
        } else
        {
            Vector split = Util.split(lines, '\n');
            for(int i = 0; i < split.size(); i++)
                addWrappedLine((String)split.elementAt(i));

        }
    }

    private void addWrappedLine(String text)
    {
        // Lines are wrapped to the panel width minus one edge image on each side.
        int maxWidth = width - frameImage.getWidth() * 2;
        Vector wrapped = Util.wrapText(text, "", normalFont, maxWidth);
        for(int i = 0; i < wrapped.size(); i++)
            wrappedLines.addElement(wrapped.elementAt(i));

    }

    /**
     * Called by the timeout task. With no messages it returns without rescheduling, so the cycle
     * halts until dismiss schedules a new timeout. When hidden, it loads the next message, going
     * back to the first after the last, and starts sliding in at 40 ms ticks. At rest or while
     * scrolling, it starts sliding out; during a slide it does nothing.
     */
    private void startShowing()
    {
        if(sourceLines == null || sourceLines.size() == 0)
            return;
        if(state == -1)
        {
            state = 0;
            if(sourceIndex >= sourceLines.size())
                sourceIndex = 0;
            wrappedLines.removeAllElements();
            addLines((String)sourceLines.elementAt(sourceIndex));
            sourceIndex++;
            firstLine = 0;
            scrollOffset = 0;
            scheduleAnimation(40L);
        } else
        if(state == 1 || state == 2)
            startSlideOut();
    }

    private void startSlideOut()
    {
        if(state == -1)
        {
            return;
        } else
        {
            state = 3;
            scheduleAnimation(40L);
            return;
        }
    }

    /**
     * One animation tick. Sliding in moves 35 pixels right and, on reaching targetX, comes to rest
     * and sets the 60-second timeout. Sliding out moves 35 pixels until just past the right edge,
     * then hides, parks x off the left edge and sets the same timeout. Every tick repaints the
     * selected tab, which is also what drives scrolling in state 2.
     */
    private void stepSlide()
    {
        if(state == 0)
        {
            if(x < targetX)
            {
                x += 35;
                if(x >= targetX)
                {
                    x = targetX;
                    state = 1;
                    cancelAnimation();
                    scheduleNextStep();
                }
            }
        } else
        if(state == 3 && x < targetRight)
        {
            x += 35;
            if(x >= targetRight)
            {
                x = targetRight;
                state = -1;
                cancelAnimation();
                scheduleNextStep();
                resetX();
            }
        }
        if(tabView != null)
            tabView.repaintSelectedTab();
    }

    /**
     * Static entry points that let the timer tasks drive the private transitions.
     */
    public static void startFromTimer(PopUp pu)
    {
        pu.startShowing();
    }

    public static void stepFromTimer(PopUp pu)
    {
        pu.stepSlide();
    }
}
