package app.callbacks;

public interface Startable {
    /**
     * This is a callback method, use this method to start running your initiation of objects
     */
    void start();
}
