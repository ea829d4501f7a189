/*
 * Models one player on the court: the constructor places it using the canvas boxes, and
 * update(key) runs each tick as a state machine over states 1 to 5 (free movement, waiting to
 * serve, serve toss, moving to the ball, swing). switchState sets up shot values through
 * prepareServe or prepareShot before a state is entered. findBallAtDepth and ballInReach scan the
 * ball path stored as a ring in canvas.scene.balls, and record where the player meets it in loc
 * and lnchY. shoot launches the ball from those values and returns to state 1. draw calls
 * updateFrame to pick an animTable entry, advances sprite frames and draws at screen coordinates.
 * Positions and speeds are fixed point with 8 fractional bits, so >> 8 gives court units.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A player on the court, with position, state, input handling and
 * swing animation.
 */
public final class Racer
{
    /**
     * Owning canvas; supplies the boxes, animTable, scene, manager and the shared counters
     * pointCounter and notBounced.
     */
    private PadelCanvas canvas;
    public int animId;
    /**
     * Fixed point: the court coordinate shifted left by 8.
     */
    public int posX, posY;
    /**
     * Movement bounds in court units, taken from regionBox; they also measure the distance to the
     * net side in prepareShot, shoot and steerShot.
     */
    public int leftX, topY, rightX, bottomY;
    public int centerX, centerY;
    public int state;
    public boolean startingWalk;
    public Random rnd;
    /**
     * 1 or -1; it multiplies spdZ and spdY in shoot, and picks which edge is measured from
     * (bottomY when 1, topY when -1).
     */
    public int dir;
    /**
     * Set by onCommand(0) and cleared by onCommand(1); state 1 hits the ball only while it is set.
     */
    public boolean fire;
    /**
     * Shot height and the sideways and depth speeds, in fixed point; shoot passes them to
     * launchFromCurrent after >> 8.
     */
    public int z, spdZ, spdY;
    /**
     * Fixed-point limits for spdY in steerShot; launchY is also compared with spdY in shoot and
     * state 4.
     */
    public int launchY, launchX;
    public int bounceY, bounceX;
    /**
     * Key bits from the previous tick, used to act only on a fresh press of the 272 bits.
     */
    public int lastInput;
    /**
     * Ball height in court units just after the toss; state 3 fires on its own when the ball comes
     * back to it after a bounce.
     */
    public int serveHeight;
    public boolean bounceDone;
    /**
     * X in court units of the trajectory point found; stepX and chooseSwingSide steer toward it.
     */
    public int loc;
    /**
     * Depth in court units of that point; state 4 shoots when the ball reaches this depth.
     */
    public int lnchY;
    /**
     * chooseSwingSide sets side to 0 when the ball is to the left or near x = 0, and to 1 otherwise.
     */
    public int side;           // -1 = no swing, else 0 or 1 (see chooseSwingSide)
    public int netShot;        // near the net: 1 after up, 2 after down
    public int aimX;           // trajectory points checked by ballInReach
    public int lookAhead;      // trajectory points checked by findBallAtDepth
    public int stepX;          // horizontal step towards loc
    /**
     * Serve spot in court units; onCommand(2) places the player there and moveToServeDepth uses
     * its depth.
     */
    public int target_x, target_y;
    public int playerIndex;
    public int view;           // 2 front sprite set, 1 back; selects the animTable block
    /**
     * 0 to 3 from the last direction input; updateFrame picks the turn and walk entries from it.
     */
    public int face;
    public int speed;          // speed factor from difficulty
    public int anim;
    /**
     * Vertical offset passed to drawSprite; updateFrame resets it to 0 each frame.
     */
    public int yOff;
    /**
     * Horizontal shift of the sprite, in court units, applied in draw for some swing frames.
     */
    public int swingOffsetX;
    /**
     * Blocks movement in state 1; updateFrame sets it after choosing a swing or toss animation,
     * and it is cleared when that animation ends or shoot runs.
     */
    public boolean struck;
    /**
     * Set by prepareShot when the player is within 30% of the region depth from the net-side edge;
     * selects the defender animations and height.
     */
    public boolean defender;
    public boolean swiped;
    public boolean windingUp;
    public boolean idle;
    public boolean serving;
    public boolean assist;
    public boolean repositioned;
    public boolean lineLocked;
    public boolean playsDeep;
    public int traceMode;
    boolean animating = false;

