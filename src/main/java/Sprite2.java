/*
 * Builds one game unit from a fixed-size record in the shared sprite data table, reading its
 * stats, hit box and frame count as big-endian shorts, then loads its frames from the level pack
 * or the main pack. Type 0 gets extra frame sets and a fixed 30 by 35 size, while other types take
 * their size from their first frame. moveLimited and step then move the unit, and hitsBox or
 * containsPoint test points against it.
 */
import javax.microedition.lcdui.Image;

public final class Sprite2 {
    int type;
    int id;
    int frameCount;
    int hitPoints;
    int maxHitPoints;
    int straightFrames;
    int diagonalFrames;
    int speed;
    int sight;
    int damage;
    private int lastFrame;
    private String imagePath;
    int state;
    boolean visible;
    int frameWidth;
    int frameHeight;
    byte[] scratch = new byte[2];
    int screenX;
    int screenY;
    int posX;
    int posY;
    byte animState;
    Image[] frames;
    Image[][] frameSets;
    int srcHitX;
    int srcHitY;
    int srcHitW;
    int srcHitH;
    int hitOffsetX;
    int hitOffsetY;
    int hitWidth;
    int hitHeight;
    long lifeTick;
    int moveCount;
    int tick;
    private int dataPos;
    int frameIndex;
    int subFrame;
    boolean dead;

    public Sprite2(int unitType, int unitId) {
        id = unitId;
        type = unitType;
        // Records start 2 bytes into the table, one per type, and each readShort advances 2 bytes,
        // so the order of the reads below must match the record layout.
        dataPos = 2 + unitType * GameCanvas.sprRecordSize;
        // Read only to skip the record's first short.
        readShort();
        frameCount = readShort();
        maxHitPoints = hitPoints = readShort();
        straightFrames = readShort();
        diagonalFrames = readShort();
        speed = readShort();
        sight = readShort();
        damage = readShort();
        // Skipped value that keeps the hit box reads aligned.
        readShort();
        // The hit box is kept twice: the src fields hold the record values, and the hitOffset and
        // hit size fields are the ones hitsBox tests.
        hitOffsetX = srcHitX = readShort();
        hitOffsetY = srcHitY = readShort();
        hitWidth = srcHitW = readShort();
        hitHeight = srcHitH = readShort();
        imagePath = "/" + GameCanvas.spriteAliases[unitType];
        lastFrame = readShort();
        dead = false;
        state = 0;
        ResourceBundle bundle;
        // prefer the level pack when it contains this sprite's image
        if (GameCanvas.levelPak != null && GameCanvas.levelPak.findEntry(imagePath) >= 0)
            bundle = GameCanvas.levelPak;
        else
            bundle = GameCanvas.mainPak;
        frames = GameCanvas.loadSpriteFrames(bundle, imagePath, lastFrame);
        if (type == 0) {
            frameSets = new Image[5][];
            frameSets[0] = GameCanvas.loadFrameSet(GameCanvas.mainPak, "/rf0.png", 7);
            frameSets[1] = GameCanvas.loadFrameSet(GameCanvas.mainPak, "/of0.png", 0);
            frameSets[2] = GameCanvas.loadFrameSet(GameCanvas.mainPak, "/pf0.png", 0);
            frameSets[3] = GameCanvas.loadFrameSet(GameCanvas.mainPak, "/ef0.png", 0);
            frameWidth = 30;
            frameHeight = 35;
        } else {
            // Defaults to 3 and is changed only for types 4 and 5.
            int variant = 3;
            switch(type) {
            case 1: // '\001'
                imagePath = "/nf0.png";
                break;

            case 2: // '\002'
                imagePath = "/mf0.png";
                break;

            case 3: // '\003'
                imagePath = "/rf0.png";
                break;

            case 4: // '\004'
                imagePath = "/sf0.png";
                variant = 0;
                break;

            case 5: // '\005'
                imagePath = "/bf0.png";
                variant = 1;
                break;

            case 6: // '\006'
                imagePath = "/fst0.png";
                break;

            case 7: // '\007'
                imagePath = "/snd0.png";
                break;

            case 8: // '\b'
                imagePath = "/thd0.png";
                break;

            case 9: // '\t'
                imagePath = "/fth0.png";
                break;
            }
            // Only types below 6 get a frame set in frameSets, read from the level pack.
            if (type < 6) {
                frameSets = new Image[1][];
                frameSets[0] = GameCanvas.loadFrameSet(GameCanvas.levelPak, imagePath.substring(0, imagePath.length() - 4) + ".png", variant);
            } else if (type == 14) {
                GameCanvas.explosionImages = GameCanvas.loadFrameSet(GameCanvas.levelPak, "/shan0.png", 1);
            } else if (type >= 6 && type <= 9)
                GameCanvas.loadSpriteFrames(bundle, imagePath, 0);
            // frameIndex is still its default 0 here, so the size comes from the first frame.
            frameWidth = frames[frameIndex].getWidth();
            frameHeight = frames[frameIndex].getHeight();
        }
        // Runs last so a new unit starts at the origin, visible, with animState 2.
        reset();
    }

