package app.velsavio;

import android.view.View;
import android.view.animation.Animation;

// Ends the swipe hint on a quest page, then loads the similar quests the page held back while the hint showed.
class SwipeAnimationListener implements Animation.AnimationListener {

    final QuestDetailsActivity.QuestPageFragment fragment;
    final SimilarQuestAdapter adapter;

    SwipeAnimationListener(QuestDetailsActivity.QuestPageFragment fragment, SimilarQuestAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.swipeTooltip.setVisibility(View.GONE);
        fragment.swipeTooltipIcon.setVisibility(View.GONE);
        adapter.loadSimilarQuests(fragment.questId);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