    /**
     * The player's movement bounds come from box regionBox. The starting centre and serve target
     * come from box areaBox. otherRegionBox decides which way the player faces and whether the
     * serve line is near the bottom or the top.
     */
    public Racer(PadelCanvas canvas, int index, int regionBox, int areaBox, int otherRegionBox, int view)
    {
        this.view = view;
        this.canvas = canvas;
        this.playerIndex = index;
        this.struck = false;
        this.defender = false;
        this.swiped = false;
        this.serving = false;
        this.repositioned = false;
        this.lineLocked = false;
        this.windingUp = false;
        this.assist = false;
        this.anim = 0;
        this.yOff = 0;
        this.side = -1;
        this.swingOffsetX = 0;
        this.startingWalk = true;
        this.netShot = 0;
        this.assist = false;
        this.traceMode = 0;

        // View 2 takes sprite set 0 and any other view set 1; both start on animation 8 until wake
        // sets the idle entry.
        if (view == 2)
        {
            this.animId = PadelCanvas.spawnSprite(0);
            PadelCanvas.setAnim(this.animId, 8);
        }
        else
        {
            this.animId = PadelCanvas.spawnSprite(1);
            PadelCanvas.setAnim(this.animId, 8);
        }

        this.leftX = canvas.boxMinX[regionBox];
        this.topY = canvas.boxMinY[regionBox];
        this.rightX = canvas.boxMaxX[regionBox];
        this.bottomY = canvas.boxMaxY[regionBox];

        // Faces -1 when this region reaches lower than otherRegionBox, otherwise 1.
        this.dir = this.bottomY > canvas.boxMaxY[otherRegionBox] ? -1 : 1;

        centerInTile(areaBox);

        // If the region and area share a left edge, the serve x is 50 inside the area's right
        // edge, otherwise 100 right of its left edge; an area with maxX 512 on a shared edge gives
        // 462.
        int serveX = 0;
        if (canvas.boxMinX[regionBox] == canvas.boxMinX[areaBox])
        {
            serveX = canvas.boxMaxX[areaBox] - 50;
        }
        else
        {
            serveX = canvas.boxMinX[areaBox] + 50 + 50;
        }

        int serveY;
        // Integer division: an area with maxY 960 below the other region gives 960 - 120 = 840;
        // otherwise 960 / 4 = 240.
        if (canvas.boxMaxY[areaBox] > canvas.boxMaxY[otherRegionBox])
        {
            serveY = canvas.boxMaxY[areaBox] - (canvas.boxMaxY[areaBox] / 2 / 4);
        }
        else
        {
            serveY = canvas.boxMaxY[areaBox] / 4;
        }

        this.target_x = serveX;
        this.target_y = serveY;

        // Seeded with the clock, so shot choices differ between runs.
        this.rnd = new Random(System.currentTimeMillis());

        // moveToCenter also runs wake, which resets all swing flags and enters state 1.
        moveToCenter();

        // Numbers of trajectory points ballInReach and findBallAtDepth may examine.
        this.aimX = 9;
        this.lookAhead = 22;
    }

    public final void moveToCenter()
    {
        // The centre from centerInTile is in court units, so it is shifted into fixed point.
        this.posX = this.centerX << 8;
        this.posY = this.centerY << 8;
        wake();
    }

    /**
     * Same as moveToCenter, but the depth is taken from the serve target row instead of the tile
     * centre.
     */
    private void moveToServeDepth()
    {
        this.posX = this.centerX << 8;
        this.posY = this.target_y << 8;
        wake();
    }

    public final void wake()
    {
        this.defender = false;
        this.swiped = false;
        this.struck = false;
        this.serving = false;
        this.windingUp = false;
        this.idle = true;
        this.animating = false;
        this.assist = false;
        this.side = -1;
        this.swingOffsetX = 0;
        this.netShot = 0;
        // switchState(1) does no preparation; it only sets the state.
        switchState(1);

        // animTable holds 24 entries per team type, and view starts at 1; entry 6 is the
        // one used whenever the player is idle.
        PadelCanvas.setAnim(this.animId, canvas.animTable[(this.view - 1) * 24 + 6]);
        // Zeroing lastInput means a key still held after wake counts as a fresh press on the next
        // tick.
        this.lastInput = 0;
    }

    private void centerInTile(int slot)
    {
        // Midpoint with integer division, e.g. box 100..355 gives 100 + 127 = 227.
        this.centerX = canvas.boxMinX[slot] + (canvas.boxMaxX[slot] - canvas.boxMinX[slot]) / 2;
        this.centerY = canvas.boxMinY[slot] + (canvas.boxMaxY[slot] - canvas.boxMinY[slot]) / 2;
    }

