package app.velsavio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.velsavio.model.CommonItem;

class SaveClickListener implements View.OnClickListener {
    final TrendingAdapter adapter;
    final CommonItem item;
    final TrendingAdapter.QuestHolder holder;
    SaveClickListener(TrendingAdapter adapter, CommonItem item, TrendingAdapter.QuestHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (item.getUserFollowStatus().equals("1")) {
            new AppUtils.QuestSaver(item, adapter.context, adapter.handler,
                    new SaveResultListener(this));
        } else {
            adapter.context.startActivity(new Intent(adapter.context, SaveFormActivity.class)
                    .putExtra("page", "trending_page")
                    .putExtra("quest", item));
            ((Activity) adapter.context).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }
}
