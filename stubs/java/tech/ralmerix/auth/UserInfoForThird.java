// Stand-in for the Auth SDK's third-party user info (no registry serves it).
package tech.ralmerix.auth;

public class UserInfoForThird {

    public String userInfo;
}
