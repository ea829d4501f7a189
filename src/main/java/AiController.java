/*
 * Drives the four players from per-player state and per-frame key masks. The constructor splits
 * the court into two halves, one per team, and each half into two areas with one Racer each; team
 * t's players use slots 2t and 2t+1 of state, targetX and targetY. onEvent reacts to a launched
 * shot by recording its highest ball and telling each team whether the shot is coming to it, and
 * reacts to a serve by activating the serving team. Each frame, updateAll gives each player either
 * the held keys (state 0) or the keys steerFor computes toward a target (state 1).
 */
import java.util.Random;

// Controls the computer players. Each side of the court is split into two
// areas with one Racer per area.
public final class AiController {
    /**
     * Canvas holding the court boxes, the ball queue (scene), the held keys and the shared aiPhase
     * and serverSide values.
     */
    public PadelCanvas game;

    /**
     * allocSearch starts all six slots at 1, and actionFor acts only on values 0 and 1.
     */
    public int[] state; // per-player AI state; slots 4 and 5 hold the state for each team's acting player
    /**
     * Starts at -1, so the constructor's two splits get 0 and 1, and the per-team loops run to
     * depth+1.
     */
    public int depth; // index of the last split region
    public int servingTeam; // team that gets the serve command
    /**
     * Split index returned by splitRegion for each team: 0 for the y 0–512 half, 1 for the y
     * 511–1023 half.
     */
    public int[] rootIndices;
    /**
     * Base box index passed to findBox with a count of 2; subtracting it from the result gives the
     * team half a point is on, and a negative value means neither half.
     */
    public int ownerSide;
    public int[] targetX; // movement target per player, -1 when none
    public int[] targetY;
    public int[] regionIndex; // the region a team plays in
    public int[] regionSide; // the region on the other side of the net
    public int[][] splitBounds; // area boxes of each region, two per split
    public int[] splitChoice; // which pair of splitBounds is in use
    public Ball ball; // highest ball of the current shot
    public int[] chosenSide; // area of the region whose player acts
    public boolean[] swapped; // players' areas swapped
    public boolean randomized; // set when a player of team 0 plays deep
    public Racer[][] cells; // one player per area
    public boolean firstMove;

    /**
     * Ball found by team 0's deeper player when a shot heads to team 0; its position feeds
     * ballTargetX and ballTargetY.
     */
    public Ball bestBall;
    /**
     * Whole-unit target taken from bestBall, or -1 for both when there is none; steerFor uses it
     * only while randomized is set.
     */
    public int ballTargetX = 0;
    public int ballTargetY = 0;

    private void resetTargets() {
        targetX = new int[4];
        targetY = new int[4];
        for (int i = 0; i < 4; i++) {
            if (i < 4) {
                targetX[i] = -1;
                targetY[i] = -1;
            }
        }
    }

    private void clearTargets() {
        targetX = null;
        targetY = null;
    }

