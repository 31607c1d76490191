package app.velsavio;

class VoteResultCallback implements AppUtils.VoteTask.VoteCallback {
    final VoteClickListener clickListener;

    VoteResultCallback(VoteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(boolean success, final int yayDimen, final int nayDimen, final int yayPercent, final int nayPercent) {
        if (success)

            clickListener.activity.mainHandler.post(new ResultAnimationRunnable(this, yayDimen, nayDimen, yayPercent, nayPercent));
        else

            clickListener.activity.mainHandler.post(new NetworkErrorRunnable(this));
    }
}
