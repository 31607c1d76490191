/*
 * Click handler for a find row's button that does nothing while the row is disabled. A true tag
 * starts UnheartFindTask, whose result arrives through ToggleResultCallback. A false tag opens
 * SaveFormActivity with the find's ID and image and slides it up. Either path marks the profile
 * page for reload.
 */
package app.velsavio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.velsavio.model.CommonItem;

class UnsaveButtonClickListener implements View.OnClickListener {

    final BoardActivity.BoardAdapter adapter;
    final Boolean isDisabled;
    final String findId;
    final BoardActivity.BoardAdapter.FindViewHolder holder;
    final CommonItem item;

    UnsaveButtonClickListener(BoardActivity.BoardAdapter adapter, Boolean isDisabled, String findId, BoardActivity.BoardAdapter.FindViewHolder holder, CommonItem item) {
        this.adapter = adapter;
        this.isDisabled = isDisabled;
        this.findId = findId;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (!isDisabled) {
            // The tag is cast to boolean, so it must hold a Boolean; ToggleResultRunnable sets
            // false after a successful unsave.
            if ((boolean) v.getTag()) {
                new AppUtils.UnheartFindTask(findId, adapter.context, new ToggleResultCallback(this, v));

            } else {
                adapter.activity.startActivity(new Intent(adapter.context, SaveFormActivity.class).putExtra("page", "boards").putExtra("find_id", findId).putExtra("find_img", item.getImage()));
                ((Activity) (adapter.context)).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
            UserProfilePageActivity.profileLoadPending = true;
        }
    }
}