    private void prepareServe()
    {
        // + binds tighter than <<, so this is (viewY + 10) << 8.
        this.z = canvas.scene.viewY + 10 << 8;

        // The sign of the sideways speed depends on which team serves.
        if (canvas.manager.servingTeam == 1)
            this.spdZ = -30 << 8;
        else
            this.spdZ = 30 << 8;

        this.spdY = 56 << 8;
        this.bounceY = canvas.scene.viewX << 8;
        this.bounceX = canvas.scene.viewX << 8;
        this.launchY = 50 << 8;
        this.launchX = 62 << 8;
        // Cleared so that state 3 waits for a fresh bounce before its automatic shot.
        this.bounceDone = false;
    }

    private void prepareShot()
    {
        this.z = canvas.scene.viewY + 10 << 8;
        this.spdZ = 0;
        this.spdY = 56 << 8;
        // Distance in court units from the net-side edge: bottomY - y when dir is 1, y - topY
        // otherwise.
        int n = this.dir == 1 ? this.bottomY - (this.posY >> 8) : (this.posY >> 8) - this.topY;

        // Threshold is 30% of the region depth; a region 0..500 gives 150.
        if (n < (this.bottomY - this.topY) * 30 / 100)
        {
            this.defender = true;

            // nextInt() % 2 yields -1, 0 or 1, and only 0 sets swiped, so about half of defender
            // shots are swiped.
            if (this.rnd.nextInt() % 2 == 0)
                this.swiped = true;
            else
                this.swiped = false;

            // The defender branch leaves launchY and launchX as they were, so steerShot keeps the
            // earlier spdY limits.
            this.bounceY = -10 << 8;
            this.bounceX = 40 << 8;
        }
        else
        {
            this.defender = false;
            this.swiped = false;
            this.bounceY = canvas.scene.viewX << 8;
            this.bounceX = canvas.scene.viewX << 8;
            this.launchY = 50 << 8;
            this.launchX = 65 << 8;
        }
    }

    /**
     * Speed factor from difficulty. It is inverted for players 0 and 1 versus the others, so a
     * harder setting speeds one group up and slows the other. Other difficulty values keep the
     * previous speed.
     */
    private void updateSpeed()
    {
        if (this.playerIndex < 2)
        {
            switch (PadelCanvas.instance.levelIndex)
            {
                case 1: this.speed = 30; break;
                case 2: this.speed = 40; break;
                case 3: this.speed = 50; break;
                default: break;
            }
        }
        else
        {
            switch (PadelCanvas.instance.levelIndex)
            {
                case 1: this.speed = 50; break;
                case 2: this.speed = 40; break;
                case 3: this.speed = 30; break;
                default: break;
            }
        }
    }

