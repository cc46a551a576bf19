/*
 * Keeps a fixed number of text rows under a title, tracks the selected row, and draws the list
 * with the selected row highlighted. moveSelection saves the old selection before moving, and
 * paint relies on that. With clearScreen set, paint redraws the title and every row. Without it,
 * paint redraws only the rows between the previous and the current selection, so moveSelection
 * should run before each partial paint.
 */
package Solvatec;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class ItemList
{
    /**
     * Row texts, sized to itemCount at construction; entries stay null until setItem fills them.
     */
    String[] items;
    int itemCount;
    int selected;
    /**
     * Selection before the latest moveSelection call; paint pairs it with selected to choose which
     * rows to redraw when the screen is not cleared.
     */
    int lastSelected;
    String title;
    static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    ItemList(String s, int count)
    {
        this.title = s;
        this.itemCount = count;
        this.items = new String[this.itemCount];
        this.selected = 0;
        this.lastSelected = 0;
    }

    void paint(Graphics g, int width, int height, boolean clearScreen)
    {
        int left = 0;
        int top = -1;
        int gap = -1;
        int line;
        int first = 0;
        int last = this.itemCount;
        // Lists longer than four rows start one pixel higher (top -1); both branches use the title
        // font height as the row pitch, and rows step by line + gap.
        if (this.itemCount > 4)
        {
            line = titleFont.getHeight();
            top = -1;
            gap = -1;
        }
        else
        {
            line = titleFont.getHeight();
            top = 0;
            gap = -1;
        }

        g.setColor(255, 255, 255);
        if (clearScreen)
        {
            g.fillRect(0, 0, width, height);
            g.setColor(0, 0, 0);
            g.setFont(titleFont);
            g.drawString(this.title, left, -1, Graphics.TOP | Graphics.LEFT);
            // underline below the title
            g.drawLine(left, line - 3, width - 1, line - 3);
            // In long lists the row pitch shrinks by one pixel after the underline is placed, so
            // more rows fit.
            if (this.itemCount > 4)
            {
                line--;
            }
        }
        else
        {
            // only repaint the rows touched by the last selection change
            first = Math.min(this.lastSelected, this.selected);
            last = Math.max(this.lastSelected, this.selected) + 1;
            // Widen by one row on the side the selection left: moving down from 2 to 3 gives first
            // 1 and last 4, so rows 1 to 3 are redrawn.
            if ((this.lastSelected < this.selected) && (first > 0))
            {
                first--;
            }
            if ((this.lastSelected > this.selected) && (last < this.itemCount))
            {
                last++;
            }
            if (this.itemCount > 4)
            {
                line--;
            }
            g.fillRect(0, top + (line + gap) * (first + 1), width, line * (Math.abs(this.lastSelected - this.selected) + 1));
        }
        g.setFont(titleFont);
        // Row i is drawn at top + (line + gap) * (i + 1) + 1, one slot below the title; with six
        // items and a 12-pixel font, line becomes 11 and row 0 lands at y 10.
        for (int i = first; i < last; i++)
        {
            g.setColor(0, 0, 0);
            // The selected row is drawn as white text on a black bar.
            if (i == this.selected)
            {
                g.fillRect(0, top + (line + gap) * (i + 1) + 1, width - 1, line - 1);
                g.setColor(255, 255, 255);
            }
            g.drawString(this.items[i], left, top + (line + gap) * (i + 1) + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    void moveSelection(int key)
    {
        this.lastSelected = this.selected;
        // -1 and -2 are the up and down keys; the selection stops at either end without wrapping.
        if (((key == -1) || (key == Canvas.KEY_NUM2)) && (this.selected > 0))
        {
            this.selected -= 1;
        }
        if (((key == -2) || (key == Canvas.KEY_NUM8)) && (this.selected < this.itemCount - 1))
        {
            this.selected += 1;
        }
    }

    void setItem(int index, String text)
    {
        // Out-of-range indices are ignored without error.
        if ((index < 0) || (index >= this.itemCount))
        {
            return;
        }
        this.items[index] = text;
    }
}
