/*
 * When an unsave request finishes, marks the listener's item as not followed ("0") and restores
 * the plain save icon, whatever status is reported.
 */
package app.velsavio;

class SaveResultHandler implements AppUtils.QuestUnsaver.UnsaveCallback {
    final SimilarQuestAdapter.SaveClickListener listener;

    SaveResultHandler(SimilarQuestAdapter.SaveClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(boolean status) {
        listener.item.setUserFollowStatus("0");
        listener.holder.saveButton.setImageDrawable(listener.adapter.context.getResources().getDrawable(R.drawable.save_icon));
    }
}
