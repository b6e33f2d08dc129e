package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for the ShareSDK OneKeyShare class, which no registry serves: it collects what the app
 * gives it (tasks/CanvasSave) and show() opens the system share chooser with an ACTION_SEND of the
 * image (a file Uri of the image path, EXTRA_STREAM), the text (EXTRA_TEXT) and the title
 * (EXTRA_SUBJECT and EXTRA_TITLE, also the chooser's title).
 */
public class OnekeyShare {

    private String title;
    private String text;
    private String imagePath;
    private ShareContentCustomizeCallback customizeCallback;

    /** The system chooser never authorises by SSO: nothing to turn off. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        // ShareSDK's own share page shows it; an ACTION_SEND has no place for it.
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        // ShareSDK's own share page shows it; an ACTION_SEND has no place for it.
    }

    public void setComment(String comment) {
        // ShareSDK's own share page shows it; an ACTION_SEND has no place for it.
    }

    public void setSite(String site) {
        // ShareSDK's own share page shows it; an ACTION_SEND has no place for it.
    }

    public void setSiteUrl(String siteUrl) {
        // ShareSDK's own share page shows it; an ACTION_SEND has no place for it.
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    /** Starts the system share chooser with what was set. */
    public void show(Context context) {
        if (customizeCallback != null) {
            // Called before any platform is picked, with empty objects whose changes are dropped;
            // the real OnekeyShare calls it for the platform the user picked.
            customizeCallback.onShare(new Platform(), new Platform.ShareParams());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        if (imagePath != null && imagePath.length() > 0) {
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            send.setType(imagePath.toLowerCase().endsWith(".png") ? "image/png" : "image/*");
        } else {
            send.setType("text/plain");
        }
        if (text != null) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (title != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TITLE, title);
        }
        Intent chooser = Intent.createChooser(send, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
