/*
 * Click handler for a saved quest row's button, driven by the view's String tag. A "saved" tag
 * starts a QuestUnsaver whose callback resets the button. Any other tag opens SaveFormActivity
 * with the quest and slides it up. Either way the profile page is marked for reload.
 */
package app.velsavio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.velsavio.model.CommonItem;

class SavedButtonClickListener implements View.OnClickListener {

    final BoardActivity.BoardAdapter adapter;
    final CommonItem item;
    final BoardActivity.BoardAdapter.SavedViewHolder holder;

    SavedButtonClickListener(BoardActivity.BoardAdapter adapter, CommonItem item, BoardActivity.BoardAdapter.SavedViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The cast expects a String tag such as the "unsaved" set by SaveResultCallback.
        if (((String) v.getTag()).equals("saved")) {
            new AppUtils.QuestUnsaver(item, adapter.context, adapter.handler, new SaveResultCallback(this));
        } else {
            adapter.context.startActivity(new Intent(adapter.context, SaveFormActivity.class).putExtra("page", "boards").putExtra("quest", item));
            ((Activity)(adapter.context)).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
        UserProfilePageActivity.profileLoadPending = true;
    }
}
