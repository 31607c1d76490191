package app.velsavio;

class VoteResultCallback implements AppUtils.VoteTask.VoteCallback {

    final VoteClickListener listener;

    VoteResultCallback(VoteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success, int yayTarget, int nayTarget, int yayCount, int nayCount) {
        if (success) listener.fragment.handler.post(new AnimateBarsRunnable(this, yayTarget, nayTarget, yayCount, nayCount));
        else listener.fragment.handler.post(new NetworkErrorToastRunnable(this));
    }
}