    // Returns the movement keys for an AI player and runs its state actions
    private short steerFor(int player) {
        Racer pA = null;
        int ballX = -1, ballY = -1;
        int currentTarget = 0;
        boolean reachable = false;
        short keys = 0;
        // Player p is cells[p/2][p%2], so player 3 is cells[1][1]; the switch reads the Racer's
        // own state, not this.state.
        pA = cells[player / 2][player % 2];

        switch (pA.state) {
            case 3: {
                Ball sBall;
                if ((sBall = game.scene.currentBall()).height >> 8 == 0 && sBall.peakHeight >> 8 > 0) {

                }
            }
                break;

            case 1: {
                // A new target is chosen only when the player is within 19 units of its current
                // target on both axes, or has none; while still farther away, a deep-playing
                // player gets traceMode 1.
                pA.traceMode = 0;
                if (((targetX[player] != -1) && (Math.abs(targetX[player] - (cells[player / 2][player % 2].posX >> 8)) > 19))
                        || ((targetY[player] != -1) && (Math.abs(targetY[player] - (cells[player / 2][player % 2].posY >> 8)) > 19))) {
                    if (pA.playsDeep) {
                        pA.traceMode = 1;
                    }
                } else if (
                        ((targetX[player] == -1) || (Math.abs(targetX[player] - (cells[player / 2][player % 2].posX >> 8)) <= 19))
                        &&
                        ((targetY[player] == -1) || (Math.abs(targetY[player] - (cells[player / 2][player % 2].posY >> 8)) <= 19))) {

                    // The target is the shot's highest ball, but only if that point is in this
                    // team's half and in this player's area.
                    if (!randomized) {
                        if (ball != null) {
                            currentTarget = player / 2;
                            ballX = ball.posX >> 8;
                            ballY = ball.posY >> 8;

                            // the ball lands on this team's half and in this player's area
                            reachable = (game.findBox(ballX, ballY, ownerSide, 2) - ownerSide == currentTarget) &&
                                    (sideOf(currentTarget, ballX, ballY) == player % 2);
                        }
                    } else {
                        // Only team 0 gets a ball target here, and only while aiPhase is 0, which
                        // onEvent leaves set when the shot heads to team 0.
                        currentTarget = player / 2;
                        if (game.aiPhase == currentTarget) {
                            if (game.aiPhase == 0) {
                                if ((ballTargetX != -1) && (ballTargetY != -1)) {
                                    ballX = ballTargetX;
                                    ballY = ballTargetY;
                                    reachable = (game.findBox(ballX, ballY, ownerSide, 2) - ownerSide == currentTarget) &&
                                            (sideOf(currentTarget, ballX, ballY) == player % 2);
                                    // A deep player that can reach the point keeps its own y and
                                    // only moves across; a player not playing deep chases the
                                    // highest ball instead. Both set assist, which updateAll
                                    // checks before a nearby hit.
                                    if (pA.playsDeep) {
                                        if (reachable) {
                                            pA.assist = true;
                                            ballY = pA.posY >> 8;
                                        } else {
                                            pA.assist = false;
                                        }
                                    } else if (reachable && ball != null) {
                                        ballX = ball.posX >> 8;
                                        ballY = ball.posY >> 8;
                                        pA.assist = true;
                                    }
                                }
                            }
                        }
                    }

                    if (reachable) {
                        targetX[player] = ballX;
                        targetY[player] = ballY;
                    } else if (!pA.repositioned) {
                        if (!pA.playsDeep) {
                            if ((pA.posX >> 8 != pA.centerX) || (pA.posY >> 8 != pA.centerY)) {
                                targetX[player] = pA.centerX;
                                targetY[player] = pA.centerY;
                            }
                        } else if (((pA.posX >> 8 != pA.centerX) || (pA.posY >> 8 != pA.centerY + pA.centerY / 2))) {
                            targetX[player] = pA.centerX;
                            targetY[player] = pA.centerY + pA.centerY / 2;
                        }
                    }
                }

                // Bit 8 is set when the target x is larger and bit 4 when it is smaller; bits 2
                // and 1 do the same for y. Each applies only beyond a 19-unit dead zone, so target
                // x 300 from x 250 is 50 away and adds 8.
                if ((targetX[player] != -1) && (Math.abs((targetX[player]) - (cells[player / 2][player % 2].posX >> 8)) > 19)) {
                    keys |= ((((targetX[player]) - (cells[player / 2][player % 2].posX >> 8) < 0) ? -1 : 1) == 1) ? 8 : 4;
                }

                if ((targetY[player] != -1) && (Math.abs((targetY[player]) - (cells[player / 2][player % 2].posY >> 8)) > 19)) {
                    keys |= ((((targetY[player]) - (cells[player / 2][player % 2].posY >> 8) < 0) ? -1 : 1) == 1) ? 2 : 1;
                }
            }
            break;

            case 4: {
                Ball sBall;
                // The highest ball's x is scaled from 0–1023 to 0–69, so x 512 gives 35, and spdZ
                // becomes -35 or 35 in fixed point.
                sBall = game.manager.findHighestBall();
                int sideSpeed = sBall.posX >> 8;
                sideSpeed = sideSpeed * 70 / 1024;

                Random rand = new Random(System.currentTimeMillis());

                pA.spdZ = -sideSpeed << 8;

                if (rand.nextInt() % 2 == 0) {
                    // Either -sideSpeed or 70 - sideSpeed, in fixed point, chosen by a coin flip.
                    pA.spdZ = 70 * 256 - (sideSpeed << 8);
                }
            }
            break;

            case 2:
                // Launches the serve 70 units left of the Racer with no horizontal velocity.
                // verticalSpeed and peak are both viewX, so Ball.launch also sets the height to
                // viewX, and bounce energy is viewY+10. canBeHit is false, so no event 1 follows.
                pA.serving = true;

                game.scene.launch(
                        (pA.posX >> 8) - 70,
                        pA.posY >> 8,
                        game.scene.viewY + 10,
                        0,
                        0,
                        game.scene.viewX,
                        game.scene.viewX,
                        false
                );

                pA.switchState(3);
                break;
        }

        // Only state 1 sets keys; any other state returns 0.
        return keys;
    }

