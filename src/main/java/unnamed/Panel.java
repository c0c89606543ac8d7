package unnamed;

/**
 * A person on the isometric board: unit 0..20 (0 is the player), bound to GameScreen entity
 * baseIndex + unit, whose cell position is xs/ys (16.16) and whose screen position is
 * entitySpriteX/entitySpriteY. The panel is the body: pose, facing, drawing, its behaviour state and
 * the choices of its free will. Everything it does over time (walking, actions) runs as a
 * command on its MenuItem (GameScreen.menuItems[unit]); the panel only asks for commands.
 *
 * Data read (through GameScreen):
 * - the pose table -22541 (slot 0..51 = pose id): getSlotPair(pose) holds the animation id of
 *   the pose seen from the front (facing 0 and 1) and from the back (facing 2 and 3), 0 for
 *   none (the other one is used then). The art looks to the screen left; facing 0 and 3 are
 *   drawn mirrored. getSlotValue(pose) is the head height in pixels (0 means 40), kept in
 *   offsetY; hasSlotFlag(pose, 0) marks a low pose (sitting, lying), which isVisible reports.
 *   The poses this class and MenuItem use themselves are STAND 0, WALK 1, TALK 2 and USE 4; the
 *   mini-games use others. The animation of a pose is drawn with the unit's layer table
 *   getCardLayout(palette slot), which loadCardLayout/loadSlot build when the unit is placed.
 * - the object records (recordTable +6: need mask, +10: the object's own action), read through
 *   findNearestObject and getObjectAction when the free will picks an object.
 *
 * States (setState, hasState tests bit 1 << state): 0 free, 4 held by another unit's command
 * (status 2), 5 gone from the board, 21 stays where it is (no free will). Order phases
 * (setOrderState, set by GameScreen and the unit's MenuItem): 0 none, 1 walking, 2 acting.
 */
final class Panel {
    /** Per unit: the head point relative to the feet (x, and y = minus the head height). */
    static int[] offsetX, offsetY;
    /** The animation of the current pose; its action is the pose id. */
    ImageSet animation;
    /** Direction the unit looks: 0 +x, 1 +y, 2 -x, 3 -y (as GameScreen.directionTo). */
    byte facing;

    static final int STAND = 0;
    static final int WALK = 1;
    static final int TALK = 2;
    static final int USE = 4;
    private static final int FREE = 0;
    private static final int HELD = 4;
    private static final int GONE = 5;
    private static final int STAY = 21;
    /** The social action a unit starts on its own with another person. */
    private static final int CHAT = 6;
    /** A held unit that nobody comes to is let go after this many ms. */
    private static final int HOLD_LIMIT = 60000;

    private final int unit;
    private final byte palSlot;
    private short entity;
    private int state;
    private int heldFrom;
    private int subState;
    private int status;
    private int orderState;
    private short owner = -1;
    private boolean selected;
    private int pose = -1;
    /** This unit's animations, by pose * 2 + side, made on first use. */
    private final ImageSet[] anims = new ImageSet[104];
    private int shownX = Integer.MIN_VALUE;
    private int shownY;
    private int idleTime;
    private int idleLimit = 4000;
    private int heldTime;

    /** Places unit on entity, using palette slot palSlot; kind's low 2 bits are the facing. */
    Panel(int unit, short entity, byte kind, byte palSlot) {
        this.unit = unit;
        this.palSlot = palSlot;
        respawn(entity, kind);
    }

    /** Allocates the per-unit anchor arrays (all 21 units). */
    static void resetAll() {
        offsetX = new int[21];
        offsetY = new int[21];
    }

    /** Drops the unit's command and every state: a free unit without order. */
    void reset() {
        MenuItem item = item();
        if (item != null) {
            item.clear();
        }
        state = FREE;
        subState = 0;
        status = 0;
        orderState = 0;
        owner = -1;
        selected = false;
        idleTime = 0;
        heldTime = 0;
    }

    /** Places the unit again on entity (after a zone load), with its current looks. */
    void respawn(short entity, byte kind) {
        reset();
        this.entity = entity;
        GameScreen.loadCardLayout(palSlot);
        GameScreen.loadSlot(palSlot);
        facing = (byte) (kind & 3);
        shownX = Integer.MIN_VALUE;
        setAnimation(STAND);
    }

    /** Frees the palette slot and the animations; the unit leaves the board. */
    void release() {
        reset();
        for (int i = 0; i < anims.length; i++) {
            if (anims[i] != null) {
                anims[i].stop();
                anims[i] = null;
            }
        }
        animation = null;
        GameScreen.freeSlot(palSlot);
        if (GameScreen.xs != null && entity < GameScreen.xs.length) {
            GameScreen.removeFromTable(entity);
        }
    }

