package app.velsavio;

import android.view.View;

class VoteClickListener implements View.OnClickListener {

    final BoardDetailsActivity.BoardItemFragment fragment;

    VoteClickListener(BoardDetailsActivity.BoardItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!fragment.yayText.getText().toString().equals("YAY")) return;

        fragment.voteLayout.setVisibility(View.INVISIBLE);
        new AppUtils.VoteTask(fragment.context, v.equals(fragment.yayButton), fragment.questId, "BoardDetailsPage", new VoteResultCallback(this));
    }
}
