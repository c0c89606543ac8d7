package unnamed;

/** A value that eases toward a target: each update moves it by 1/rate of the distance left. */
final class Gauge {
    private int value;
    private int target;
    private final int rate;

    Gauge(int value, int rate) {
        this.value = value;
        this.target = value;
        this.rate = rate;
    }

    /** One tick: moves the value toward the target, at least by 1 while they differ. */
    void update() {
        int step = (target - value) / rate;
        if (step == 0 && target != value) {
            step = target > value ? 1 : -1;
        }
        value += step;
    }

    void moveTo(int target) {
        this.target = target;
    }

    void snapTo(int value) {
        this.value = value;
        this.target = value;
    }

    int getValue() {
        return value;
    }

    int getTarget() {
        return target;
    }
}
