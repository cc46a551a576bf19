package Solvatec;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class MenuList {

    /**
     * Every index from 0 to options-1 must be filled through setItem before paint, because unset
     * names stay null and their order stays 0, which sends them down the two-colour path.
     */
    MenuList(String title, int options) {
        this.title = title;
        this.options = options;

        names = new String[this.options];
        order = new int[this.options];

        selected = 0;
        lastSelected = 0;
    }

    //  Draw the menu
    void paint(Graphics g, int W, int H, int y) {

        Font  fontb = smallFont;

        int size = fontb.getHeight();
        int quot = size + 2;
        int step = quot;
        // Centres the rows vertically; with H=100, quot=14 and 4 options, ofs is 22, which exceeds
        // 8, so ofs becomes 14 and each row is spaced 16 apart.
        int ofs  = (H - quot * options) / 2;

        if (ofs > options * 2) {
            ofs -= 2 * options;
            step += 2;
        }


        // clear the background
        g.setColor(0x00000000);
        g.fillRect(0, y, W, H);

        g.setFont(fontb);
        y += ofs;
        for (int i = 0; i < options; i++) {
            g.setColor(0x00A0A046);
            if (i == selected) {
                //draw cursor
                g.setColor(0x000000FF);
                g.drawRect(1, y, W - 3, quot + 2);
                g.setColor(0x00000064);
                g.drawRect(2, y + 1, W - 5, quot);
                g.setColor(0x00FFFFFF);
                // Stores the vertical midpoint of the highlighted row for code outside paint.
                cursorPosition = y + quot / 2 + 2;
            }

            if (order[i] == -1) {
                g.drawString(names[i], W >> 1, y + 3, Graphics.HCENTER | Graphics.TOP);
            } else {
                // text after the colon is drawn in a second colour
                int Wi = fontb.stringWidth(names[i]);
                // Both parts start at the centred left edge of the full string, and the second
                // part is shifted by the width of the text through the colon, so "Sound:On" with
                // order 5 draws "Sound:" and then "On" right after it.
                int firstW = fontb.substringWidth(names[i], 0, order[i] + 1);
                g.drawString(names[i].substring(0, order[i] + 1), (W - Wi) >> 1, y + 3, Graphics.LEFT | Graphics.TOP);
                g.setColor(0x005DFF92);
                g.drawString(names[i].substring(order[i] + 1), ((W - Wi) >> 1) + firstW, y + 3, Graphics.LEFT | Graphics.TOP);
            }
            y += step;
        }
    }

    //handling the key presses
    void handleKey(int key) {
        // Keeps the previous index even when the key does not move the cursor.
        lastSelected = selected;

        switch (key) {
            // Codes -1 and -2 act like keys 2 and 8; the cursor stops at the first and last rows
            // rather than wrapping.
            case -1:
            case Canvas.KEY_NUM2:
                if (selected > 0) {
                    selected--;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (selected < options - 1) {
                    selected++;
                }
                break;
        }
    }

    void setItem(int index, String text) {
        // Out-of-range indexes are ignored. The text must be non-null.
        if (index < 0 || index >= options) {
            return;
        }
        names[index] = text;
        // No colon gives -1, which paint draws in a single colour.
        order[index] = text.indexOf(':');
    }
    String[] names;
    int[] order;
    int options;
    int selected;
    int lastSelected;
    int cursorPosition;
    String title;
    static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
}
