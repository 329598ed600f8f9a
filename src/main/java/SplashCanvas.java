/*
 * Shows the startup screen: a logo with a sound prompt until key code -6 or -7 picks sound on or
 * off, then a scripted logo animation, then the GameCanvas built in the constructor. Once a choice
 * is made, a background thread advances stage every 100 ms and requests repaints. paint reads
 * stage to choose what to draw; past stage 50 it frees the images, sets GameCanvas.soundOn and
 * switches screens. paint and the thread's increment both lock this object, so their changes to
 * stage do not interleave.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SplashCanvas extends Canvas implements Runnable {
    /**
     * Delay value placed in most script rows; rows themselves advance with stage, one per 100 ms
     * tick.
     */
    private int stepLength;
    private Thread thread;
    private Player midiPlayer;
    /**
     * Set by the first -6 or -7 key; until then stage stays 0 and paint shows the sound prompt.
     */
    private boolean started;
    /**
     * 1 for sound on, 2 for sound off, applied to GameCanvas.soundOn when the splash ends.
     */
    private int choice;
    private Image[] logoFrames;
    private Image background;
    private Image prompt;
    private Image titleImage;
    private Image logo;
    private int stage;
    private static Font font;
    /**
     * Added to the y coordinate in paint, not x; for example, 16 puts a frame at y 16 + 120 = 136.
     */
    private int[] xOffsets;
    /**
     * Markers for image code 5: 18 and -2 draw titleImage at y 93 and 92, 15 draws logoFrames[5]
     * at y 120, and 0 draws nothing.
     */
    private int[] sequenceIds;
    // 三列的横坐标
    private int[] lanePositions;
    /**
     * Animation rows: row stage - 10 is drawn for stages 11 to 40, so rows 1 to 30 are shown and
     * row 0 is not. The first six values of a row hold an (image code, offset) pair per lane. Code
     * -1 skips the lane, and codes 3 and 4 draw in lane 0 or lane 2 whatever the pair's position.
     */
    private int[][] script;
    GameCanvas gameView;

    static {
        SplashCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public SplashCanvas() {
        // xoffset
        this.xOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        sequenceIds = new int[]{18, 15, -2, 0};
        this.stepLength = 40;
        this.lanePositions = new int[]{50, 120, 190};
        // 每行：三组(图片编号, 偏移)，-1 表示不绘制
        this.script = new int[][]{
                {2, this.xOffsets[6], 0, this.xOffsets[6], 1, this.xOffsets[6], 500},
                {2, this.xOffsets[2], 0, this.xOffsets[2], 1, this.xOffsets[2], this.stepLength},
                {2, this.xOffsets[1], 0, this.xOffsets[1], 1, this.xOffsets[1], this.stepLength},
                {2, this.xOffsets[0], 0, this.xOffsets[0], 1, this.xOffsets[0], this.stepLength, 2},
                {-1, this.sequenceIds[0], -1, this.sequenceIds[0], -1, this.sequenceIds[0], this.stepLength},
                {-1, this.sequenceIds[0], 5, this.sequenceIds[0], -1, this.sequenceIds[0], this.stepLength},
                {-1, this.sequenceIds[0], 5, this.sequenceIds[1], -1, this.sequenceIds[0], this.stepLength},
                {-1, this.sequenceIds[0], 5, this.sequenceIds[2], -1, this.sequenceIds[0], this.stepLength},
                {-1, this.sequenceIds[0], 5, this.sequenceIds[3], -1, this.sequenceIds[0], this.stepLength},
                {-1, this.sequenceIds[0], 5, this.sequenceIds[0], -1, this.sequenceIds[0], this.stepLength},

                {-1, this.sequenceIds[0], 5, this.sequenceIds[1], 5, this.sequenceIds[0], this.stepLength, 1},

                {5, this.sequenceIds[2], 5, this.sequenceIds[1], 5, this.sequenceIds[0], this.stepLength},
                {5, this.sequenceIds[3], 5, this.sequenceIds[2], 5, this.sequenceIds[1], this.stepLength},
                {5, this.sequenceIds[0], 5, this.sequenceIds[3], 5, this.sequenceIds[2], this.stepLength},
                {5, this.sequenceIds[1], 5, this.sequenceIds[0], 5, this.sequenceIds[3], this.stepLength},

                {5, this.sequenceIds[2], 2, this.xOffsets[0], 5, this.sequenceIds[0], this.stepLength},
                {5, this.sequenceIds[3], 2, this.xOffsets[1], 5, this.sequenceIds[1], this.stepLength},
                {5, this.sequenceIds[0], 2, this.xOffsets[2], 5, this.sequenceIds[2], this.stepLength},
                {5, this.sequenceIds[1], 2, this.xOffsets[3], 5, this.sequenceIds[3], this.stepLength},
                {5, this.sequenceIds[2], 2, this.xOffsets[4], 5, this.sequenceIds[0], this.stepLength},
                {5, this.sequenceIds[3], 2, this.xOffsets[5], 5, this.sequenceIds[1], this.stepLength},

                {3, this.xOffsets[0], 2, this.xOffsets[6], 5, this.sequenceIds[2], this.stepLength},
                {3, this.xOffsets[1], 2, this.xOffsets[6], 5, this.sequenceIds[3], this.stepLength},
                {3, this.xOffsets[2], 2, this.xOffsets[6], 5, this.sequenceIds[0], this.stepLength},
                {3, this.xOffsets[3], 2, this.xOffsets[6], 5, this.sequenceIds[1], this.stepLength},
                {3, this.xOffsets[4], 2, this.xOffsets[6], 5, this.sequenceIds[2], this.stepLength},
                {3, this.xOffsets[5], 2, this.xOffsets[6], 5, this.sequenceIds[3], this.stepLength},

                {4, this.xOffsets[0], 2, this.xOffsets[6], 3, this.xOffsets[6], this.stepLength},
                {4, this.xOffsets[1], 2, this.xOffsets[6], 3, this.xOffsets[6], this.stepLength},
                {4, this.xOffsets[2], 2, this.xOffsets[6], 3, this.xOffsets[6], this.stepLength},
                {4, this.xOffsets[6], 2, this.xOffsets[6], 3, this.xOffsets[6], 1000},
        };

        this.stage = 0;
        this.choice = 0;
        this.setFullScreenMode(true);
        // The game canvas is built here, before the logo plays, and becomes the current display
        // when the splash ends.
        this.gameView = new GameCanvas();
        this.started = false;
        try {
            // 6个Logo图片
            this.logoFrames = new Image[6];
            for (int i = 0; i < 6; i++) {
                // A failed load jumps to the catch outside the loop, so the images after it are
                // not loaded.
                this.logoFrames[i] = Image.createImage("/logo/logo" + i + ".png");
            }
            this.background = Image.createImage("/logo/bg.png");
            this.titleImage = Image.createImage("/logo/logo51.png");
            Image.createImage("/logo/logo52.png");
            this.logo = Image.createImage("/logo.png");
            this.prompt = Image.createImage("/soundAsk.png");
        } catch (Exception ex) {
        }
        (this.thread = new Thread(this)).start();
    }

    // 绘制启动画面
    public final synchronized void paint(final Graphics g) {
        g.setFont(SplashCanvas.font);
        // Before a choice, the logo is centred on black with the prompt along the bottom edge.
        if (!this.started) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(this.logo, GameCanvas.screenWidth / 2 - this.logo.getWidth() / 2,
                    GameCanvas.screenHeight / 2 - this.logo.getHeight() / 2, 0);
            g.drawImage(this.prompt, 0, GameCanvas.screenHeight - this.prompt.getHeight(), 0);
        }
        // Stages 2 to 10 jump straight to 10, so the animation starts within a tick or two of the
        // choice; stage 1 draws nothing new.
        if (this.stage >= 2 && this.stage <= 10) {
            this.stage = 10;
        } else if (this.stage > 10 && this.stage <= 40) {
            // 播放Logo动画
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(this.background, 0, 0, 0);
            // Lane i reads pair i, with the code at index 2i and the offset at 2i + 1; laneX
            // defaults to lanePositions[i], which is 50, 120 or 190.
            for (int i = 0; i < 3; ++i) {
                if (this.script[this.stage - 10][i << 1] != -1) {
                    int laneX = this.lanePositions[i];
                    if (this.script[this.stage - 10][i << 1] == 3) {
                        laneX = this.lanePositions[0];
                    } else if (this.script[this.stage - 10][i << 1] == 4) {
                        laneX = this.lanePositions[2];
                    }
                    if (this.script[this.stage - 10][i << 1] == 5) {
                        // shift moves titleImage one pixel left in lanes 1 and 2; in lane 1 at x
                        // 120 the title lands at 120 - 1 - 30 = 89.
                        final int[] shift = {0, -1, -1};
                        if (this.script[this.stage - 10][(i << 1) + 1] == this.sequenceIds[0]) {
                            g.drawImage(this.titleImage, laneX + shift[i] - 30, 93, 0);
                        } else if (this.script[this.stage - 10][(i << 1) + 1] == this.sequenceIds[1]) {
                            g.drawImage(this.logoFrames[this.script[this.stage - 10][i << 1]], laneX - 30, 120, 0);
                        } else if (this.script[this.stage - 10][(i << 1) + 1] == this.sequenceIds[2]) {
                            g.drawImage(this.titleImage, laneX + shift[i] - 30, 92, 0);
                        }
                    } else {
                        // Other codes draw logoFrames[code] at laneX - 30 and y = offset + 120;
                        // code 2 with offset 16 in lane 0 gives (20, 136).
                        g.drawImage(this.logoFrames[this.script[this.stage - 10][i << 1]], laneX - 30, this.script[this.stage - 10][(i << 1) + 1] + 150 - 30, 0);
                    }
                }
            }
        } else if (this.stage > 50) {
            // 资源释放 声音选择
            for (int i = 0; i < 6; ++i) {
                // Stages 41 to 50 draw nothing new. At 51 the splash images are dropped, stage
                // returns to 0, and the thread reference is cleared, which ends the run loop after
                // its current pass.
                this.logoFrames[i] = null;
            }
            this.background = null;
            this.titleImage = null;
            this.logo = null;
            this.prompt = null;
            this.stage = 0;
            // Music started by -6 is stopped and closed here as the game screen takes over.
            this.stopMusic();
            this.thread = null;
            if (this.choice == 1) {
                GameCanvas.soundOn = 1;
            } else if (this.choice == 2) {
                GameCanvas.soundOn = 0;
            }
            // Switches the display to the game view once soundOn has been set.
            iApp.display.setCurrent(this.gameView);
        }
    }

    /**
     * Only the first -6 or -7 counts; once started is set, keys are ignored.
     */
    public final void keyPressed(final int keyCode) {
        if (this.started) {
            return;
        }
        if (keyCode == -6) {
            // The MIDI player is created and realized on first use; setLoopCount(1) plays it once.
            if (this.midiPlayer == null) {
                try {
                    (this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound1.mid"), "audio/midi")).realize();
                    this.midiPlayer.setLoopCount(1);
                    this.midiPlayer.start();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (MediaException ex2) {
                    ex2.printStackTrace();
                }
            } else {
                try {
                    // An existing player is restarted instead of being built again.
                    this.midiPlayer.start();
                } catch (MediaException ex3) {
                    ex3.printStackTrace();
                }
            }
            this.choice = 1;
            this.started = true;
        } else if (keyCode == -7) {
            // -7 means no sound; stopMusic also closes any player that was already created.
            this.choice = 2;
            this.stopMusic();
            this.started = true;
        }
    }

    public final void keyReleased(final int keyCode) {
    }

    /**
     * Loops until paint clears thread. Each pass bumps stage only after a choice, then sleeps 100
     * ms and requests a repaint. Exceptions are swallowed, so the loop keeps going.
     */
    public final void run() {
        while (this.thread != null) {
            try {
                if (this.started) {
                    synchronized (this) {
                        ++this.stage;
                    }
                }
                Thread.sleep(100L);
                this.repaint();

            } catch (Exception ex) {
            }
        }
    }

    /**
     * Does nothing if no player was created; otherwise stops the player and closes it.
     */
    private void stopMusic() {
        if (this.midiPlayer != null) {
            try {
                this.midiPlayer.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
            this.midiPlayer.close();
        }
    }
}
