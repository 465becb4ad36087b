// Stand-in for the Auth SDK's callback (no registry serves it). The builder that runs a request
// sets the action and channel it reports through getAction() and getWith().
package tech.ralmerix.auth;

public abstract class AuthCallback {

    private int mAction = -1;
    private int mWith = -1;

    void setAction(int action) {
        mAction = action;
    }

    void setWith(int with) {
        mWith = with;
    }

    public int getAction() {
        return mAction;
    }

    public int getWith() {
        return mWith;
    }

    public void onSuccessForLogin(UserInfoForThird userInfoForThird) {
    }

    public void onSuccessForPay(String data) {
    }

    public void onSuccessForRouse(String data) {
    }

    public void onSuccessForShare() {
    }

    public void onFailed(String errorMsg) {
    }

    public abstract void onCancel();
}
