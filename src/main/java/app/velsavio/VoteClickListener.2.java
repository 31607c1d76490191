package app.velsavio;

import android.view.View;

class VoteClickListener implements View.OnClickListener {

    final SingleQuestDetailActivity activity;

    VoteClickListener(SingleQuestDetailActivity activity) {

        this.activity = activity;

    }

    @Override
    public void onClick(View v) {

        if (activity.yayView.getText().toString().equals("YAY")) {

            activity.voteButtonLayout.setVisibility(View.INVISIBLE);

            new AppUtils.VoteTask(activity.yayView.getContext(), v.equals(activity.yayButton), activity.questId, "single_qd_page", new VoteResultCallback(this));
        }

    }

}