    public final void update(short key)
    {
        // The canvas receives this player's state number on every tick.
        canvas.notBounced = this.state;
        // Recomputed every tick, so a change of level takes effect at once.
        updateSpeed();

        switch (this.state)
        {
            case 1: // Free movement
            {
                // A fresh press tries a hit; if no ball point is found the press only uses up this
                // tick, with no movement.
                if (this.fire && (this.lastInput & 272) == 0 && (key & 272) != 0)
                {
                    // Try to hit nearby ball
                    if (tryHitNearby())
                    {
                        chooseSwingSide();
                        switchState(5);
                    }
                    break;
                }

                // Movement
                int moveX = 0;
                int moveY = 0;
                boolean tried = false;

                if (canvas.pointCounter > 0)
                {
                    this.lineLocked = false;
                }

                if (!this.lineLocked)
                {
                    // Vertical input is skipped while lineLocked, which onCommand(3) sets; it is
                    // cleared again once pointCounter is positive.
                    if ((key & 8193) != 0) { this.face = 0; moveY = -this.speed; tried = true; }
                    if ((key & 1026) != 0) { this.face = 1; moveY = this.speed; tried = true; }
                }

                if ((key & 132) != 0) { this.face = 2; moveX = -this.speed; tried = true; }
                if ((key & 520) != 0) { this.face = 3; moveX = this.speed; tried = true; }

                // startingWalk is set again so the next movement begins with the turn animation.
                if (!tried)
                {
                    this.idle = true;
                    this.startingWalk = true;
                }
                else
                {
                    this.idle = false;
                }

                // No movement while a swing or toss animation holds struck.
                if (!this.struck)
                {
                    // Step size is speed*170 in fixed point, clamped to the player's tile bounds.
                    this.posX = PadelCanvas.stepTowards(this.posX, moveX * 170, this.leftX << 8, this.rightX << 8);
                    this.posY = PadelCanvas.stepTowards(this.posY, moveY * 170, this.topY << 8, this.bottomY << 8);
                }

                // 70 + 880 = 950; the depth is capped there in court units.
                if ((this.posY >> 8) > 70 + 880)
                {
                    this.posY = 950 << 8;
                }

                // Hit ball nearby
                if (this.fire && ballInReach())
                {
                    // loc was set by ballInReach; switchState(5) then runs prepareShot.
                    chooseSwingSide();
                    switchState(5);
                }
                break;
            }
            case 2: // Waiting to serve
            {
                // Serve only on a fresh press of the 272 bits.
                if ((this.lastInput & 272) == 0 && (key & 272) != 0)
                {
                    this.serving = true;

                    // The toss starts 50 right of and 50 above the player, with no speeds; shoot
                    // passes true as the last argument where this passes false.
                    canvas.scene.launch((this.posX >> 8) + 50, (this.posY >> 8) - 50, canvas.scene.viewY + 10, 0, 0,
                            canvas.scene.viewX, canvas.scene.viewX, false);
                    // Height of the ball just launched, in court units.
                    this.serveHeight = canvas.scene.currentBall().height >> 8;

                    switchState(3);
                }
                break;
            }
            case 3: // Serve toss
            {
                Ball ball = canvas.scene.currentBall();
                // The ball has bounced once it is at height 0 after having a positive peak.
                if (ball.height >> 8 == 0 && ball.peakHeight >> 8 > 0)
                {
                    this.bounceDone = true;
                }
                // Serves as shot type 4 on a fresh press, or on its own when the ball is back at
                // serveHeight after its bounce.
                shoot((this.lastInput & 272) == 0 && (key & 272) != 0
                        || ball.height >> 8 == this.serveHeight && this.bounceDone, 4);
                // pointCounter is held at 0 for the whole toss.
                canvas.pointCounter = 0;
                break;
            }
            case 4: // Rally: moving to the ball
            {
                // Keys keep changing spdZ and spdY until the ball arrives.
                steerShot(key);

                // Both limits are loc << 8, so the step is confined to the ball's x.
                this.posX = PadelCanvas.stepTowards(this.posX, this.stepX, this.loc << 8, this.loc << 8);
                Ball ball = canvas.scene.currentBall();

                // Either opponent near the net
                if (this.playerIndex < 2
                        && ((canvas.manager.cells[1][0].dir == 1
                                ? canvas.manager.cells[1][0].bottomY - (canvas.manager.cells[1][0].posY >> 8)
                                : (canvas.manager.cells[1][0].posY >> 8) - canvas.manager.cells[1][0].topY)
                            < (canvas.manager.cells[1][0].bottomY - canvas.manager.cells[1][0].topY) * 30 / 100
                        || (canvas.manager.cells[1][1].dir == 1
                                ? canvas.manager.cells[1][1].bottomY - (canvas.manager.cells[1][1].posY >> 8)
                                : (canvas.manager.cells[1][1].posY >> 8) - canvas.manager.cells[1][1].topY)
                            < (canvas.manager.cells[1][1].bottomY - canvas.manager.cells[1][1].topY) * 30 / 100)
                        && this.rnd.nextInt() % 4 == 0
                        && ball.posY >> 8 == this.lnchY)
                {
                    // Dropping the fractional bits makes spdY >> 8 equal launchY >> 8, so shoot
                    // takes the branch that scales the bounce by 10/7; nextInt() % 4 gives 0 about
                    // one time in four.
                    this.spdY = this.launchY >> 8 << 8;
                }

                // The shot fires exactly when the ball reaches the depth found by findBallAtDepth or
                // ballInReach.
                shoot(ball.posY >> 8 == this.lnchY, 0);
                break;
            }
            case 5: // Swing
            {
                // side is -1 when entering state 5 from onCommand or wake; this recomputes the
                // target before animating.
                if (this.side == -1)
                {
                    // Refreshes loc and lnchY through findBallAtDepth.
                    tryHitNearby();
                    chooseSwingSide();
                }
                // Both flags make updateFrame choose the wind-up animation.
                this.animating = true;
                this.windingUp = true;

                steerShot(key);

                this.posX = PadelCanvas.stepTowards(this.posX, this.stepX, this.loc << 8, this.loc << 8);
                // The swing height is kept between the path's viewY and viewY + 50, in fixed point.
                this.z = PadelCanvas.stepTowards(this.z, 3400, canvas.scene.viewY << 8, canvas.scene.viewY + 50 << 8);

                // From state 5, switchState(4) skips prepareShot and only recomputes stepX, so the
                // values steered during the swing are kept.
                if (ballInReach())
                {
                    switchState(4);
                }
                break;
            }
            default:
                break;
        }

        // Computer players volley a ball that passed them nearby
        if (this.state == 5)
        {
            // Reached only when the switch above left the player in state 5.
            Ball ball = canvas.scene.currentBall();

            // Only computer players (playerIndex above 1) do this, when the ball is already deeper
            // than them and within 150 units sideways.
            if (this.playerIndex > 1 && ball.posY >> 8 > this.posY >> 8
                    && Math.abs((ball.posX >> 8) - (this.posX >> 8)) < 150)
            {
                try
                {
                    this.loc = ball.posX >> 8;
                }
                catch (Exception ex)
                {
                    this.loc = this.posX >> 8;
                }
                // Recomputes side for the new loc.
                chooseSwingSide();

                // No sideways speed on this return.
                this.spdZ = 0;
                this.posX = PadelCanvas.stepTowards(this.posX, this.stepX, this.loc << 8, this.loc << 8);
                // Fires at once as shot type 0, which also moves the player back to state 1.
                shoot(true, 0);
            }
        }

        // Stored after every state so the next tick can detect a fresh press.
        this.lastInput = key;
    }

