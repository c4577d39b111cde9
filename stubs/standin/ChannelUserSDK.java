package standin;

import android.util.Log;

import com.fenmetix.libsupersdk.isdk.IUserSDK;
import com.fenmetix.libsupersdk.model.UserInfo;

/**
 * Stand-in for a channel's user (sign-in) SDK, which the game hands in through SDKContainer: it
 * keeps and logs the user the SDK gives it.
 */
public class ChannelUserSDK implements IUserSDK {
    public volatile UserInfo userInfo;

    @Override
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        Log.d("ChannelUserSDK", "setUserInfo " + userInfo.getSuperSDKUid());
    }
}
