package app.velsavio;

// Tap on a SwipeButton: gets the adapter position of the swiped row.
interface SwipeButtonClickListener {
    void onSwipeButtonClicked(int pos);
}