    private void shoot(boolean isHit, int shotType)
    {
        if (isHit)
        {
            // Starts the release: struck is cleared so updateFrame picks the release animation,
            // and windingUp off ends the wind-up.
            this.struck = false;
            this.windingUp = false;
            this.animating = true;

            int n = this.dir == 1 ? this.bottomY - (this.posY >> 8) : (this.posY >> 8) - this.topY;

            // Close to the net the ball height becomes 144 and the bounce values stay as prepared.
            if (n < (this.bottomY - this.topY) * 30 / 100)
            {
                canvas.scene.currentBall().height = 144 << 8;
            }
            else if (this.spdY >> 8 == this.launchY >> 8)
            {
                canvas.scene.currentBall().height = 144 << 8;
                // This branch scales the bounce by 10/7; for example viewX = 70 gives 100.
                this.bounceY = canvas.scene.viewX * 10 / 7 << 8;
                // The height is reset to viewY + 10 in fixed point for this shot.
                this.z = canvas.scene.viewY + 10 << 8;
            }
            else
            {
                this.bounceY = canvas.scene.viewX << 8;
            }

            // Multiplying by dir mirrors the same steering for players on the other side.
            canvas.scene.launchFromCurrent(this.z >> 8, (this.spdZ >> 8) * this.dir, (this.spdY >> 8) * this.dir,
                    this.bounceY >> 8, this.bounceX >> 8, true);

            // State 1 is set before ballHit is told the shot type.
            switchState(1);

            canvas.ballHit(shotType);

            canvas.pointCounter = 0;
        }
    }

    private void steerShot(short key)
    {
        // Maps loc in 0..1024 to 0..70; loc 512 gives 35, so left sets spdZ to 8960 and right to
        // -(17920 - 8960) = -8960.
        int hit = this.loc * 70 / 1024;

        if ((key & 132) != 0)
        {
            this.spdZ = hit << 8;
        }
        // Checked after left, so with both pressed right wins.
        if ((key & 520) != 0)
        {
            this.spdZ = -(70 * 256 - (hit << 8));
        }

        // Same net distance test as prepareShot; near the net keys choose netShot instead of depth
        // speed.
        int n = this.dir == 1 ? this.bottomY - (this.posY >> 8) : (this.posY >> 8) - this.topY;

        if (n < (this.bottomY - this.topY) * 30 / 100)
        {
            // Near the net
            if ((key & 8193) != 0)
            {
                this.netShot = 1;
            }
            if ((key & 1026) != 0)
            {
                this.netShot = 2;
            }
        }
        else
        {
            // Adjust the depth speed of the shot
            if ((key & 8193) != 0)
            {
                // Each tick adds 680 to spdY within launchY..launchX, which prepareShot sets to 50
                // << 8 and 65 << 8.
                this.spdY = PadelCanvas.stepTowards(this.spdY, 40 * 17, this.launchY, this.launchX);
            }
            if ((key & 1026) != 0)
            {
                this.spdY = PadelCanvas.stepTowards(this.spdY, -40 * 17, this.launchY, this.launchX);
            }
        }
    }

    public final boolean tryHitNearby()
    {
        return findBallAtDepth() != null;
    }

