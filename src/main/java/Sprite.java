/*
 * Game effect object with two behaviours picked by mode: a moving image that hurts units it
 * touches, or an explosion that steps through GameCanvas.bombImages. The game calls update to
 * advance it, checkHits against each target, and draw with a camera offset; once alive is false,
 * all three do nothing. An explosion that finishes with certain effectType values starts a
 * follow-up: GameCanvas.startExplosion or a new unit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    // 粒子图片
    private Image image;
    /**
     * 0 damages only targets of type 0; 1 damages every other type.
     */
    private byte team;
    /**
     * Moving pieces; the first constructor fills one piece from index 0 of the given arrays.
     */
    private Frame[] particles;
    boolean alive = true;
    private int frameWidth, frameHeight;
    private int frameIndex;

    private int damage;
    /**
     * 0 and 2 are the moving forms and 1 the explosion; in mode 2 a piece is not used up by a hit.
     */
    byte mode;
    // 爆炸动画位置
    private int originX, originY;
    /**
     * Set from outside; read only when an explosion ends.
     */
    int effectType;

    public Sprite(int damage, Image image, int[] health, int[] x, int[] y, int width,
                  int[] dx, int[] dy,
                  byte team) {
        this.damage = damage;
        this.mode = 0;
        this.team = team;

        this.image = image;

        // Hit probes in checkHits use these sizes.
        this.frameWidth = image.getWidth();
        this.frameHeight = image.getHeight();
        // particle数量
        particles = new Frame[1];
        for (int i = 0; i <= 0; i++) {
            particles[i] = new Frame();
            particles[i].x = x[i];    // 粒子X起始坐标
            particles[i].y = y[i];    // 粒子Y起始坐标
            particles[i].dx = dx[i];    // 粒子X步进（飞行方向）
            particles[i].dy = dy[i];    // 粒子Y步进（飞行方向）
            particles[i].life = health[i];    // 每个粒子的生命值
        }
    }

    /**
     * Explosion form at map pixel (x, y); frameIndex starts at -1 so the first update shows frame
     * 0, and update must run before draw.
     */
    public Sprite(int x, int y) {
        this.originX = x;
        this.originY = y;
        this.mode = 1;
        this.frameIndex = -1;
    }

    /**
     * Moves every piece to the same point, keeping its speed and life.
     */
    public final void setPosition(int x, int y) {
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i].x = x;
            this.particles[i].y = y;
        }
    }

    // 每帧推进粒子或爆炸动画
    public final void update() {
        if (!alive) {
            return;
        }

        // Each live piece moves by dx, dy and loses one life per call; when none is left alive,
        // the sprite ends. For example, life 10 with dx 4 carries a piece 40 px over 10 updates.
        if (mode == 0 || mode == 2) {
            int length = 0;
            for (int i = 0; i < this.particles.length; ++i) {
                if (particles[i].life > 0) {
                    particles[i].x += particles[i].dx;
                    particles[i].y += particles[i].dy;
                    --particles[i].life;
                    ++length;
                }
            }
            if (length == 0) {
                alive = false;
            }
            return;
        }

        if (mode == 1) {
            // Once frameIndex passes the last image, it is clamped back to that image and the
            // sprite ends.
            ++this.frameIndex;
            if (this.frameIndex >= GameCanvas.bombImages.length) {
                this.frameIndex = GameCanvas.bombImages.length - 1;
                alive = false;
                // effectType 6 to 9 spawns unit type effectType + 4 on the 36-pixel grid, one
                // column right of the origin; effectType 7 at (72, 108) gives spawnUnit(11, 1, 3,
                // 3).
                if (effectType >= 6 && effectType <= 9 || effectType == 14) {
                    if (effectType == 14) {
                        GameCanvas.startExplosion();
                    } else {
                        iApp.splash.gameView.spawnUnit(effectType + 4, 1, this.originX / 36 + 1, this.originY / 36);
                    }
                }
            }
            return;
        }
    }

    /**
     * Tests each live piece against target at five points of its image box: top centre, left
     * middle, right middle, bottom centre and centre.
     */
    public final void checkHits(Sprite2 target) {
        if (!alive) {
            return;
        }
        if (mode == 0 || mode == 2) {
            for (int i = 0; i < this.particles.length; ++i) {
                if (particles[i].life > 0) {
                    final int x = particles[i].x;
                    final int y = particles[i].y;
                    if (target.containsPoint(x + this.frameWidth / 2, y) ||
                            target.containsPoint(x, y + this.frameHeight / 2) ||
                            target.containsPoint(x + this.frameWidth, y + this.frameHeight / 2) ||
                            target.containsPoint(x + this.frameWidth / 2, y + this.frameHeight) ||
                            target.containsPoint(x + this.frameWidth / 2, y + this.frameHeight / 2)) {
                        // Only types below 10 or exactly 14 can be hit, and the team rule then
                        // picks sides.
                        if (target.type == 14 || target.type < 10) {
                            if (this.team == 0 && target.type == 0 || this.team == 1 && target.type != 0) {
                                // Each hit subtracts 5 * damage, so damage 3 removes 15 points.
                                target.hitPoints -= 5 * this.damage;
                                if (this.mode != 2) {
                                    particles[i].life = 0;
                                }
                                if (target.type != 0 && target.type <= 3) {
                                    // Types 1 to 3 are pushed by the piece's dx, dy only while
                                    // clear of the map border: left and top above 0, right and
                                    // bottom at least one 36-pixel cell short of the edge. The
                                    // push is undone if canMove rejects the new spot.
                                    if (target.posX > 0 && target.posX + target.frameWidth < iApp.splash.gameView.mapCols * 36 - 36 && target.posY > 0 && target.posY + target.frameHeight < iApp.splash.gameView.mapRows * 36 - 36) {
                                        target.posX += particles[i].dx;
                                        target.posY += particles[i].dy;
                                        if (!iApp.splash.gameView.canMove(target)) {
                                            target.posX -= particles[i].dx;
                                            target.posY -= particles[i].dy;
                                        }
                                    }
                                } else if (target.type >= 4 && target.type <= 5) {
                                    GameCanvas.spawnEffect(particles[i].x, particles[i].y);
                                }
                                // Only a negative total counts as death; the value is clamped to 0
                                // and dead is set. A type 0 death sizes the "任务失败" popup from
                                // menuFont and fontHeight, switches gameState to 13 and restarts
                                // frameCounter.
                                if (target.hitPoints < 0) {
                                    target.hitPoints = 0;
                                    target.dead = true;
                                    switch (target.type) {
                                        case 0 -> {
                                            GameCanvas.popupWidth = GameCanvas.menuFont.stringWidth("任务失败") + 8;
                                            GameCanvas.popupHeight = GameCanvas.fontHeight + 10;
                                            GameCanvas.gameState = 13;
                                            iApp.splash.gameView.frameCounter = 0;
                                        }
                                        default -> {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws at map position plus (x, y); each image sets the clip to its own box and leaves it
     * there, so callers must reset the clip before other drawing.
     */
    public final void draw(Graphics g, int x, int y) {
        if (!alive) {
            return;
        }
        if (this.mode == 0 || this.mode == 2) {
            for (int i = 0; i < this.particles.length; i++) {
                if (particles[i].life > 0) {
                    g.setClip(particles[i].x + x, particles[i].y + y, this.image.getWidth(),
                            this.image.getHeight());
                    g.drawImage(this.image, particles[i].x + x, particles[i].y + y,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        if (this.mode == 1 && this.frameIndex < GameCanvas.bombImages.length) {
            g.setClip(this.originX + x, this.originY + y,
                    GameCanvas.bombImages[this.frameIndex].getWidth(),
                    GameCanvas.bombImages[this.frameIndex].getHeight());
            g.drawImage(GameCanvas.bombImages[this.frameIndex], this.originX + x,
                    this.originY + y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
