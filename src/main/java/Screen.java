/**
 * Callbacks a screen implements: lifecycle, per-tick update, key press and release, drawing.
 */
public interface Screen {
    void start();
    void hideNotify();
    void showNotify();
    void update();
    void handleKeyRelease(int key);
    void handleKey(int key);
    void render(PackedImages g);
}