    public final Ball findBallAtDepth()
    {
        // Depth in court units that the path must cross.
        int playerY = this.posY >> 8;
        Ball previous = null;
        Ball found = null;
        int step = 0;

        // Stops at the first match or after lookAhead points.
        while (found == null && step < this.lookAhead)
        {
            // Ring index starting at currentBall: currentBall 20, ballCount 24 and step 5 give
            // slot 1.
            int slot = (step + canvas.scene.currentBall) % canvas.scene.ballCount;
            Ball point = canvas.scene.balls[slot];

            int pointY = point.posY >> 8;

            // The trajectory crosses the player's depth between two points
            if (previous != null
                    && ((playerY - (previous.posY >> 8)) * (playerY - pointY) <= 0 || playerY == pointY)
                    && (point.height >> 8 < 300 || this.playerIndex < 2))
            {
                // The product is 0 or less when the two points lie on opposite sides of the
                // player's depth or one is on it: player 400 with points 380 and 420 gives 20 *
                // -20 = -400. The first point has no previous, so it never matches; the height
                // limit of 300 only applies to players above index 1.
                found = point;
                this.lnchY = pointY;
                this.loc = found.posX >> 8;
            }
            previous = point;
            step++;
        }

        return found;
    }

    /**
     * Like findBallAtDepth but limited to aimX points. It also needs the path to cross the player's x,
     * or to overlap a 100-wide player box with a 90-wide ball box. It does not accept an exact
     * depth match on its own.
     */
    private boolean ballInReach()
    {
        // Player position in court units for the crossing tests.
        int playerX = this.posX >> 8;
        int playerY = this.posY >> 8;
        Ball found = null;
        Ball previous = null;

        // Only the first aimX points are examined.
        for (int step = 0; found == null && step < this.aimX; step++)
        {
            int slot = (step + canvas.scene.currentBall) % canvas.scene.ballCount;
            Ball point = canvas.scene.balls[slot];
            int pointX = point.posX >> 8;
            int pointY = point.posY >> 8;

            // The box test holds when the previous x is within 95 of the player's: player 500 with
            // previous 590 gives 635 > 450 and 550 > 545, but previous 595 fails since 550 > 550
            // is false.
            if (previous != null
                    && (playerY - (previous.posY >> 8)) * (playerY - pointY) <= 0
                    && ((playerX - (previous.posX >> 8)) * (playerX - pointX) <= 0
                        || (previous.posX >> 8) - 45 + 90 > playerX - 50
                            && playerX - 50 + 100 > (previous.posX >> 8) - 45)
                    && point.height >> 8 < 300)
            {
                found = point;
                this.lnchY = pointY;
                this.loc = found.posX >> 8;
            }
            previous = point;
        }

        return found != null;
    }

    private void chooseSwingSide()
    {
        // Without the edge rules below, side is 0 when the player stands right of loc.
        if (this.posX >> 8 > this.loc)
        {
            this.side = 0;
        }
        else
        {
            this.side = 1;
        }

        // Edges override: loc 150 gives 0 and loc 900 gives 1 whatever the player's x.
        if (Math.abs(this.loc - 0) < 200)
        {
            this.side = 0;
        }
        else if (Math.abs(this.loc - 1024) < 200)
        {
            this.side = 1;
        }
    }

    // Commands from the controller
    public final void onCommand(int c)
    {
        switch (c)
        {
            // Back to free movement with hitting enabled.
            case 0: switchState(1); this.fire = true; break;
            case 1: switchState(1); this.fire = false; break;
            case 2:
                canvas.manager.firstMove = false;
                // The wake reset is what matters here; the position is replaced right away by the
                // serve spot.
                moveToCenter();
                this.posX = this.target_x << 8;
                this.posY = this.target_y << 8;
                // Places the ball at the player's spot with no speeds before the serve.
                canvas.scene.launch(this.posX >> 8, this.posY >> 8, 0, 0, 0, 0, 0, false);
                // switchState(2) runs prepareServe.
                switchState(2);
                break;
            case 3:
                // lineLocked stops vertical input in state 1 until pointCounter becomes positive.
                this.repositioned = true;
                this.lineLocked = true;
                moveToServeDepth();
                break;
            default:
                break;
        }
    }

