package unnamed;
final class MenuItem {
    short target;
    byte[] params;
    MenuItem(int index) {}
    void update(int ms) {}
    short getType() { return -1; }
    void setType(int t) {}
    boolean isActive() { return false; }
    boolean isPending() { return false; }
    void setCommand(short cmd, short target, byte a1, byte a2, byte a3) {}
    void clear() {}
    boolean handle(int eventId) { return false; }
}