    private void allocState() {
        state = new int[6];
        resetTargets();
    }

    private void freeState() {
        state = null;
        clearTargets();
    }

    // Splits region i into two play areas, each with its own player
    private int splitRegion(int i, int side) {
        // The per-split arrays are sized 2, so splitRegion can run only twice.
        depth++;
        regionIndex[depth] = i;
        regionSide[depth] = side;
        cells[depth] = new Racer[2];

        // When the other half has the larger maxY, area 0 is the low-x half and area 1 the high-x
        // half; otherwise the order flips. With the constructor's boxes the x split is at 1024/2 =
        // 512.
        if (game.boxMaxY[side] > game.boxMaxY[i]) {
            splitBounds[depth][0] = game.addBox(
                game.boxMinX[i],
                game.boxMinY[i],
                game.boxMaxX[i]/2,
                game.boxMaxY[i]
            );
            splitBounds[depth][1] = game.addBox(
                game.boxMaxX[i]/2 + 1,
                game.boxMinY[i],
                game.boxMaxX[i],
                game.boxMaxY[i]
            );
        } else {
            splitBounds[depth][0] = game.addBox(
                game.boxMaxX[i]/2 + 1,
                game.boxMinY[i],
                game.boxMaxX[i],
                game.boxMaxY[i]
            );
            splitBounds[depth][1] = game.addBox(
                game.boxMinX[i],
                game.boxMinY[i],
                game.boxMaxX[i]/2,
                game.boxMaxY[i]
            );
        }

        // Slots 2 and 3 split along y and are used when splitChoice is 1. For the y 0–512 half,
        // slot 3 is 0–256 and slot 2 is 257–512; for the y 511–1023 half, slot 2 is 511–767 and
        // slot 3 is 768–1023.
        int axis;
        if (game.boxMaxY[side] > game.boxMaxY[i]) {
            splitBounds[depth][3] = game.addBox(
                game.boxMinX[i],
                game.boxMinY[i],
                game.boxMaxX[i],
                game.boxMaxY[i]/2
            );
            splitBounds[depth][2] = game.addBox(
                game.boxMinX[i],
                game.boxMaxY[i]/2 + 1,
                game.boxMaxX[i],
                game.boxMaxY[i]
            );
            axis = 2;
        } else {
            splitBounds[depth][2] = game.addBox(
                game.boxMinX[i],
                game.boxMinY[i] + 0,
                game.boxMaxX[i],
                game.boxMinY[i] + (game.boxMaxY[i] - game.boxMinY[i]) / 2
            );
            splitBounds[depth][3] = game.addBox(
                game.boxMinX[i],
                game.boxMinY[i] + (game.boxMaxY[i] - game.boxMinY[i]) / 2 + 1,
                game.boxMaxX[i],
                game.boxMaxY[i]
            );
            axis = 1;
        }

        // A new split starts with the x-split pair, unswapped, with area 0 active.
        splitChoice[depth] = 0;

        setChosenSide(depth, 0);
        swapped[depth] = false;

        // Player index depth*2+j matches the this.state slots; each Racer gets box j of the active
        // pair, or the other box when swapped.
        for (int j = 0; j < 2; j++) {
            cells[depth][j] = new Racer(
                game,
                depth*2 + j,
                i,
                splitBounds[depth][splitChoice[depth]*2 + (swapped[depth] ? (j + 1)%2 : j)],
                side,
                axis
            );
        }

        return depth;
    }

