/*
 * Keeps a ring of 75 Ball states, one per frame, so a shot's future path is known ahead. launch
 * puts the start state in the current slot, steps it into the other 74 and records the first two
 * landings. While phase is 6, tick walks the ring one slot per frame and rebuilds the slot it
 * leaves. In other phases nothing is drawn and tick waits to start the serve.
 */
import javax.microedition.lcdui.Graphics;

public final class BallQueue {
    public PadelCanvas game;

    public int currentBall;              // active slot being drawn
    public Ball[] balls;                 // precomputed ball positions, one per frame
    public int ballCount;                // number of slots (balls)
    public int[] landedIndices;          // slots of the first two bounces
    public int landedCount;

    public int phase;
    public int maxX;
    public int viewX;
    public int maxY;
    public int viewY;
    public int minStep;

    public BallQueue(PadelCanvas game) {
        this.game = game;

        landedIndices = new int[2];
        // -1 means no landing has been recorded yet for the current path.
        landedCount = -1;
        int i;
        for (i = 0; i < 2; i ++) {
            landedIndices[i] = -1;
        }

        ballCount = 75;
        balls = new Ball[ ballCount ];
        for (i = 0; i < ballCount; i++) {
            balls[i] = new Ball(game);
        }

        currentBall = 0;

        phase = 0;
        // A serve copies these into viewX and viewY as whole units, 60 and 100.
        maxX = 60 << 8;
        minStep = 768 * 3;

        maxY = 100 << 8;
    }

    public final void release() {
        balls = null;
        landedIndices = null;
    }

    private void advancePhase(int step) {
        phase += step;

        if (phase >= 6) {
            phase = 0;
        }

        if (phase < 0) {
            phase = 5;
        }
    }

    public final void tick() {
        game.ballLaunched = false;

        switch (phase) {
            case 6:
                game.ballLaunched = true;
                // Overwrites the slot being left with one step past the newest state, then moves
                // on, so the ring keeps 74 frames beyond the current one. A landing found here is
                // recorded only if fewer than two are stored.
                advanceBall((currentBall + ballCount - 1) % ballCount);
                currentBall = (currentBall + 1) % ballCount;
                // Reaching a landing slot sends event 2 and counts it in pointCounter, unless
                // pointCounter is -1.
                if ((balls[currentBall].height >> 8 == 0) && (balls[currentBall].peakHeight >> 8 > 0)) {
                    game.manager.onEvent(2);
                    if (game.pointCounter != -1) {
                        game.pointCounter++;
                    }
                }
                break;
        }

        // Phase 0 moves to 1; in phases 1 to 5, while the serve is not done, the view is set,
        // phase becomes 6 and event 3 starts the serve.
        if (phase == 6 || phase == 0) {
            if (phase == 0) {
                advancePhase(1);
            }
        } else if (!game.serveDone) {
            viewX = maxX >> 8;
            viewY = maxY >> 8;
            phase = 6;
            game.sendAiEvent(3);
        }
    }

    public final void launchFromCurrent(int initialVerticalSpeed, int velX, int velY, int verticalSpeed, int maxHeight, boolean canBeHit) {
        launch(balls[currentBall].posX >> 8, balls[currentBall].posY >> 8, initialVerticalSpeed, velX, velY, verticalSpeed, maxHeight, canBeHit);
    }

    // Launches the current ball and precomputes its path into the following slots
    public final void launch(int posX, int posY, int height, int velX, int velY, int verticalSpeed, int maxHeight, boolean canBeHit) {
        landedCount = -1;
        int i;
        for (i = 0; i < 2; i++) {
            landedIndices[i] = -1;
        }
        balls[currentBall].launch(posX, posY, height, velX, velY, verticalSpeed, maxHeight);
        int lastBall = currentBall;

        for (i = 0; i < ballCount - 1; i++) {
            advanceBall(lastBall);
            lastBall = (lastBall + 1) % ballCount;
        }

        // Event 1 is sent only after the path is filled, because findHighestBall reads
        // landedIndices.
        if (canBeHit) {
            game.manager.onEvent(1);
        }
    }

    private void advanceBall(int lastBall) {
        int currentSlot = ((lastBall + 1) % ballCount);
        balls[currentSlot].copyFrom(balls[lastBall]);
        balls[currentSlot].update();

        // Only the first two landings of a path are kept.
        if (((landedCount + 1) < 2) && (balls[currentSlot].height >> 8 == 0) && (balls[currentSlot].peakHeight >> 8 > 0)) {
            landedCount++;
            landedIndices[landedCount] = currentSlot;
        }
    }

    public final void draw(Graphics g) {
        switch (phase) {
            case 6:
                balls[currentBall].draw(g);
                break;
        }
    }

    public final Ball currentBall() {
        return balls[currentBall];
    }
}
