/*
 * Draws up to 20 sprites onto an image with a clip limited to the area that changed. The static
 * active field remembers which group drew last. drawTo first calls updateBounds, which sets the
 * clip to the whole area when another group drew before. Otherwise the clip is the union of this
 * frame's and the previous frame's sprite bounds, so pixels the sprites left are redrawn too.
 * applyClip lets other drawing reuse the active group's clip, and clearActive makes the next
 * drawTo redraw everything.
 */
package Solvatec;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteGroup
{
    static SpriteGroup active = null;

    /**
     * Fixed capacity; adding a 21st sprite throws ArrayIndexOutOfBoundsException.
     */
    Sprite[] sprites = new Sprite[20];
    int spriteCount = 0;
    int clipLeft; int clipTop; int clipRight; int clipBottom; int minX; int minY; int maxX; int maxY; int width; int height;

    public SpriteGroup(int w, int h)
    {
        this.width = w;
        this.height = h;
    }

    // computes the dirty rectangle from the visible sprites (skipping the first one)
    private void updateBounds(int x, int y)
    {
        boolean changed = active != this;
        // Starts as an inverted box so the first visible sprite sets it; if none is visible, left
        // stays greater than right.
        int left = this.width - 1;
        int top = this.height - 1;int right = 0;int bottom = 0;
        for (int i = 1; i < this.spriteCount; i++)
        {
            if (this.sprites[i].visible)
            {
                Sprite s = this.sprites[i];
                if (s.x + x < left)
                {
                    left = s.x + x;
                }
                if (s.y + y < top)
                {
                    top = s.y + y;
                }
                if (s.x + x + s.frameWidth > right)
                {
                    right = s.x + x + s.frameWidth;
                }
                if (s.y + y + s.frameHeight > bottom)
                {
                    bottom = s.y + y + s.frameHeight;
                }
            }
        }
        if (changed)
        {
            active = this;
            this.clipLeft = 0;
            this.clipTop = 0;
            this.clipRight = this.width;
            this.clipBottom = this.height;
        }
        else
        {
            // If sprites spanned x 10 to 20 last time and span 12 to 22 now, the clip spans 10 to
            // 22.
            this.clipLeft = Math.min(left, this.minX);
            this.clipTop = Math.min(top, this.minY);
            this.clipRight = Math.max(right, this.maxX);
            this.clipBottom = Math.max(bottom, this.maxY);
        }
        // Keeps this frame's bounds for the next union.
        this.minX = left;
        this.minY = top;
        this.maxX = right;
        this.maxY = bottom;
    }

    void addSprite(Sprite newSprite) { this.sprites[this.spriteCount] = newSprite;
        this.spriteCount += 1;
    }

    static void applyClip(Graphics g)
    {
        if (active != null)
        {
            g.setClip(active.clipLeft, active.clipTop, active.clipRight - active.clipLeft, active.clipBottom - active.clipTop);
        }
    }

    void drawTo(Image img, int x, int y)
    {
        updateBounds(x, y);
        Graphics g = img.getGraphics();
        // The +1 makes the right and bottom edges inclusive.
        g.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft + 1, this.clipBottom - this.clipTop + 1);
        for (int i = 0; i < this.spriteCount; i++)
        {
            if (this.sprites[i].visible)
            {
                Sprite s = this.sprites[i];
                if (s.frameCount == 1)
                {
                    g.drawImage(s.image, s.x + x, s.y + y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    // frames are stacked vertically; clip to the current one
                    g.setClip(s.x + x, s.y + y, s.frameWidth, s.frameHeight);
                    // Shifting the image up by frame * frameHeight puts the wanted frame at the
                    // sprite position; frame 2 of 16-pixel frames is drawn 32 pixels higher.
                    g.drawImage(s.image, s.x + x, s.y + y - s.frame * s.frameHeight, Graphics.TOP | Graphics.LEFT);
                    // Restores the group clip for the next sprite.
                    g.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft + 1, this.clipBottom - this.clipTop + 1);
                }
            }
        }
        // Leaves the image with a full clip for later drawing.
        g.setClip(0, 0, this.width, this.height);
    }

    static void clearActive()
    {
        active = null;
    }
}
