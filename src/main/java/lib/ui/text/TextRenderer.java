/*
 * Breaks text into lines no wider than the given width, with '#r' breaks and a highlight start per
 * line. It then draws either one page at a time, optionally typed out two characters a frame with
 * an automatic page turn, or the whole text as a block that scrolls each frame. setText must come
 * before drawing.
 */
package lib.ui.text;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文本排版与绘制
 * "#r" breaks a line, "#t" draws the rest of the line in the highlight colour.
 */
public class TextRenderer {
    private static int[] colors;
    private Font font;
    private String[] lines;
    private int[] highlight;       // 每行高亮起点, -1 无
    private int linesPerPage;
    private int page;              // 0 起
    private int color;
    private boolean typed;         // 逐字显示
    private int shown;             // 当前页已显示的字数
    private int pause;
    private int scroll;            // drawPage 的偏移
    private int scrollX;

    public TextRenderer(Font font, int x, int y) {
        this.font = font;
    }

    public static void setColors(int[] c) {
        colors = c;
    }

    public void setText(String text, int width, int height, boolean typed, int scroll, int color) {
        Vector rows = new Vector();
        Vector marks = new Vector();
        StringBuffer line = new StringBuffer();
        int mark = -1;
        int i = 0;
        // Runs one step past the end so the last partial line is flushed as a row; empty text
        // yields one empty row.
        while (i <= text.length()) {
            boolean end = i == text.length();
            if (!end && text.startsWith("#t", i)) {
                // The highlight starts at the current length of the line being built; a second
                // '#t' on the same line moves it.
                mark = line.length();
                i += 2;
                continue;
            }
            boolean brk = end || text.startsWith("#r", i);
            // Wraps before a character that would overflow the width, but never on an empty line,
            // so an over-wide character is placed alone; i is not advanced, so that character
            // starts the next line.
            if (!brk && font.stringWidth(line.toString() + text.charAt(i)) > width && line.length() > 0) {
                brk = true;
            } else if (!brk) {
                line.append(text.charAt(i++));
                continue;
            } else {
                // Skips the '#r' marker; at the end of the text this pushes i past the length and
                // ends the loop.
                i += 2;
            }
            rows.addElement(line.toString());
            marks.addElement(new Integer(mark));
            line = new StringBuffer();
            mark = -1;
        }
        lines = new String[rows.size()];
        rows.copyInto(lines);
        highlight = new int[lines.length];
        for (int k = 0; k < lines.length; k++) {
            highlight[k] = ((Integer) marks.elementAt(k)).intValue();
        }
        // Keeps at least one line a page even when the height is smaller than the font height.
        linesPerPage = Math.max(1, height / font.getHeight());
        page = 0;
        this.color = color;
        this.typed = typed;
        this.shown = 0;
        this.pause = 0;
        this.scroll = scroll;
        this.scrollX = 0;
    }

    public boolean isEmpty() {
        return lines == null;
    }

    public void clear() {
        lines = null;
        highlight = null;
    }

    public int getPage() {
        return page + 1;
    }

    public int getPageCount() {
        // Rounds up, e.g. 7 lines at 3 a page gives 3 pages.
        return (lines.length + linesPerPage - 1) / linesPerPage;
    }

    public void nextPage() {
        if (page < getPageCount() - 1) {
            page++;
            shown = 0;
        }
    }

    public void prevPage() {
        if (page > 0) {
            page--;
            shown = 0;
        }
    }

    // 当前页的字数
    private int pageChars() {
        int n = 0;
        for (int k = page * linesPerPage; k < lines.length && k < (page + 1) * linesPerPage; k++) {
            n += lines[k].length();
        }
        return n;
    }

    public boolean isAtEnd() {
        return page == getPageCount() - 1 && (!typed || shown >= pageChars());
    }

    // 绘制当前页
    public void draw(Graphics g, int x, int y) {
        if (lines == null) {
            return;
        }
        // left is the typed-out character budget, used up across the page's lines in order; lines
        // past it are not drawn.
        int left = typed ? shown : Integer.MAX_VALUE;
        for (int k = page * linesPerPage; k < lines.length && k < (page + 1) * linesPerPage && left > 0; k++) {
            drawLine(g, k, x, y + (k - page * linesPerPage) * font.getHeight(), left);
            left -= lines[k].length();
        }
        if (typed) {
            if (shown < pageChars()) {
                shown += 2;
            } else if (page < getPageCount() - 1 && ++pause > 30) {
                pause = 0;
                nextPage();
            }
        }
    }

    // 绘制全部文本, 每帧移动 dy, dx
    public void drawPage(Graphics g, int x, int y, int dy, int dx, boolean loop) {
        if (lines == null) {
            return;
        }
        for (int k = 0; k < lines.length; k++) {
            drawLine(g, k, x + scrollX, y + scroll + k * font.getHeight(), Integer.MAX_VALUE);
        }
        scroll += dy;
        scrollX += dx;
        // Once the block has fully passed above y, looping resets both offsets to 0, not to the
        // scroll given to setText.
        if (loop && isFinished()) {
            scroll = 0;
            scrollX = 0;
        }
    }

    // 已卷出
    public boolean isFinished() {
        // True once the last line's bottom is above y; e.g. 4 lines of height 12 need scroll below
        // -48.
        return lines != null && scroll + lines.length * font.getHeight() < 0;
    }

    private void drawLine(Graphics g, int k, int x, int y, int count) {
        String s = lines[k];
        if (count < s.length()) {
            s = s.substring(0, count);
        }
        int mark = highlight[k];
        g.setFont(font);
        g.setColor(color);
        // A mark at or past the visible prefix draws a single colour; otherwise the tail from the
        // mark uses colors[0], placed after the measured width of the head.
        if (mark < 0 || mark >= s.length()) {
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.drawString(s.substring(0, mark), x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(colors[0]);
        g.drawString(s.substring(mark), x + font.stringWidth(s.substring(0, mark)), y, Graphics.TOP | Graphics.LEFT);
    }
}
