/**
 * Screens get input, ticks, updates and draw calls through these methods.
 */
public interface Screen {
    void processInput();
    void enter();
    void suspend();
    void update();
    void handleTick(int key);
    void handleKey(int dir);
    void render(PackedImages g);
}
