package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sounds, played with javax.microedition.media: each sound id is registered with a resource name
 * and a type (1 = MIDI, 6 = WAV) and loaded through GameScreen's file loader on its first play. The static
 * player vibrates the device.
 */
final class SoundManager {
    /** Sound on or off; apply() puts a change into effect. */
    static boolean enabled = true;
    /** The vibration player. */
    static final SoundManager player = new SoundManager();

    private static final String[] names = new String[32];
    private static final int[] types = new int[32];
    private static final Player[] players = new Player[32];
    private static int volume = 100;

    private SoundManager() {
    }

    static void register(int id, String name, int type) {
        names[id] = name;
        types[id] = type;
    }

    /** Plays a registered sound; loops is the play count, -1 for ever. Returns false when it cannot play. */
    static boolean play(int id, int loops) {
        if (!enabled || id < 0 || id >= names.length || names[id] == null) {
            return false;
        }
        try {
            Player p = players[id];
            if (p == null) {
                byte[] data = GameScreen.loadFileByName(names[id]);
                if (data == null || data.length == 0) {
                    return false;
                }
                p = Manager.createPlayer(new ByteArrayInputStream(data), types[id] == 1 ? "audio/midi" : "audio/x-wav");
                p.realize();
                players[id] = p;
            } else {
                p.stop();
                p.setMediaTime(0);
            }
            p.setLoopCount(loops);
            setLevel(p);
            p.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void stop(int id) {
        if (id >= 0 && id < players.length && players[id] != null) {
            try {
                players[id].stop();
            } catch (Exception e) {
            }
        }
    }

    static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stop(i);
        }
    }

    static void releaseAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }

    /** Puts the enabled flag and the volume into effect on the loaded players. */
    static void apply() {
        if (!enabled) {
            stopAll();
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                setLevel(players[i]);
            }
        }
    }

    static int getVolume() {
        return volume;
    }

    static void setVolume(int level) {
        volume = level;
        apply();
    }

    /** Sets the starting volume level (0..100) without touching the players. */
    static void configure(int level) {
        volume = level;
    }

    /** Whether the device can vibrate. */
    static boolean isSupported() {
        return GameScreen.midlet != null;
    }

    /** Per frame: closes one-shot players that have finished, so their memory is freed. */
    static void update() {
        for (int i = 0; i < players.length; i++) {
            Player p = players[i];
            if (p != null && types[i] != 1 && p.getState() != Player.STARTED) {
                p.close();
                players[i] = null;
            }
        }
    }

    /** Vibrates for the given number of milliseconds. */
    void play(int millis) {
        Display.getDisplay(GameScreen.midlet).vibrate(millis);
    }

    private static void setLevel(Player p) {
        VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }
}
