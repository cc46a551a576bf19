/*
 * Integer 2D vector with in-place add, scale and divide, plus a dot product, an integer length,
 * and normalization into 64-scaled fixed point; sumInto and normalizeInto write into a vector the
 * caller supplies.
 */
package Solvatec;

class Vector2
{
    int x = 0;
    int y = 0;

    public Vector2() {}

    public Vector2(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void add(Vector2 other)
    {
        this.x += other.x;
        this.y += other.y;
    }

    public void sumInto(Vector2 sum, Vector2 other)
    {
        sum.x = (this.x + other.x);
        sum.y = (this.y + other.y);
    }

    public int dot(Vector2 other)
    {
        return this.x * other.x + this.y * other.y;
    }

    public int length()
    {
        // If the squared sum overflows int and turns negative, isqrt throws ArithmeticException.
        return isqrt(this.x * this.x + this.y * this.y);
    }

    // unit vector scaled by 64 (fixed point)
    public void normalizeInto(Vector2 norm)
    {
        int length = length();
        // A zero vector leaves norm unchanged; otherwise (3, 4) has length 5 and gives (38, 51),
        // since 192/5 and 256/5 truncate.
        if (length > 0)
        {
            norm.x = ((this.x << 6) / length);
            norm.y = ((this.y << 6) / length);
        }
    }

    public void scale(int scale)
    {
        this.x *= scale;
        this.y *= scale;
    }

    public void divide(int scale)
    {
        // Dividing by zero does nothing; other divisions truncate toward zero.
        if (scale == 0)
        {
            return;
        }
        this.x /= scale;
        this.y /= scale;
    }

    public void set(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void copy(Vector2 other)
    {
        this.x = other.x;
        this.y = other.y;
    }

    // integer square root by Newton's method
    private int isqrt(int value)
    {
        if (value < 0)
        {
            throw new ArithmeticException();
        }
        if (value == 0)
        {
            return 0;
        }

        // Starts from value itself and stops once a guess no longer falls; for 10 the guesses go
        // 10, 5, 3, then 3 again, returning 3, the floor of the root.
        int oldguess = value;
        for (;;) {
            int newguess;
            if ((newguess = (oldguess + value / oldguess) / 2) >= oldguess)
            {
                return oldguess;
            }
            oldguess = newguess;
        }
    }
}