    // Sets which side is active, not where it is on the court
    public final void setChosenSide(int which, int side) {
        // Also writes the shared serverSide on the canvas.
        game.serverSide = side;
        chosenSide[which] = game.serverSide;
    }

    /**
     * Prepares a serve: the chosen-side player takes the team's slot state[4+which] and command 2,
     * and its partner goes to its centre under AI control.
     */
    private void applyRegion(int which) {
        ballTargetX = -1;
        ballTargetY = -1;
        for (int i = 0; i < 2; i++) {
            if (i == chosenSide[which]) {
                setState(which*2 + i, state[4 + which]);
                cells[which][i].onCommand(2);
            } else {
                setState(which*2 + i, 1);
                cells[which][i].moveToCenter();
            }
        }
    }

    /**
     * Puts both players of the non-serving team under AI control and sends each command 3.
     */
    private void idleRegion(int which) {
        for (int i = 0; i < 2; i++) {
            setState(which*2 + i, 1);
            cells[which][i].onCommand(3);
        }
    }

    // side 0: the ball is heading to this region, side 1: to the other one
    private void onSideChange(int which, int side) {
        switch (side) {
            case 0:
                // aiPhase is shared, and onEvent calls this for team 0 and then team 1, so it ends
                // at 1 when the shot heads to team 1 and at 0 when it heads to team 0.
                game.aiPhase = 1;
                for (int i = 0; i < 2; i++) {
                    cells[which][i].repositioned = false;
                }

                // which area is the ball in?
                int ballZone = sideOf(which, ball.posX >> 8, ball.posY >> 8);

                // The player in the ball's area is handed to the held keys and the partner to the
                // AI, but only if that player is not already 0 and the team slot is 0.
                if (
                    state[which*2 + ballZone] != 0
                    &&
                    state[4 + which] == 0
                ) {
                    for (int i = 0; i < 2; i++) {
                        setState(which*2 + i, (i == ballZone) ? 0 : 1);
                    }
                }

                // Player 0 is picked only if its y is strictly larger; the picked player's ball at
                // depth sets the randomized target, or -1 when none is found.
                if (which == 0) {
                    int current;
                    if (cells[which][0].posY >> 8 > cells[which][1].posY >> 8) {
                        current = 0;
                    } else {
                        current = 1;
                    }

                    bestBall = cells[which][current].findBallAtDepth();
                    ballTargetX = -1;
                    ballTargetY = -1;
                    if (bestBall != null) {
                        ballTargetX = (bestBall.posX >> 8);
                        ballTargetY = (bestBall.posY >> 8);
                    }
                }

                for (int i = 0; i < 2; i++) {
                    cells[which][i].onCommand((i == ballZone) ? 0 : 1);
                }

                return;

            case 1:
                // The team not receiving the shot resets aiPhase and sends command 1 to both
                // players.
                game.aiPhase = 0;
                for (int i = 0; i < 2; i++) {
                    cells[which][i].onCommand(1);
                }

                return;
        }
    }

    /**
     * Gives the area of (x, y) within split which: the found box index minus the active pair's
     * first box index, flipped when swapped, so a hit in the first box returns 1 when swapped.
     */
    private int sideOf(int which, int x, int y) {
        int area = (game.findBox(
            x, y,
            splitBounds[which][splitChoice[which]*2],
            2
        ) - splitBounds[which][splitChoice[which]*2]);

        return swapped[which] ? (area+1)%2 : area;
    }