    /** Sets the behaviour state; 5 hides the unit (not drawn, not tappable), 21 keeps it in place. */
    void setState(int s) {
        if (s == GONE && state != GONE) {
            stop();
            GameScreen.setPickable(entity, false);
        } else if (s != GONE && state == GONE && unit != 0) {
            GameScreen.setPickable(entity, true);
        }
        state = s;
    }

    /** With state 21, sub-state 1 makes the unit turn to the player when the player comes near. */
    void setSubState(int s) {
        subState = s;
    }

    /**
     * Command status. 2: another unit's command is aimed at this one, so it drops its free-will
     * order and waits (held). 0: a held unit is let go; any other unit stops its running command.
     */
    void setStatus(int s) {
        if (s == 2) {
            stop();
            if (status != 2) {
                heldFrom = state;
                if (state != GONE) {
                    state = HELD;
                }
            }
            heldTime = 0;
        } else if (s == 0) {
            if (status == 2) {
                if (state == HELD) {
                    state = heldFrom;
                }
            } else {
                MenuItem item = item();
                if (item != null) {
                    item.clear();
                }
            }
        }
        status = s;
    }

    /** Sets the order phase: 0 none, 1 walking, 2 acting. */
    void setOrderState(int s) {
        orderState = s;
    }

    /** Records the entity the unit's order goes to (-1: a cell or nothing); flag is its approach mode. */
    void setCommandTarget(int target, int flag) {
        owner = (short) target;
    }

    /** Drops a free-will order (orders from the player or a script carry on). Same as stop(). */
    void cancelOrders() {
        stop();
    }

    /** Marks the unit as the player's company: when free it keeps near the player. */
    void setSelected(boolean b) {
        selected = b;
    }

    /** Whether the unit is walking (tapping it is made easier). */
    boolean isActive() {
        return orderState == 1;
    }

    /** Same as isIdle(): no order, nothing running, can take a command. */
    boolean isDone() {
        return isIdle();
    }

    /** Whether the unit stands still, so another unit can start an interaction with it. */
    boolean isReady() {
        return orderState != 1;
    }

    /** Whether another unit may pick this one to chat: on the board, free and idle. */
    boolean isEnabled() {
        return state == FREE && status != 2 && isIdle();
    }

    /** Whether the unit has no command and does nothing. */
    boolean isIdle() {
        MenuItem item = item();
        return orderState == 0 && (item == null || !item.isPending());
    }

    /** Whether the unit is off the board (state 5). */
    boolean isHidden() {
        return state == GONE;
    }

    /** Whether the unit is busy with an action of its own, so only action 460 is offered on it. */
    boolean isDisabled() {
        return unit != 0 && orderState == 2 && status != 2;
    }

    /** Whether the unit is on the board in a full-height pose. */
    boolean isVisible() {
        return state != GONE && !(pose >= 0 && pose < 52 && GameScreen.hasSlotFlag(pose, 0));
    }

    /** Drops a free-will order (orders from the player or a script carry on). */
    void stop() {
        MenuItem item = item();
        if (item != null && item.auto) {
            item.clear();
        }
    }

    /** Whether the state's bit is in mask. */
    boolean hasState(int mask) {
        return state < 32 && (mask >> state & 1) != 0;
    }

    /**
     * Free will: the unit's needs below their thresholds (bit mask from computeMask). A free idle
     * unit goes to the nearest free object that serves one of them and runs the object's own
     * action; failing that, a person other than the player goes to chat with a free person.
     */
    void applyMask(int mask) {
        if (state != FREE || status == 2 || !isIdle()) {
            return;
        }
        int object = GameScreen.findNearestObject(mask, unit, false);
        if (object >= 0) {
            int action = GameScreen.getObjectAction(object, 0);
            if (action >= 0) {
                order(action, object, 0, 0);
                return;
            }
        }
        if (unit != 0) {
            int partner = GameScreen.findFreePerson(unit, -1, false);
            if (partner >= 0 && partner != entity) {
                order(CHAT, partner, 0, 0);
            }
        }
    }

    /** Shows effect sprite e (a balloon) over the unit. */
    void playEffect(int e) {
        GameScreen.addSprite(unit, e, -1);
    }

