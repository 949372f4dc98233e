/* Stand-in for Instabug's welcome message setting (see com.instabug.library.Instabug). */
package com.instabug.library.ui.onboarding;

public class WelcomeMessage {
    public enum State {
        DISABLED, BETA, LIVE
    }
}
