/*
 * Simulates one ball in fixed point with 8 fractional bits, so whole units are value >> 8. launch
 * sets the start state, update advances one frame with gravity, ground bounces and wall rebounds
 * that drain bounceEnergy, and draw paints the ball. copyFrom lets BallQueue step a path one slot
 * at a time.
 */
import javax.microedition.lcdui.Graphics;

public final class Ball {
    private PadelCanvas game;
    public int posX;
    public int posY;
    public int height;
    public int verticalSpeed;
    public int peakHeight;
    public int velX;
    public int velY;
    public int bounceEnergy;

    public int phase;
    public int bounceTimer;
    public boolean visible;

    public Ball(PadelCanvas game) {
        this.game = game;
        posX = 0;
        posY = 0;
        height = 0;
        peakHeight = 0;
        verticalSpeed = 0;
        velX = 0;
        velY = 0;
        bounceEnergy = 0;
        phase = 0;
        bounceTimer = 0;
        visible = false;
    }

    public final void copyFrom(Ball ball) {
        posX = ball.posX;
        posY = ball.posY;
        height = ball.height;
        peakHeight = ball.peakHeight;
        verticalSpeed = ball.verticalSpeed;
        velX = ball.velX;
        velY = ball.velY;
        bounceEnergy = ball.bounceEnergy;
        phase = ball.phase;
        bounceTimer = ball.bounceTimer;

        visible = ball.visible;
    }

    // Advances the ball by one frame
    public final void update() {
        // Adds 66 per frame and takes one gravity step per 64, so most frames take one step and
        // the surplus of 2 gives an extra step every 32 frames.
        phase += 66;
        while (phase >= 64) {
            verticalSpeed += -game.scene.minStep;

            phase -= 64;

            height += (verticalSpeed);

            // the ball touches the ground and bounces
            if ((height >> 8) <= 0) {
                // Each bounce lowers the peak by 3 units, never below 0. Vertical speed restarts
                // from the peak in whole units, and phase 63 makes the next frame take two steps
                // (63 + 66 = 129).
                peakHeight -= 768;

                if ((peakHeight >> 8) < 0) {
                    peakHeight = 0;
                }

                verticalSpeed = ((peakHeight >> 8) << 8);

                height = 0;

                phase = 63;

                if ((bounceEnergy >> 8) > 5) {
                    bounceEnergy -= (768 * 5 * 2);
                }
            }
        }

        // Horizontal motion runs only while bounceEnergy exceeds 5 units, losing a quarter unit
        // per 125 phase units. For example, velX 2 at 20 units adds 2 * 20 * 170 / 100 = 68, about
        // a quarter unit.
        if ((bounceEnergy >> 8) > 5) {
            bounceTimer += 66;

            if (bounceTimer >= 125) {
                bounceEnergy -= 64;
                bounceTimer -= 125;
            }

            posX = (posX + (velX * (bounceEnergy >> 8) * 170 / 100));
            posY = (posY + (velY * (bounceEnergy >> 8) * 170 / 100));
        }

        clampToCourt();
    }

    // draws the shadow, then the ball raised by its height
    public final void draw(Graphics gfx) {
        if (visible) {
            gfx.setClip(0, 0, game.getWidth(), game.getHeight());
            PadelCanvas.drawSprite(
                gfx,
                game.shadowSpriteId,
                game.toScreenX(posX >> 8, posY >> 8),
                game.toScreenY(posY >> 8),
                0
            );
            // The ball is raised above its shadow by 5/6 of its height.
            PadelCanvas.drawSprite(
                gfx,
                game.ballSpriteId,
                game.toScreenX(posX >> 8, posY >> 8),
                game.toScreenY((posY >> 8) - (((height >> 8) * 5) / 6)),
                0
            );
        }
    }

    /**
     * Keeps the ball within 0–1023 units on each axis and reverses the velocity on that axis. A
     * y-wall hit costs 40 units of energy and an x-wall hit alone costs 30; neither applies at 5
     * units or less.
     */
    private void clampToCourt() {
        boolean collided = false;
        boolean collidedVertically = false;

        if ((posX >> 8) < 0) {
            velX = -velX;

            posX = 0;
            collided = true;
        } else if ((posX >> 8) >= 1024) {
            velX = -velX;

            posX = (1024 - 1) << 8;
            collided = true;
        }

        if ((posY >> 8) < 0) {
            velY = -velY;

            posY = 0;
            collided = true;
            collidedVertically = true;
        } else if ((posY >> 8) >= 1024) {
            velY = -velY;

            posY = (1024 - 1) << 8;
            collided = true;
            collidedVertically = true;
        }

        if (collided) {
            if (collidedVertically) {
                if ((bounceEnergy >> 8) > 5) {
                    bounceEnergy -= 40 << 8;
                }
            } else if ((bounceEnergy >> 8) > 5) {
                bounceEnergy -= 768 * 5 * 2;
            }
        }
    }

    /**
     * Arguments are in whole units. The height argument becomes bounceEnergy, and the ball's
     * height is set (to verticalSpeed) only when verticalSpeed equals peakHeight; otherwise it
     * keeps its old value.
     */
    public final void launch(int posX, int posY, int height, int velX, int velY, int verticalSpeed, int peakHeight) {
        this.posX = (posX << 8);
        this.posY = (posY << 8);

        this.bounceEnergy = (height << 8);

        this.velX = velX;
        this.velY = velY;

        this.peakHeight = (peakHeight << 8);

        phase = 0;
        bounceTimer = 0;

        this.verticalSpeed = (verticalSpeed << 8);

        if (verticalSpeed == peakHeight) {
            this.height = ((this.verticalSpeed >> 8) << 8);
        }

        visible = true;
    }
}
