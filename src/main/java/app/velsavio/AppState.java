package app.velsavio;

// App-wide flags. The Home screen's flags (HomeFragment.refreshOnResume, resumedFromNotification) are set directly.
class AppState {

    // set when the quest screen showed its error page
    static boolean hasError = false;
}
