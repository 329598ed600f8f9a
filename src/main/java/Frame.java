/**
 * Holds five public int fields, and setValues overwrites x, y, dx, dy and life from its arguments
 * in that order.
 */
public final class Frame {
    public int x, y, dx, dy, life;

    public final void setValues(final int x, final int y, final int dx, final int dy, final int life, final int reserved) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.life = life;
    }
}
