package app.devicesettings.callback;

/**
 * Callbacks for the three choices a setup step offers: cancel, skip or retry.
 */
public interface SetupActionListener {
    void onCancel2();

    void onSkip();

    void onRetry();
}
