import javax.microedition.lcdui.Image;

public final class Sprite2 {
    int type;
    int group;
    int frameCount;
    int hitX;
    int hitY;
    int originX;
    int originY;
    int speed;
    int delay;
    int spare;
    private int extraDelay;
    private String imagePath;
    int state;
    boolean visible;
    int frameWidth;
    int frameHeight;
    byte[] scratch = new byte[2];
    int offsetY;
    int offsetX;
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
    boolean alive;

    public Sprite2(int i, int j) {
        group = j;
        type = i;
        dataPos = 2 + i * GameCanvas.version;
        readShort();
        frameCount = readShort();
        hitY =  hitX = readShort();
        originX = readShort();
        originY = readShort();
        speed = readShort();
        delay = readShort();
        spare = readShort();
        readShort();
        hitOffsetX = srcHitX = readShort();
        hitOffsetY = srcHitY = readShort();
        hitWidth = srcHitW = readShort();
        hitHeight = srcHitH = readShort();
        imagePath = (new StringBuffer("/")).append(GameCanvas.spriteAliases[i]).toString();
        extraDelay = readShort();
        alive = false;
        state = 0;
        ResourceBundle bundle;
        // prefer the level pack when it contains this sprite's image
        if (GameCanvas.levelPak != null && GameCanvas.levelPak.findEntry(imagePath) >= 0)
            bundle = GameCanvas.levelPak;
        else
            bundle = GameCanvas.mainPak;
        frames = GameCanvas.loadSpriteFrames(bundle, imagePath, extraDelay);
        if (type == 0) {
            frameSets = new Image[5][];
            frameSets[0] = GameCanvas.loadFrameSet(GameCanvas.mainPak, "/rf0.png", 7);
            frameSets[1] = GameCanvas.loadFrameSet(GameCanvas.mainPak, "/of0.png", 0);
            frameSets[2] = GameCanvas.loadFrameSet(GameCanvas.mainPak, "/pf0.png", 0);
            frameSets[3] = GameCanvas.loadFrameSet(GameCanvas.mainPak, "/ef0.png", 0);
            frameWidth = 30;
            frameHeight = 35;
        } else {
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
            if (type < 6) {
                frameSets = new Image[1][];
                frameSets[0] = GameCanvas.loadFrameSet(GameCanvas.levelPak, (new StringBuffer(String.valueOf(imagePath.substring(0, imagePath.length() - 4)))).append(".png").toString(), variant);
            } else if (type == 14) {
                GameCanvas.explosionImages = GameCanvas.loadFrameSet(GameCanvas.levelPak, "/shan0.png", 1);
            } else if (type >= 6 && type <= 9)
                GameCanvas.loadSpriteFrames(bundle, imagePath, 0);
            frameWidth = frames[frameIndex].getWidth();
            frameHeight = frames[frameIndex].getHeight();
        }
        reset();
    }

    private int readShort() {
        byte high = GameCanvas.sprFileData[dataPos];
        dataPos++;
        byte low = GameCanvas.sprFileData[dataPos];
        dataPos++;
        return (high & 0xff) << 8 | low & 0xff;
    }

    public final void reset() {
        offsetX = 0;
        offsetY = 0;
        posX = 0;
        posY = 0;
        animState = 2;
        visible = true;
    }

    public final void moveLimited(int i, int j, int k, int l, int i1) {
        switch(i) {
        default:
            return;

        case 4: // '\004'
            if (offsetY > 0) {
                offsetY -= speed;
                step(i);
                return;
            } else
                return;

        case 2: // '\002'
            if (offsetX > 0) {
                offsetX -= speed;
                step(i);
                return;
            } else
                return;

        case 1: // '\001'
            if (offsetX < i1) {
                offsetX += speed;
                step(i);
                return;
            } else
                return;

        case 3: // '\003'
            if (offsetY < l) {
                offsetY += speed;
                step(i);
                return;
            } else
                return;
        }
    }

    public final void step(int i) {
        moveCount++;
        switch(i) {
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

    public final boolean hitsBox(int i, int j) {
        return visible && i >= posX + hitOffsetX && j >= posY + hitOffsetY && i <= posX + hitOffsetX + hitWidth && j <= posY + hitOffsetY + hitHeight;
    }

    public final boolean containsPoint(int i, int j) {
        return visible && i >= posX && j >= posY && i <= posX + frameWidth && j <= posY + frameHeight;
    }

    public final void setAnimState(int i) {
        switch(i) {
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