    // Rendering
    public final void draw(Graphics g)
    {
        // Resets the clip to the whole canvas before drawing.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

        // The animation is chosen before frames are advanced.
        updateFrame();

        if (this.state == 1)
        {
            // Idle frames advance one by one, while walking frames follow the global frameCount
            // modulo the animation length.
            if (!this.struck)
            {
                if (this.idle)
                {
                    PadelCanvas.nextFrame(this.animId);
                }
                else
                {
                    PadelCanvas.setSpritePart(this.animId, PadelCanvas.frameCount % PadelCanvas.animLength(this.animId));
                }
            }
        }
        else if (this.state == 3)
        {
            // spriteState keeps 14 values per sprite with animId counted from 1; offset 5 is
            // compared with animLength as the frame position, so the toss holds on its last frame.
            if (PadelCanvas.spriteState[(this.animId - 1) * 14 + 5] < PadelCanvas.animLength(this.animId) - 1)
            {
                PadelCanvas.nextFrame(this.animId);
            }
        }

        if (this.animating)
        {
            if (this.windingUp)
            {
                // The wind-up advances to its last frame and holds there until shoot.
                if (PadelCanvas.spriteState[(this.animId - 1) * 14 + 5] < PadelCanvas.animLength(this.animId) - 1)
                {
                    PadelCanvas.nextFrame(this.animId);
                }
            }
            else
            {
                // At the end of the release the swing flags are cleared and the idle entry comes
                // back.
                if (PadelCanvas.spriteState[(this.animId - 1) * 14 + 5] >= PadelCanvas.animLength(this.animId) - 1)
                {
                    this.animating = false;
                    this.struck = false;
                    this.side = -1;
                    if (this.serving)
                    {
                        this.serving = false;
                    }

                    PadelCanvas.setAnim(this.animId, canvas.animTable[(this.view - 1) * 24 + 6]);
                }
                if (PadelCanvas.spriteState[(this.animId - 1) * 14 + 5] < PadelCanvas.animLength(this.animId))
                {
                    PadelCanvas.nextFrame(this.animId);
                }
            }
        }

        // Offset 4 of the sprite's values selects which frames get the swing shift.
        int anim_tag = PadelCanvas.spriteState[(this.animId - 1) * 14 + 4];
        if (anim_tag == 0 || anim_tag == 1 || anim_tag == 4 || anim_tag == 5
                || anim_tag == 9 || anim_tag == 10 || anim_tag == 16 || anim_tag == 17)
        {
            // The shift is 80, or 120 for a defender shot that is not swiped.
            short off = 80;

            if (this.defender && !this.swiped)
            {
                off = 120;
            }

            // side 0 adds off once from 0, giving 80; any other side subtracts it, giving -80, and
            // the checks stop a second step.
            if (this.side == 0)
            {
                if (this.swingOffsetX < off)
                {
                    if ((this.posX >> 8) + this.swingOffsetX < 1024)
                    {
                        this.swingOffsetX += off;
                    }
                }
            }
            else if (this.swingOffsetX > -off)
            {
                if ((this.posX >> 8) - this.swingOffsetX > 0)
                {
                    this.swingOffsetX -= off;
                }
            }
        }
        else if (!canvas.pointEnded && this.state != 3 && this.state != 2)
        {
            this.swingOffsetX = 0;
        }

        // After a point the player is shown idle.
        if (canvas.pointEnded)
        {
            this.idle = true;
        }

        // Draw the player sprite
        PadelCanvas.drawSprite(g, this.animId, canvas.toScreenX((this.posX >> 8) + this.swingOffsetX, this.posY >> 8),
                canvas.toScreenY(this.posY >> 8), this.yOff);
    }