    // Invoked once per frame
    public final void updateAll() {
        int nearerDistance;
        int i;
        int j;

        // Players are updated in order 0 to 3; only team 1 re-chooses each frame which player
        // follows the held keys.
        for (i = 0; i < depth+1; i++) {
            for (j = 0; j < 2; j++) {
                if (i == 1) {
                    {
                        nearerDistance = -1;
                        int firstDistance = -1;
                        int secondDistance = -1;

                        Racer first = cells[i][0];
                        Racer second = cells[i][1];
                        if (ball != null) {
                            // Each pass first puts player j under AI, which clears its target,
                            // then hands out the keys by squared distance to the shot's highest
                            // ball.
                            setState(i*2 + j, 1);

                            int ballX = ball.posX >> 8;
                            int ballY = ball.posY >> 8;

                            // squared distances from the ball to both players
                            firstDistance = (ballX - (first.posX >> 8)) * (ballX - (first.posX >> 8)) + (ballY - (first.posY >> 8)) * (ballY - (first.posY >> 8));
                            secondDistance = (ballX - (second.posX >> 8)) * (ballX - (second.posX >> 8)) + (ballY - (second.posY >> 8)) * (ballY - (second.posY >> 8));

                            nearerDistance = firstDistance;
                            int fartherDistance = secondDistance;
                            if (nearerDistance > fartherDistance) {
                                nearerDistance = secondDistance;
                                fartherDistance = firstDistance;
                            }

                            // Take squared distances of 100 and 150: 200 >= 150, so player j keeps
                            // the keys and both players do over the two passes. With 100 and 400
                            // only the nearer player gets state 0 and the other stays at 1. A tie
                            // counts the first player as nearer.
                            if (nearerDistance * 2 >= fartherDistance) { // if within a similar range
                                setState(i*2 + j, 0);
                            } else if (nearerDistance == firstDistance) {
                                setState(i*2 + 0, 0);
                            } else if (nearerDistance == secondDistance) {
                                setState(i*2 + 1, 0);
                            }
                            Ball sBall;
                            Racer pA;
                            sBall = game.scene.currentBall();
                            pA = cells[i][j];

                            // A state-1 player with assist set swings when the drawn ball is below
                            // height 300 and within 150 units in x and 100 in y; it records the
                            // ball's x, clears struck and moves to Racer state 5.
                            if ((sBall.height >> 8 < 300) && pA.assist && (Math.abs((sBall.posY >> 8) - (pA.posY >> 8)) < 100)
                                    && (Math.abs((sBall.posX >> 8) - (pA.posX >> 8)) < 150) && (pA.state == 1)) {
                                pA.tryHitNearby();
                                pA.loc = sBall.posX >> 8;
                                pA.aimX = sBall.posX >> 8;
                                pA.struck = false;
                                pA.switchState(5);
                            }
                        }

                        // When the players are under 5000 squared units apart (about 70 units) the
                        // nearer one goes back to AI control. This runs only when ball was set and
                        // both distances were computed.
                        int playersDistance = ((second.posX >> 8) - (first.posX >> 8)) * ((second.posX >> 8) - (first.posX >> 8)) + ((second.posY >> 8) - (first.posY >> 8)) * ((second.posY >> 8) - (first.posY >> 8));
                        if ((firstDistance != -1) && (secondDistance != -1) && (playersDistance < 5000)) {
                            if (nearerDistance == firstDistance) {
                                setState(i*2 + 0, 1);
                            } else if (nearerDistance == secondDistance) {
                                setState(i*2 + 1, 1);
                            }
                        }
                    }
                }

                // actionFor reads state after the choices above, so this frame's keys already
                // reflect them.
                cells[i][j].update(actionFor(i * 2 + j));
            }
        }
    }

    /**
     * Builds two halves whose y ranges, 0–512 and 511–1023, overlap, then splits each one.
     * allocSearch must run first, because splitRegion writes the arrays it creates and relies on
     * depth starting at -1.
     */
    public AiController(PadelCanvas game) {
        int rootA;
        int rootB;

        this.game = game;

        rootA = game.addBox(0, 0, 1024, 512);
        rootB = game.addBox(0, 511, 1024, 1023);

        allocSearch();
        rootIndices = new int[2];
        rootIndices[0] = splitRegion(rootA, rootB);
        rootIndices[1] = splitRegion(rootB, rootA);
        servingTeam = 1;
    }

    public final void release() {
        rootIndices = null;
        freeSearch();
        ball = null;
    }

