package app.velsavio;

interface SearchTextListener {

    void onSearchTextChanged(String text);
}
