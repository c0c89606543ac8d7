package unnamed;
final class Panel {
    static int[] offsetX, offsetY;
    ImageSet animation;
    byte facing;
    Panel(int unit, short entity, byte kind, byte palSlot) {}
    static void resetAll() {}
    void reset() {}
    void respawn(short entity, byte kind) {}
    void release() {}
    void setState(int s) {}
    void setSubState(int s) {}
    void setStatus(int s) {}
    void setOrderState(int s) {}
    void setCommandTarget(int target, int flag) {}
    void cancelOrders() {}
    void setSelected(boolean b) {}
    boolean isActive() { return false; }
    boolean isDone() { return false; }
    boolean isReady() { return false; }
    boolean isEnabled() { return false; }
    boolean isIdle() { return false; }
    boolean isHidden() { return false; }
    boolean isDisabled() { return false; }
    boolean isVisible() { return false; }
    void stop() {}
    boolean hasState(int mask) { return false; }
    void applyMask(int mask) {}
    void playEffect(int e) {}
    void animate(int ms) {}
    void update(int ms) {}
    void draw(int x, int y) {}
    void setAnimation(int id) {}
    void setFacing(byte d) {}
    short getOwner() { return -1; }
}
