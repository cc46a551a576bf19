/*
 * Holds one drawable image whose animation frames are stacked vertically, along with its position,
 * current frame and visibility; SpriteGroup reads these fields to draw it.
 */
package Solvatec;

import javax.microedition.lcdui.Image;

class Sprite
{
    Image image;
    int x;
    int y;
    int frameCount;
    int frameWidth;
    int frameHeight;
    int frame;
    /**
     * Frame before the last setFrame call; -1 until the first one.
     */
    int prevFrame;
    boolean visible;

    public Sprite()
    {
        this.prevFrame = -1;
        this.visible = true;
    }

    public Sprite(Image img, int frameCount)
    {
        this.image = img;
        this.frameCount = frameCount;
        this.x = 0;
        this.y = 0;
        this.frame = 0;
        this.prevFrame = -1;
        this.visible = true;
        this.frameWidth = this.image.getWidth();
        // Frame height is image height divided by frameCount, so a 48-pixel-tall image with 3
        // frames gives 16-pixel frames; frameCount must be nonzero.
        this.frameHeight = (this.image.getHeight() / this.frameCount);
    }

    int getFrame()
    {
        return this.frame;
    }

    int getX()
    {
        return this.x;
    }

    int getY()
    {
        return this.y;
    }

    void setFrame(int frame)
    {
        this.prevFrame = this.frame;
        this.frame = frame;
    }

    void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