    // Handles a launched shot (1) and a new serve (3)
    public final void onEvent(int event) {
        switch (event) {
            case 1: {
                // findHighestBall reads landedIndices, which BallQueue.launch fills before it
                // sends event 1.
                ball = findHighestBall();
                int side = game.findBox(
                    ball.posX >> 8,
                    ball.posY >> 8,
                    ownerSide,
                    2
                        ) - ownerSide;
                if (side > -1) {
                    for (int i = 0; i < depth + 1; i++) {
                        onSideChange(rootIndices[i], (rootIndices[i] == rootIndices[side]) ? 0 : 1);
                    }

                    // rand.nextInt() % 4 is 0 for multiples of 4 of either sign, so each team 0
                    // player plays deep with chance 1 in 4 and has its target cleared.
                    if (side == 1) {
                        randomized = false;
                        Random rand = new Random(System.currentTimeMillis());

                        // each player of team 0 plays deep with a chance of 1 in 4
                        for (int i = 0; i < 2; i++) {

                            if (rand.nextInt() % 4 == 0) {
                                randomized = true;

                                cells[0][i].playsDeep = true;
                                if (i < 4) {
                                    targetX[i] = -1;
                                    targetY[i] = -1;
                                }
                            } else {
                                cells[0][i].playsDeep = false;
                            }
                        }
                    } else {
                        // On a shot toward team 0, a deep player whose ball at depth is above
                        // height 300 stops playing deep and gets a fresh target.
                        Ball sBall;
                        Racer pA;
                        for (int i = 0; i < 2; i++) {
                            if ((pA = cells[0][i]).playsDeep) {
                                if (((sBall = pA.findBallAtDepth()) != null) && (sBall.height >> 8 > 300)) {
                                    pA.playsDeep = false;

                                    if (i < 4) {
                                        targetX[i] = -1;
                                        targetY[i] = -1;
                                    }
                                }
                            }
                        }
                    }

                    if ((!cells[0][0].playsDeep) && (!cells[0][1].playsDeep)) {
                        randomized = false;
                    }
                }
                break;
            }
            case 3:
                // Event 2, which BallQueue.tick sends on a landing, matches no case and is
                // ignored.
                for (int i = 0; i < depth + 1; i++) {
                    if (i == servingTeam) {
                        applyRegion(rootIndices[i]);
                    } else {
                        idleRegion(rootIndices[i]);
                    }
                }

                return;
        }
    }

    // Highest ball between the first two landings of the shot
    public final Ball findHighestBall() {
        int highest;
        // Scans from the first landing's slot up to, but not including, the second's, and ties
        // keep the earlier slot. If the second slot is not after the first, as when the path wraps
        // around the ring, the first landing's ball is returned.
        highest = game.scene.landedIndices[0];
        for (int i = highest + 1; i < game.scene.landedIndices[1]; i++) {
            if (game.scene.balls[i].height >> 8 > game.scene.balls[highest].height >> 8) {
                highest = i;
            }
        }

        return game.scene.balls[highest];
    }

    /**
     * Moving a player (index below 4) to state 1 clears its target so steerFor picks a fresh one;
     * slots 4 and 5 have no target.
     */
    public final void setState(int index, int newState) {
        this.state[index] = newState;
        if ((newState == 1) && (index < 4)) {
            targetX[index] = -1;
            targetY[index] = -1;
        }
    }

    // State 0 follows the player's keys, state 1 is steered by the AI
    private short actionFor(int player) {
        short keys = 0;
        switch (state[player]) {
            case 0:
                keys = game.keysHeld;
                break;
            case 1:
                keys = steerFor(player);
                break;
        }
        return keys;
    }

    /**
     * allocState must come before the setState loop, because setState writes targetX and targetY.
     */
    private void allocSearch() {
        this.cells = new Racer[2][];
        this.regionIndex = new int[2];
        this.regionSide = new int[2];
        this.splitBounds = new int[2][4];
        this.splitChoice = new int[2];
        this.chosenSide = new int[2];
        this.swapped = new boolean[2];

        this.randomized = false;

        this.bestBall = null;

        this.depth = -1;
        allocState();
        int i;
        for (i = 0; i < 6; i++) {
            setState(i, 1);
        }
    }

    private void freeSearch() {
        cells = null;
        regionIndex = null;
        regionSide = null;
        splitBounds = null;
        splitChoice = null;
        chosenSide = null;
        swapped = null;

        freeState();
    }
}
