/*
 * Produces screen-shake offsets over time. set() stores the amplitudes, an interval of at least 1
 * and the end time. Each get() returns the same shared TPoint, drawing a new random offset once
 * interval has passed since the last draw and zeroing it at endTime. With time 0 the shake stops
 * only on clear().
 */
package jp.garrerix.ayakashi;

class TQuake {
    boolean busy;
    int vertical;
    int horizontal;
    int interval;
    long startTime;
    long endTime;
    int lastTime;
    TPoint lastPoint = new TPoint();

    public void set(int vertical, int horizontal, int interval, int time, long currentTime) {
        this.vertical = vertical;
        this.horizontal = horizontal;
        this.interval = (interval == 0) ? 1 : interval;
        startTime = currentTime;
        endTime = this.startTime + time;
        lastTime = 0;
        busy = true;
    }

    public TPoint get(long currentTime) {
        if (busy) {
            if (startTime != endTime && currentTime >= endTime) {
                lastPoint.x = 0;
                lastPoint.y = 0;
                busy = false;
            } else {
                int tick = (int) (currentTime - startTime);
                if (tick >= (lastTime + interval)) {
                    int x = (int) (Math.random() * horizontal);
                    int y = (int) (Math.random() * vertical);
                    // Each new offset takes the opposite sign of the last one, so an x of 3
                    // followed by a draw of 5 gives -5.
                    x = (lastPoint.x >= 0) ? x * -1 : x;
                    y = (lastPoint.y >= 0) ? y * -1 : y;
                    lastPoint.x = x;
                    lastPoint.y = y;
                    lastTime = tick;
                }
            }
        }
        return lastPoint;
    }

    public void clear() {
        busy = false;
        // A stopped shake leaves the screen back at the origin.
        lastPoint.x = 0;
        lastPoint.y = 0;
    }

    public boolean isAction() {
        return busy;
    }
}
