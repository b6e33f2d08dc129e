package cn.sharesdk.framework;

/**
 * Stand-in for the ShareSDK Platform class, which no registry serves. The app only names it (and
 * its nested ShareParams) in ShareContentCustomizeCallback.onShare, without calling any member;
 * the share stand-in passes one for the system share chooser.
 */
public class Platform {

    /** The content about to be shared, handed to ShareContentCustomizeCallback.onShare. */
    public static class ShareParams {
    }
}