    /**
     * Picks the animation for the current state. Entries 11 to 13 are for the greeting turn and 18
     * to 21 for walking, by facing. During a swing, the wind-up uses one set of entries and the
     * release (windingUp false) another.
     */
    private void updateFrame()
    {
        this.yOff = 0;

        switch (this.state)
        {
            case 1:
                if (!this.struck)
                {
                    if (this.startingWalk)
                    {
                        switch (this.face)
                        {
                            // Faces 0 and 1 share turn entry 11.
                            case 0: this.anim = canvas.animTable[(this.view - 1) * 24 + 11]; break;
                            case 1: this.anim = canvas.animTable[(this.view - 1) * 24 + 11]; break;
                            case 2: this.anim = canvas.animTable[(this.view - 1) * 24 + 12]; break;
                            case 3: this.anim = canvas.animTable[(this.view - 1) * 24 + 13]; break;
                            default: break;
                        }

                        // When the turn animation reaches its last frame, walking entries are used
                        // from then on.
                        if (PadelCanvas.spriteState[(this.animId - 1) * 14 + 5] >= PadelCanvas.animLength(this.animId) - 1)
                        {
                            this.startingWalk = false;
                        }
                    }
                    else
                    {
                        switch (this.face)
                        {
                            case 0: this.anim = canvas.animTable[(this.view - 1) * 24 + 20]; break;
                            case 1: this.anim = canvas.animTable[(this.view - 1) * 24 + 18]; break;
                            case 2: this.anim = canvas.animTable[(this.view - 1) * 24 + 19]; break;
                            case 3: this.anim = canvas.animTable[(this.view - 1) * 24 + 21]; break;
                            default: break;
                        }
                    }

                    // Idle overrides the chosen entry with entry 6 and part 7.
                    if (this.idle)
                    {
                        PadelCanvas.setAnim(this.animId, canvas.animTable[(this.view - 1) * 24 + 6]);
                        PadelCanvas.setAnimPart(this.animId, canvas.animTable[(this.view - 1) * 24 + 6], 7);
                    }
                    else
                    {
                        PadelCanvas.setAnim(this.animId, this.anim);
                    }
                }
                break;
            case 3:
                // The toss animation is set once; struck stops it being restarted on later frames.
                if (this.struck) break;

                PadelCanvas.setAnim(this.animId, canvas.animTable[(this.view - 1) * 24 + 0]);
                this.struck = true;
                break;
            default:
                break;
        }

        // Runs once per phase: state 5 sets animating while struck is clear, this block then sets
        // struck, and shoot clears it so the release is chosen once after the hit.
        if (this.animating && !this.struck)
        {
            this.yOff = 0;

            if (!this.windingUp)
            {
                if (this.side != -1)
                {
                    if (this.defender)
                    {
                        if (this.swiped)
                        {
                            this.anim = canvas.animTable[(this.view - 1) * 24 + 3];
                        }
                        else if (this.side == 0)
                        {
                            this.anim = canvas.animTable[(this.view - 1) * 24 + 1];
                        }
                        else
                        {
                            this.anim = canvas.animTable[(this.view - 1) * 24 + 2];
                        }
                    }
                    else if (this.side == 0)
                    {
                        this.anim = canvas.animTable[(this.view - 1) * 24 + 14];
                    }
                    else
                    {
                        this.anim = canvas.animTable[(this.view - 1) * 24 + 15];
                    }
                }

                // A serve that is not a defender shot always uses entry 4.
                if (this.serving && !this.defender)
                {
                    this.anim = canvas.animTable[(this.view - 1) * 24 + 4];
                }
            }
            else if (this.side != -1)
            {
                if (this.defender)
                {
                    if (this.swiped)
                    {
                        this.anim = canvas.animTable[(this.view - 1) * 24 + 5];
                    }
                    else if (this.side == 0)
                    {
                        this.anim = canvas.animTable[(this.view - 1) * 24 + 22];
                    }
                    else
                    {
                        this.anim = canvas.animTable[(this.view - 1) * 24 + 23];
                    }
                }
                else if (this.side == 0)
                {
                    this.anim = canvas.animTable[(this.view - 1) * 24 + 7];
                }
                else
                {
                    this.anim = canvas.animTable[(this.view - 1) * 24 + 8];
                }
            }

            PadelCanvas.setAnim(this.animId, this.anim);

            // The part value is 5 for a serve or swiped defender shot, 3 for other defender shots
            // and 7 otherwise.
            if (this.serving)
            {
                PadelCanvas.setAnimPart(this.animId, this.anim, 5);
            }
            else if (this.defender)
            {
                if (this.swiped)
                {
                    PadelCanvas.setAnimPart(this.animId, this.anim, 5);
                }
                else
                {
                    PadelCanvas.setAnimPart(this.animId, this.anim, 3);
                }
            }
            else
            {
                PadelCanvas.setAnimPart(this.animId, this.anim, 7);
            }

            this.struck = true;
        }

        // struck is freed once the animation has finished and no swing is running.
        if (!this.animating && this.struck && !this.windingUp
                && PadelCanvas.spriteState[(this.animId - 1) * 14 + 5] >= PadelCanvas.animLength(this.animId) - 1)
        {
            this.struck = false;
        }
    }

    public final void switchState(int newState)
    {
        switch (newState)
        {
            case 2:
                // Sets the toss values and clears bounceDone.
                prepareServe();
                break;
            case 4:
                // Entering from state 5 keeps the shot values steered during the swing.
                if (this.state != 5)
                {
                    prepareShot();
                    this.swiped = false;
                }
                // The horizontal step heads toward loc, with magnitude speed*170.
                this.stepX = this.posX >> 8 > this.loc ? -this.speed * 170 : this.speed * 170;
                break;
            case 5:
                prepareShot();
                // With speed 40 the step is 6800, about 26 court units per tick.
                this.stepX = this.posX >> 8 > this.loc ? -this.speed * 170 : this.speed * 170;
                break;
            default:
                break;
        }

        // The state is assigned last, so the case 4 test still sees the previous state.
        this.state = newState;
    }
}
