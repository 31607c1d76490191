/*
 * Runs after an unsave request finishes, whatever its outcome. It marks the quest's follow status
 * as "0" and resets the save button to the unsaved icon, reaching the quest, view holder and
 * activity through the wrapped click listener.
 */
package app.velsavio;

class SaveCallbackListener implements AppUtils.QuestUnsaver.UnsaveCallback {

	final SuperCollectionActivity.QuestAdapter.SaveClickListener
			clickListener;

	SaveCallbackListener(SuperCollectionActivity.QuestAdapter.SaveClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResult(boolean success) {
		clickListener.quest.setUserFollowStatus("0");
		clickListener.holder.saveButton.setImageDrawable(clickListener.adapter.activity.getResources().getDrawable(R.drawable.save_icon));
	}
}
