package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs what a unit does over time: menuItems[u] runs unit u's command (walk, use an object,
 * a social action, a quest start, a mini-game), and the item made with index 22 is the global
 * event handler, which runs the event scripts of the quests (handle). Both run programs of
 * the same little language, one step after another, some steps waiting (for time, a walk, an
 * animation, another unit, the end of a mini-game).
 *
 * A program is a list of 16-bit words: an opcode, then its arguments. "Subject" is the unit the
 * program acts on (a unit's own item: that unit; the global handler: unit 0 until UNIT), and
 * "target" is the command's target entity (the global handler: none until TARGET). Walking
 * steps given to another unit than the item's own are handed to that unit's item as a walk
 * command and waited for.
 * <pre>
 *  0 END
 *  1 GO                walk to the target's free spot; without target to the cell in params 0, 1
 *                      (a walk command); no way there ends the program
 *  2 GO_CELL x y       3 GO_POINT i (zone point GameScreen.getZonePoint(i): x low byte, y high byte)
 *  4 FACE              subject and target person turn to each other
 *  5 POSE p            pose of the subject
 *  6 TARGET_POSE p     pose of the target person, if it is idle or held by this item
 *  7 WAIT ms           8 WAIT_POSE (until the subject's animation has finished)
 *  9 NEED n amount     need n (0..2) of the subject; 25600 = 100 %
 * 10 USE amount        each need n of the subject whose bit 1 << n the target object's need mask
 *                      (recordTable +6) has
 * 11 SOCIAL            the player's social action on the target person (applyMove, endTurn);
 *                      only for actions with flag bit 2
 * 12 MONEY amount      (the player's money; only in the player's or the global handler's programs)
 * 13 GAME g            mini-game 0..4 on the target, 1 and 4 with a person; waits
 * 14 QUEST             starts the quest on the target (startRoute)
 * 15 EXIT n            chooses exit n of the current quest step
 * 16 RULE i on         17 FLAG i on (status flag i set or cleared)
 * 18 SAY title text    notice with two text ids      19 HINT i (one-time hint i)
 * 20 EVENT id          event script id, after what the global handler runs now
 * 21 SOUND kind index  playRandomSound; index -1 is the subject's voice
 * 22 EFFECT anim       the target object plays animation anim once
 * 23 BALLOON kind      effect sprite over the subject
 * 24 UNIT u            subject := unit u, no target   25 TARGET e (target := external index e)
 * 26 ORDER action      gives the subject the command action on the target
 * 27 WAIT_UNIT         until the subject is idle
 * 28 STATE s           subject's state (5 takes it off the board, 0 puts it back)
 * 29 SELECT on         subject keeps the player company or not
 * 30 PICKABLE e on     whether entity e can be tapped
 * 31 BLOCK x1 y1 x2 y2 cells closed to walking       32 UNBLOCK (reopens them)
 * 33 ZONE n            travel to zone n                   34 MAP (opens the zone map, state 13)
 * </pre>
 * A step that fails on bad data ends its program. Programs come from:
 * - the action table 27937 (GameScreen.actionTable): the words after an action's 3 header words are the
 *   program of that action; an action without words gets a built-in program: -3 walks; 12
 *   starts a quest; 31, 49, 50, 32, 80 start mini-games 0..4; on a person a social action
 *   (walk, face, TALK poses 2.5 s, SOCIAL, NEED 2 +10 %); on an object its use (walk, face, USE
 *   pose 3 s, USE +40 %).
 * - the file "events" (GameScreen.loadFileByName): a big-endian short count, then per event its
 *   short id, a short word count n and n words. No file or no entry: handle returns false.
 * A command on a person holds that person (Panel.setStatus(2)) until it ends, and the spot taken
 * next to a person or at an object is reserved meanwhile (reserveSpot); actions that
 * getCommandFlag marks (flag 1024, action 29) stop two cells away.
 * When the player's command on a target ends well, quest rules of type 0 are told
 * (onTrigger(0, target, action); for a person also with key 0, "any person").
 */
final class MenuItem {
    /** The command's target as an external index, -1 for none. */
    short target;
    /** The command's three argument bytes (a walk's cell x, y). */
    byte[] params = new byte[3];
    /** Whether the command comes from the unit's free will (Panel sets it; setCommand clears it). */
    boolean auto;

    private static final int SPEED = 220;
    private static final int W_TIME = 1;
    private static final int W_POSE = 2;
    private static final int W_WALK = 3;
    private static final int W_UNIT = 4;
    private static final int W_GAME = 5;
    private static final byte[] DX = {1, 0, -1, 0};
    private static final byte[] DY = {0, 1, 0, -1};
    private static final short[] GAME_ACTIONS = {31, 49, 50, 32, 80};
    private static final short[] WALK = {1};
    private static final short[] QUEST = {1, 4, 14};
    private static final short[] SOCIAL = {1, 4, 5, Panel.TALK, 6, Panel.TALK, 21, 4, -1, 7, 2500, 11, 9, 2, 2560,
            5, Panel.STAND, 6, Panel.STAND};
    private static final short[] USE = {1, 4, 5, Panel.USE, 7, 3000, 10, 10240, 5, Panel.STAND};
    private static final short[] NOTHING = {};
    private static Hashtable events;
    private static MenuItem global;

    private final int index;
    private short type = -1;
    private short tgt = -1;
    private short[] code;
    private int pc;
    private int end;
    private boolean command;
    private boolean scripted;
    private boolean executing;
    private boolean dialog;
    private int subject;
    private int wait;
    private int timer;
    private byte arrive = -1;
    private short[] pathX;
    private short[] pathY;
    private int nodes;
    private int node;
    private boolean moving;
    private final byte[] spot = new byte[3];
    private int[] zone;
    private short reserved = -1;
    private byte reservedDir;
    private short held = -1;
    private Vector queue;

    /** Item of unit index (0..20), or the global event handler (22). */
    MenuItem(int index) {
        this.index = index;
        subject = index < 21 ? index : 0;
        if (index >= 21) {
            global = this;
        }
    }

    /** Runs the program for ms milliseconds; when it ends, the next queued event script starts. */
    void update(int ms) {
        if (code == null && !startQueued() || index < 21 && GameScreen.xs == null) {
            return;
        }
        run(ms);
    }

    /** The running command's action id (-4 while an event script drives the unit), -1 for none. */
    short getType() {
        return type;
    }

    /** Sets the type shown while no command runs (GameScreen uses 30). */
    void setType(int t) {
        type = (short) t;
    }

    /** Whether the item runs a command that the player did not give (free will or script). */
    boolean isActive() {
        return code != null && (auto || scripted);
    }

    /** Whether the item has a command or script that has not ended. */
    boolean isPending() {
        return code != null;
    }

    /** Starts action cmd on target (internal index, -1 for none) with three argument bytes. */
    void setCommand(short cmd, short target, byte a1, byte a2, byte a3) {
        release();
        type = cmd;
        tgt = target < 0 ? -1 : target;
        this.target = GameScreen.toExternalIndex(tgt);
        params[0] = a1;
        params[1] = a2;
        params[2] = a3;
        auto = false;
        scripted = false;
        command = true;
        subject = index < 21 ? index : 0;
        arrive = -1;
        wait = 0;
        zone = GameScreen.xs;
        Panel person = tgt > GameScreen.baseIndex ? unit(tgt - GameScreen.baseIndex) : null;
        if (person != null) {
            person.setStatus(2);
            held = tgt;
        }
        code = program(cmd, tgt);
        pc = 0;
        end = code.length;
        short[] cs = GameScreen.actionTable;
        if (cmd >= 0 && cmd < 565 && cs != null) {
            int start = GameScreen.actionOffsets[cmd];
            if (cs[start + 2] > 0) {
                code = cs;
                pc = start + 3;
                end = pc + cs[start + 2];
            }
        }
    }

    /** Drops the command or script and the queued scripts; the unit stands where it is. */
    void clear() {
        if (queue != null) {
            queue.removeAllElements();
        }
        drop();
    }

    /** Ends what runs: the held person, the reserved spot and the program are let go. */
    private void drop() {
        release();
        code = null;
        type = -1;
        auto = false;
        scripted = false;
        command = false;
    }

    /**
     * Runs event script eventId: at once when the item is free (until its first wait), else after
     * what runs now. True when the script opened a notice before its first wait.
     */
    boolean handle(int eventId) {
        short[] script = script(eventId);
        if (script == null) {
            return false;
        }
        if (code != null || executing) {
            if (queue == null) {
                queue = new Vector();
            }
            queue.addElement(script);
            return false;
        }
        start(script);
        dialog = false;
        run(0);
        return dialog;
    }

    /** The built-in program of a command without its own words. */
    private static short[] program(int cmd, int target) {
        if (cmd == -3) {
            return WALK;
        }
        if (cmd == 12) {
            return QUEST;
        }
        for (int g = 0; g < GAME_ACTIONS.length; g++) {
            if (cmd == GAME_ACTIONS[g]) {
                return new short[] {1, 4, 13, (short) g};
            }
        }
        if (target < 0) {
            return NOTHING;
        }
        return target >= GameScreen.baseIndex ? SOCIAL : USE;
    }

    private void start(short[] script) {
        code = script;
        pc = 0;
        end = script.length;
        type = (short) (index < 21 ? -4 : -1);
        tgt = -1;
        target = -1;
        subject = index < 21 ? index : 0;
        arrive = -1;
        wait = 0;
        auto = false;
        scripted = true;
        command = false;
    }

    private boolean startQueued() {
        if (queue == null || queue.isEmpty()) {
            return false;
        }
        short[] script = (short[]) queue.elementAt(0);
        queue.removeElementAt(0);
        start(script);
        return true;
    }

    private void run(int ms) {
        executing = true;
        for (int steps = 0; code != null && steps < 100; steps++) {
            try {
                if (wait != 0) {
                    if (!waitOver(ms)) {
                        break;
                    }
                    wait = 0;
                }
                ms = 0;
                if (pc >= end) {
                    finish(true);
                } else {
                    step();
                }
            } catch (RuntimeException e) {
                finish(false);
            }
        }
        executing = false;
    }

    private boolean waitOver(int ms) {
        switch (wait) {
            case W_TIME:
                return (timer -= ms) <= 0;
            case W_POSE:
                return unit(subject) == null || GameScreen.isUnitAnimationDone(subject);
            case W_WALK:
                return walk(ms);
            case W_UNIT:
                return unit(subject) == null || item(subject) == this || GameScreen.isUnitDone(subject);
            case W_GAME:
                return GameScreen.mode != 2;
            default:
                return true;
        }
    }

    private int arg() {
        return pc < end ? code[pc++] : 0;
    }

    private void step() {
        int base = GameScreen.baseIndex;
        Panel p = unit(subject);
        Panel t = tgt >= base ? unit(tgt - base) : null;
        int a;
        int b;
        switch (code[pc++]) {
            case 1:
                if (tgt >= 0) {
                    goTo(tgt, 0, 0);
                } else if (type == -3) {
                    goTo(-1, params[0], params[1]);
                }
                break;
            case 2:
                a = arg();
                goTo(-1, a, arg());
                break;
            case 3:
                a = GameScreen.getZonePoint(arg());
                goTo(-1, (byte) a, (byte) (a >> 8));
                break;
            case 4:
                if (p != null && tgt >= 0) {
                    int me = base + subject;
                    p.setFacing(subject == index && arrive >= 0 ? arrive : GameScreen.directionBetween(me, tgt));
                    if (t != null && t != p && (held == tgt || t.isIdle())) {
                        t.setFacing(GameScreen.directionBetween(tgt, me));
                    }
                }
                break;
            case 5:
                a = arg();
                if (p != null) {
                    p.setAnimation(a);
                }
                break;
            case 6:
                a = arg();
                if (t != null && t != p && (held == tgt || t.isIdle())) {
                    t.setAnimation(a);
                }
                break;
            case 7:
                timer = arg();
                wait = W_TIME;
                break;
            case 8:
                wait = W_POSE;
                break;
            case 9:
                a = arg();
                need(subject, a, arg());
                break;
            case 10:
                a = arg();
                if (tgt >= 0 && tgt < base && (GameScreen.entityFlags[tgt] & 16) != 0) {
                    b = GameScreen.recordTable[GameScreen.entityDataIndex[tgt] + 6];
                    for (int n = 0; n < 3; n++) {
                        if ((b & 1 << n) != 0) {
                            need(subject, n, a);
                        }
                    }
                }
                break;
            case 11:
                if (subject == 0 && t != null && tgt > base && type >= 0 && GameScreen.hasBits(type, 2)) {
                    GameScreen.applyMove(tgt - base, type);
                    GameScreen.endTurn();
                }
                break;
            case 12:
                a = arg();
                if (index == 0 || this == global) {
                    GameScreen.addScore(a);
                }
                break;
            case 13:
                a = arg();
                if (a >= 0 && a <= 4 && (a == 0 || a == 3 || tgt >= 0 && (tgt >= base || a == 2))) {
                    GameScreen.startMiniGame(a, GameScreen.toExternalIndex(tgt), tgt);
                    wait = W_GAME;
                }
                break;
            case 14:
                dialog |= GameScreen.startRoute(GameScreen.toExternalIndex(tgt));
                break;
            case 15:
                dialog |= GameScreen.chooseExit(arg());
                break;
            case 16:
                a = arg();
                GameScreen.setRuleActive(a, arg() != 0);
                break;
            case 17:
                a = arg();
                if (arg() != 0) {
                    GameScreen.unlockFlag(a);
                } else {
                    GameScreen.lockFlag(a);
                }
                break;
            case 18:
                a = arg();
                dialog |= GameScreen.enqueueCommand(0, a, arg(), 0);
                break;
            case 19:
                a = arg();
                if (!GameScreen.isHintShown(a)) {
                    GameScreen.showHintOnce(a, 0, 0);
                    dialog = true;
                }
                break;
            case 20:
                a = arg();
                if (global != null) {
                    global.handle(a);
                }
                break;
            case 21:
                a = arg();
                b = arg();
                GameScreen.playRandomSound(a, b >= 0 ? b : GameScreen.getItemBits(subject, 0) & 1);
                break;
            case 22:
                a = arg();
                if (tgt >= 0 && tgt < base) {
                    GameScreen.addEffect(GameScreen.toExternalIndex(tgt), a);
                }
                break;
            case 23:
                a = arg();
                if (p != null) {
                    p.playEffect(a);
                }
                break;
            case 24:
                subject = arg();
                tgt = -1;
                arrive = -1;
                break;
            case 25:
                tgt = GameScreen.toInternalIndex(arg());
                arrive = -1;
                break;
            case 26:
                a = arg();
                MenuItem m = item(subject);
                if (p != null && m != null && m != this) {
                    m.setCommand((short) a, tgt, (byte) 0, (byte) 0, (byte) 0);
                    m.scripted = true;
                }
                break;
            case 27:
                wait = W_UNIT;
                break;
            case 28:
                a = arg();
                if (p != null) {
                    GameScreen.setUnitState(subject, a);
                }
                break;
            case 29:
                a = arg();
                if (p != null) {
                    if (a != 0) {
                        GameScreen.makeCompanion(subject);
                    } else {
                        p.setSelected(false);
                    }
                }
                break;
            case 30:
                a = arg();
                GameScreen.setPickable(GameScreen.toInternalIndex(a), arg() != 0);
                break;
            case 31:
                a = arg();
                b = arg();
                int c = arg();
                GameScreen.blockRect(a, b, c, arg());
                break;
            case 32:
                GameScreen.restoreTiles();
                break;
            case 33:
                GameScreen.enterZone(arg());
                break;
            case 34:
                GameScreen.changeState(13, 0, 1);
                break;
            default:
                pc = end;
                break;
        }
    }

    /** Walks the subject to the target (>= 0) or to cell x, y; another unit gets it as a command. */
    private void goTo(int target, int x, int y) {
        if (subject != index) {
            MenuItem m = item(subject);
            if (unit(subject) != null && m != null && m != this) {
                m.setCommand((short) -3, (short) target, (byte) x, (byte) y, (byte) 0);
                m.scripted = true;
                wait = W_UNIT;
            }
            return;
        }
        Panel p = unit(index);
        if (p == null) {
            return;
        }
        if (plan(p, target, x, y)) {
            wait = W_WALK;
        } else {
            finish(false);
        }
    }

    /**
     * Finds the way: to a target, its free spot nearest to the unit (a side of a person, an
     * object's use cell; reserved until the command ends), else any open cell next to it.
     */
    private boolean plan(Panel p, int target, int gx, int gy) {
        halt(zone != null && zone == GameScreen.xs);
        zone = GameScreen.xs;
        int base = GameScreen.baseIndex;
        int me = base + index;
        int mx = GameScreen.xs[me] >> 16;
        int my = GameScreen.ys[me] >> 16;
        if (target < 0) {
            return route(mx, my, gx, gy);
        }
        if (target == me) {
            return true;
        }
        int flag = GameScreen.getCommandFlag(type);
        p.setCommandTarget(target, flag);
        int dir = GameScreen.findPathStep(target, mx, my, true, flag);
        if (dir >= 0 && GameScreen.computeMove(target, dir, spot, flag) && route(mx, my, spot[0], spot[1])) {
            if (GameScreen.reserveSpot(target, dir)) {
                reserved = (short) target;
                reservedDir = (byte) dir;
            }
            arrive = spot[2];
            return true;
        }
        int tx = GameScreen.xs[target] >> 16;
        int ty = GameScreen.ys[target] >> 16;
        for (int d = 0; d < 4; d++) {
            if (route(mx, my, tx + DX[d], ty + DY[d])) {
                return true;
            }
        }
        return false;
    }

    /** Runs the path search from cell mx, my to gx, gy and keeps the cells of the way. */
    private boolean route(int mx, int my, int gx, int gy) {
        int length = GameScreen.findPath(mx, my, gx, gy, (byte) 0, false);
        if (length < 2) {
            return false;
        }
        byte[] way = GameScreen.pathBuffer;
        int ox = mx - (way[0] & 0xff);
        int oy = my - (way[1] & 0xff);
        nodes = length >> 1;
        if (pathX == null || pathX.length < nodes) {
            pathX = new short[nodes];
            pathY = new short[nodes];
        }
        for (int i = 0; i < nodes; i++) {
            pathX[i] = (short) ((way[i << 1] & 0xff) + ox);
            pathY[i] = (short) ((way[(i << 1) + 1] & 0xff) + oy);
        }
        node = 0;
        moving = false;
        return true;
    }

    /** Moves the unit along its way for ms; true once it stands on the last cell. */
    private boolean walk(int ms) {
        Panel p = unit(index);
        if (p == null || zone != GameScreen.xs) {
            return true;
        }
        int e = GameScreen.baseIndex + index;
        int[] xs = GameScreen.xs;
        int[] ys = GameScreen.ys;
        int budget = ms * SPEED;
        while (node < nodes) {
            int nx = pathX[node] << 16;
            int ny = pathY[node] << 16;
            int x = xs[e];
            int y = ys[e];
            if (x == nx && y == ny) {
                node++;
                continue;
            }
            if (!moving) {
                moving = true;
                p.setAnimation(Panel.WALK);
            }
            p.setOrderState(1);
            if (budget <= 0) {
                return false;
            }
            byte d = GameScreen.directionTo(x, y, nx, ny);
            if (d != p.facing) {
                p.setFacing(d);
            }
            if (x != nx) {
                int m = Math.min(Math.abs(nx - x), budget);
                xs[e] = nx > x ? x + m : x - m;
                budget -= m;
            } else {
                int m = Math.min(Math.abs(ny - y), budget);
                ys[e] = ny > y ? y + m : y - m;
                budget -= m;
            }
        }
        if (moving) {
            moving = false;
            p.setAnimation(Panel.STAND);
        }
        if (arrive >= 0) {
            p.setFacing(arrive);
        }
        p.setOrderState(2);
        return true;
    }

    /** Ends the program; a command of the player that ended well is reported to the quest rules. */
    private void finish(boolean ok) {
        short cmd = type;
        short on = tgt;
        boolean report = ok && command && index == 0 && cmd >= 0 && on >= 0 && GameScreen.xs != null;
        drop();
        if (report) {
            short key = GameScreen.toExternalIndex(on);
            GameScreen.onTrigger(0, key, cmd, -1, -1);
            if (on > GameScreen.baseIndex) {
                GameScreen.onTrigger(0, 0, cmd, -1, -1);
            }
        }
        startQueued();
    }

    /** Lets the held person go, gives back the reserved spot and stops the unit on a cell. */
    private void release() {
        boolean same = zone != null && zone == GameScreen.xs;
        if (same && held >= 0) {
            Panel h = unit(held - GameScreen.baseIndex);
            if (h != null) {
                h.setStatus(0);
            }
        }
        held = -1;
        halt(same);
        Panel p = unit(index);
        if (p != null) {
            p.setOrderState(0);
        }
        wait = 0;
    }

    /** Gives back the reserved spot and stops a walk on the nearest cell (same: still the same zone). */
    private void halt(boolean same) {
        if (same && reserved >= 0) {
            GameScreen.releaseSpot(reserved, reservedDir);
        }
        reserved = -1;
        Panel p = unit(index);
        if (p != null && moving && same) {
            int e = GameScreen.baseIndex + index;
            GameScreen.xs[e] = GameScreen.xs[e] + 0x8000 & ~0xffff;
            GameScreen.ys[e] = GameScreen.ys[e] + 0x8000 & ~0xffff;
            p.setAnimation(Panel.STAND);
        }
        moving = false;
        nodes = 0;
        node = 0;
    }

    private static void need(int unit, int need, int amount) {
        if (unit >= 0 && unit < 21 && need >= 0 && need < 3) {
            GameScreen.addNeed(unit, need, amount);
        }
    }

    /** Unit u's panel when it is on the board of a loaded zone, else null. */
    private static Panel unit(int u) {
        return u >= 0 && u < 21 && GameScreen.panels != null && GameScreen.xs != null ? GameScreen.getUnit(u) : null;
    }

    private static MenuItem item(int u) {
        return u >= 0 && u < 21 && GameScreen.menuItems != null ? GameScreen.menuItems[u] : null;
    }

    /** Event script id from the "events" file, read on first use; null when there is none. */
    private static short[] script(int id) {
        if (events == null) {
            events = new Hashtable();
            byte[] data = GameScreen.loadFileByName("events");
            if (data != null && data.length >= 2) {
                int count = (data[0] & 0xff) << 8 | data[1] & 0xff;
                int pos = 2;
                for (int i = 0; i < count && pos + 4 <= data.length; i++) {
                    int key = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
                    int n = (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                    pos += 4;
                    if (pos + 2 * n > data.length) {
                        break;
                    }
                    short[] words = new short[n];
                    for (int k = 0; k < n; k++, pos += 2) {
                        words[k] = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
                    }
                    events.put(new Integer(key), words);
                }
            }
        }
        return (short[]) events.get(new Integer(id));
    }
}
