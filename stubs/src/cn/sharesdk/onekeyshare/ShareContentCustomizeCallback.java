package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for the ShareSDK OneKeyShare customize callback, which no registry serves: called by
 * OnekeyShare.show just before the share starts.
 */
public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
