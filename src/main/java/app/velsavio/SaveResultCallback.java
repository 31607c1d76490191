/*
 * Callback given to QuestUnsaver. Whatever the success flag, it resets the row's save button to
 * the save icon and tags it "unsaved", which SavedButtonClickListener treats as not saved.
 */
package app.velsavio;

class SaveResultCallback implements AppUtils.QuestUnsaver.UnsaveCallback {

    final SavedButtonClickListener listener;

    SaveResultCallback(SavedButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success) {
        listener.holder.saveButton.setImageDrawable(listener.adapter.activity.getResources().getDrawable(R.drawable.save_icon));
        listener.holder.saveButton.setTag("unsaved");
    }
}
