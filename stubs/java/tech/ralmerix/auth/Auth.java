// Stand-in for the Auth sign-in/share SDK's entry point (no registry serves it). init() keeps
// the WeChat app id and factory; withWX(Context) starts a WeChat share request, which the
// stand-in's WeChat side (AuthBuildForWX) keeps and answers.
package tech.ralmerix.auth;

import android.content.Context;

public class Auth {

    static String sWXAppID;
    static AuthBuildForWX.Factory sFactoryForWX;

    public static Builder init() {
        return new Builder();
    }

    public static AuthBuildForWX withWX(Context context) {
        return new AuthBuildForWX(context);
    }

    public static class Builder {

        private String mWXAppID;
        private AuthBuildForWX.Factory mFactoryForWX;

        public Builder setWXAppID(String appId) {
            mWXAppID = appId;
            return this;
        }

        public Builder addFactoryForWX(AuthBuildForWX.Factory factory) {
            mFactoryForWX = factory;
            return this;
        }

        public void build() {
            sWXAppID = mWXAppID;
            sFactoryForWX = mFactoryForWX;
        }
    }
}
