/*
 * Callback for an unsave request that, on any result, puts the plain save icon back on the quest
 * card's button and sets the item's follow status to "0".
 */
package app.velsavio;

class SaveResultListener implements AppUtils.QuestUnsaver.UnsaveCallback{
    final TrendingAdapter.SaveClickListener clickListener;

    SaveResultListener(TrendingAdapter.SaveClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(boolean result) {
        clickListener.holder.saveButton.setImageDrawable(clickListener.adapter.context.getResources().getDrawable(R.drawable.save_icon));
        clickListener.item.setUserFollowStatus("0");
    }
}