    /**
     * Masks each byte with 0xff so negative bytes do not sign-extend: 0x01 and 0x2C give 256 + 44
     * = 300, and 0xFF 0xFF gives 65535 rather than -1.
     */
    private int readShort() {
        byte high = GameCanvas.sprFileData[dataPos];
        dataPos++;
        byte low = GameCanvas.sprFileData[dataPos];
        dataPos++;
        return (high & 0xff) << 8 | low & 0xff;
    }

    public final void reset() {
        screenY = 0;
        screenX = 0;
        posX = 0;
        posY = 0;
        animState = 2;
        visible = true;
    }

    /**
     * Directions 1 and 2 change Y and 3 and 4 change X, and any other value does nothing. The
     * bound is checked before speed is applied, so with screenX 3 and speed 5, direction 4 ends at
     * -2. After each screen move, step applies the same move to the world position.
     */
    public final void moveLimited(int direction, int left, int top, int width, int height) {
        switch(direction) {
        default:
            return;

        case 4: // '\004'
            if (screenX > 0) {
                screenX -= speed;
                step(direction);
                return;
            } else
                return;

        case 2: // '\002'
            if (screenY > 0) {
                screenY -= speed;
                step(direction);
                return;
            } else
                return;

        case 1: // '\001'
            if (screenY < height) {
                screenY += speed;
                step(direction);
                return;
            } else
                return;

        case 3: // '\003'
            if (screenX < width) {
                screenX += speed;
                step(direction);
                return;
            } else
                return;
        }
    }

    /**
     * moveCount grows on every call, even for a direction outside 1 to 4.
     */
    public final void step(int direction) {
        moveCount++;
        switch(direction) {
        default:
            return;

        case 1: // '\001'
            posY += speed;
            return;

        case 2: // '\002'
            posY -= speed;
            return;

        case 3: // '\003'
            posX += speed;
            return;

        case 4: // '\004'
            posX -= speed;
            return;
        }
    }

    /**
     * Inclusive test against the hit box placed at the world position: with posX 10, hitOffsetX 4
     * and hitWidth 6, x from 14 to 20 passes. Invisible units never hit.
     */
    public final boolean hitsBox(int x, int y) {
        return visible && x >= posX + hitOffsetX && y >= posY + hitOffsetY && x <= posX + hitOffsetX + hitWidth && y <= posY + hitOffsetY + hitHeight;
    }

    public final boolean containsPoint(int x, int y) {
        return visible && x >= posX && y >= posY && x <= posX + frameWidth && y <= posY + frameHeight;
    }

    /**
     * Any value outside 1 to 8 leaves the current state unchanged.
     */
    public final void setAnimState(int facing) {
        switch(facing) {
        default:
            return;

        case 1: // '\001'
            animState = 1;
            return;

        case 2: // '\002'
            animState = 2;
            return;

        case 3: // '\003'
            animState = 3;
            return;

        case 4: // '\004'
            animState = 4;
            return;

        case 5: // '\005'
            animState = 5;
            return;

        case 6: // '\006'
            animState = 6;
            return;

        case 7: // '\007'
            animState = 7;
            return;

        case 8: // '\b'
            animState = 8;
            return;
        }
    }
}
