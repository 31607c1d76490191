package app.velsavio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class SaveClickListener implements View.OnClickListener {

	final SuperCollectionActivity.QuestAdapter
			adapter;
	final BoardCard.CommonItem
			quest;
	final SuperCollectionActivity.QuestAdapter.QuestHolder
			holder;

	SaveClickListener(SuperCollectionActivity.QuestAdapter adapter, BoardCard.CommonItem quest, SuperCollectionActivity.QuestAdapter.QuestHolder holder) {
		this.adapter = adapter;
		this.quest = quest;
		this.holder = holder;
	}

	@Override
	public void onClick(View view) {
		if (quest.getUserFollowStatus().equals("1")) {
			new AppUtils.QuestSaver(this.quest, this.adapter.context, this.adapter.activity.handler, new SaveCallbackListener(this));
		} else {
			((InputMethodManager) this.adapter.activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.adapter.activity.recyclerView.getWindowToken(), 0);
			this.adapter.context.startActivity(new Intent(this.adapter.context, SaveFormActivity.class).putExtra("page", "super_collection").putExtra("quest", this.quest));
			((Activity)this.adapter.context).overridePendingTransition(R.anim.slide_in_up,R.anim.slide_out_up);
		}
	}
}