    /**
     * Per frame: advances the animation, lets a forgotten held unit go, puts an idle unit back to
     * standing when its action pose is over, and moves the unit's screen position with its cell
     * position.
     */
    void animate(int ms) {
        if (status == 2 && (heldTime += ms) > HOLD_LIMIT && GameScreen.mode != 2) {
            setStatus(0);
        }
        if (animation != null) {
            animation.update(ms);
            if (GameScreen.mode != 2 && status != 2 && pose != STAND && isIdle()
                    && (pose == WALK || pose == TALK || pose == USE || animation.isFinished())) {
                setAnimation(STAND);
            }
        }
        int x = GameScreen.xs[entity];
        int y = GameScreen.ys[entity];
        if (x != shownX || y != shownY) {
            shownX = x;
            shownY = y;
            GameScreen.projectToScreen(x, y);
            GameScreen.entitySpriteX[entity] = GameScreen.pixelPosX;
            GameScreen.entitySpriteY[entity] = GameScreen.pixelPosY;
            GameScreen.boardDirtyFlags |= 1;
        }
    }

    /**
     * Per frame, the unit's own behaviour: a person left idle for a few seconds strolls to a cell
     * nearby, or back next to the player when it keeps the player company; a staying person with
     * sub-state 1 turns to the player close by.
     */
    void update(int ms) {
        if (state == STAY) {
            if (subState == 1 && unit != 0) {
                int me = GameScreen.baseIndex + unit;
                if (cells(me, GameScreen.baseIndex) <= 2) {
                    byte d = GameScreen.directionBetween(me, GameScreen.baseIndex);
                    if (d != facing) {
                        setFacing(d);
                    }
                }
            }
            return;
        }
        if (unit == 0 || state != FREE || status == 2 || GameScreen.mode != 0 && GameScreen.mode != 1 || !isIdle()) {
            idleTime = 0;
            return;
        }
        if ((idleTime += ms) < idleLimit) {
            return;
        }
        idleTime = 0;
        idleLimit = 3000 + GameScreen.nextRandomHigh() * 24;
        int me = GameScreen.baseIndex + unit;
        if (selected) {
            if (cells(me, GameScreen.baseIndex) > 3) {
                order(-3, GameScreen.baseIndex, 0, 0);
            }
            return;
        }
        int x = (GameScreen.xs[me] >> 16) + GameScreen.nextRandomHigh() % 7 - 3;
        int y = (GameScreen.ys[me] >> 16) + GameScreen.nextRandomHigh() % 7 - 3;
        order(-3, -1, x, y);
    }

    /** Draws the unit with its feet at x, y, then its effect sprites at its head. */
    void draw(int x, int y) {
        if (state == GONE || animation == null) {
            return;
        }
        animation.draw(x, y, GameScreen.getCardLayout(palSlot));
        GameScreen.paintSprites(unit, x + offsetX[unit], y + offsetY[unit]);
    }

    /** Starts pose id (0..51) from its beginning. */
    void setAnimation(int id) {
        pose = id;
        show(true);
    }

    /** Turns the unit to direction d (0..3), keeping its pose. */
    void setFacing(byte d) {
        facing = (byte) (d & 3);
        show(false);
    }

    /** The entity the unit's order goes to, -1 for none. */
    short getOwner() {
        return owner;
    }

    /** Switches to the animation of the pose for the facing; restart plays it from the start. */
    private void show(boolean restart) {
        if (pose < 0 || pose >= 52) {
            return;
        }
        short[] pair = GameScreen.getSlotPair(pose);
        int side = facing >= 2 ? 1 : 0;
        if (pair[side] == 0) {
            side ^= 1;
        }
        int id = pair[side];
        ImageSet next = null;
        if (id != 0) {
            int k = pose * 2 + side;
            if ((next = anims[k]) == null) {
                next = anims[k] = ImageSet.create((short) id);
            }
        }
        if (next == null) {
            next = animation;
        } else if (next != animation) {
            if (animation != null) {
                animation.stop();
            }
            animation = next;
            restart = true;
        }
        if (next != null) {
            if (restart) {
                next.start();
            }
            // The animation already plays this pose's frames for the side: only its pose id is set,
            // so a turn (restart false) keeps the frame it is at.
            next.action = pose;
            next.setFlipped(facing == 0 || facing == 3);
        }
        int height = GameScreen.getSlotValue(pose);
        offsetY[unit] = -(height != 0 ? height : 40);
    }

    /** Gives the unit's MenuItem a free-will command. */
    private void order(int action, int target, int x, int y) {
        MenuItem item = item();
        if (item != null) {
            item.setCommand((short) action, (short) target, (byte) x, (byte) y, (byte) 0);
            item.auto = true;
        }
    }

    private MenuItem item() {
        return GameScreen.menuItems != null ? GameScreen.menuItems[unit] : null;
    }

    /** Distance in whole cells between entities a and b. */
    private static int cells(int a, int b) {
        int dx = (GameScreen.xs[a] >> 16) - (GameScreen.xs[b] >> 16);
        int dy = (GameScreen.ys[a] >> 16) - (GameScreen.ys[b] >> 16);
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }
}
