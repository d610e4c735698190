/*
 * Wraps Android picture-in-picture for the current activity. The static supported flag starts
 * false and is set only by checkPipFeature. Until that has run and found the feature, enterPip,
 * isInPip, setPipActions and setPipAspectRatio all return early, so it must be called first.
 * setPipActions builds rewind, play/pause and fast-forward buttons that broadcast to this package.
 * setPipAspectRatio snaps a video size to the nearest common ratio from aspectRatioOf.
 */
package app.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Process;
import android.util.Rational;

import java.util.ArrayList;
import java.util.Collections;

import app.resources.DrawableIds;
import app.resources.ResourceIds;
import com.valmeno.support.utils.ResourceUtils;

public abstract class PictureInPicture {
    public static boolean supported;

    /**
     * API 24 and 25 use the call without parameters, which returns nothing, so success is assumed.
     * From API 26 default parameters are passed and the system's answer is returned. Without an
     * activity behind the context, the result is false.
     */
    public static boolean enterPip(Context context) {
        if (!supported || Build.VERSION.SDK_INT < 24) {
            return false;
        }
        Activity activity = ResourceUtils.getActivity(context);
        if (activity == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 26) {
            activity.enterPictureInPictureMode();
            return true;
        }
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        PictureInPictureParams params = builder.build();
        return activity.enterPictureInPictureMode(params);
    }

    // Picks the common aspect ratio closest to width/height.
    public static int[] aspectRatioOf(final int width, final int height) {
        // Sizes of zero or below give 16:9. For 1280×720 the ratio is about 1.78 and matches 16:9
        // exactly. For 1000×700 it is about 1.43, closest to 4:3, which is off by about 0.10. The
        // strict < keeps the earlier candidate on a tie.
        if (width <= 0 || height <= 0) {
            return new int[] {16,9};
        }
        final int[][] candidates = {
            {4,3}, {3,4}, {16,9}, {9,16}, {1,1}, {21,9}, {2,1}
        };
        double ratio = (double) width / (double) height;
        int index = 0;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < candidates.length; ++i) {
            int[] candidate = candidates[i];
            double r = (double) candidate[0] / (double) candidate[1];
            double diff = Math.abs(ratio - r);
            if (diff < min) {
                index = i;
                min = diff;
            }
        }
        return candidates[index];
    }

    /**
     * Reads the picture-in-picture app-op for this app's uid. API 29 and up use
     * unsafeCheckOpNoThrow because checkOpNoThrow was deprecated there. Any mode other than
     * MODE_ALLOWED, such as MODE_IGNORED, gives false. Below API 26 it always answers true and
     * does not look at supported.
     */
    public static boolean isPipAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService("appops");
            int opStatus;
            if (Build.VERSION.SDK_INT >= 29) {
                opStatus = appOpsManager.unsafeCheckOpNoThrow("android:picture_in_picture", Process.myUid(), context.getPackageName());
            } else {
                opStatus = appOpsManager.checkOpNoThrow("android:picture_in_picture", Process.myUid(), context.getPackageName());
            }
            return opStatus == AppOpsManager.MODE_ALLOWED;
        }
        return true;
    }

    public static boolean isInPip(Context context) {
        if (!supported || Build.VERSION.SDK_INT < 24) {
            return false;
        }
        Activity activity = ResourceUtils.getActivity(context);
        if (activity == null) {
            return false;
        }
        return activity.isInPictureInPictureMode();
    }

    public static boolean checkPipFeature(Context context) {
        // Needs both API 24 and the system feature, and stores the answer in supported as well as
        // returning it.
        boolean pipFeature = (Build.VERSION.SDK_INT >= 24) && context.getPackageManager().hasSystemFeature("android.software.picture_in_picture");
        return supported = pipFeature;
    }

    /**
     * A pausedState of 0 or below replaces the actions with an empty list. A value of 1 uses one
     * icon and title for the middle button, and any other positive value uses the second pair.
     * Both pairs send the same play broadcast. The buttons are always in the order rewind,
     * play/pause, fast forward.
     */
    public static void setPipActions(Context context, int pausedState) {
        if (!supported || Build.VERSION.SDK_INT < 26 || context == null) {
            return;
        }
        if (pausedState <= 0) {
            final PictureInPictureParams params = new PictureInPictureParams.Builder().setActions(Collections.EMPTY_LIST).build();
            final Activity activity = ResourceUtils.getActivity(context);
            if (activity != null) {
                activity.setPictureInPictureParams(params);
            }
            return;
        }
        RemoteAction previousAction, playPauseAction, nextAction;
        final android.graphics.drawable.Icon previousIcon = android.graphics.drawable.Icon.createWithResource(context, DrawableIds.Z0);
        String rewindTitle = context.getString(ResourceIds.Eb);
        Intent previousIntent = new Intent("mark.via.MEDIA_REWIND");
        // setPackage limits the broadcast to receivers in this app.
        previousIntent.setPackage(context.getPackageName());
        // The three PendingIntents share request code 0 but carry different actions, so they stay
        // distinct. FLAG_IMMUTABLE gives the explicit mutability that newer Android versions
        // require.
        PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        previousAction = new RemoteAction(previousIcon, rewindTitle, rewindTitle, previousPendingIntent);

        Intent playIntent = new Intent("mark.via.MEDIA_PLAY");
        playIntent.setPackage(context.getPackageName());
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (pausedState == 1) {
            final android.graphics.drawable.Icon playPauseIcon = android.graphics.drawable.Icon.createWithResource(context, DrawableIds.L0);
            String playPauseTitle = context.getString(ResourceIds.b4);
            playPauseAction = new RemoteAction(playPauseIcon, playPauseTitle, playPauseTitle, playPendingIntent);
        } else {
            final android.graphics.drawable.Icon playPauseIcon = android.graphics.drawable.Icon.createWithResource(context, DrawableIds.J0);
            String playPauseTitle = context.getString(ResourceIds.a4);
            playPauseAction = new RemoteAction(playPauseIcon, playPauseTitle, playPauseTitle, playPendingIntent);
        }

        final android.graphics.drawable.Icon nextIcon = android.graphics.drawable.Icon.createWithResource(context, DrawableIds.P);
        String forwardTitle = context.getString(ResourceIds.v5);
        Intent nextIntent = new Intent("mark.via.MEDIA_FASTFORWARD");
        nextIntent.setPackage(context.getPackageName());
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nextAction = new RemoteAction(nextIcon, forwardTitle, forwardTitle, nextPendingIntent);

        ArrayList actions = new ArrayList();
        actions.add(previousAction);
        actions.add(playPauseAction);
        actions.add(nextAction);
        PictureInPictureParams params = new PictureInPictureParams.Builder().setActions(actions).build();
        final Activity activity = ResourceUtils.getActivity(context);
        if (activity != null) {
            activity.setPictureInPictureParams(params);
        }
    }

    /**
     * For example, 720×1280 snaps to 9:16 before it is passed as a Rational. Nothing happens below
     * API 26 or before checkPipFeature has found the feature.
     */
    public static void setPipAspectRatio(Context context, int width, int height) {
        if (!supported || Build.VERSION.SDK_INT < 26) {
            return;
        }
        final int[] ratio = aspectRatioOf(width, height);
        PictureInPictureParams params = new PictureInPictureParams.Builder().setAspectRatio(new Rational(ratio[0], ratio[1])).build();
        final Activity activity = ResourceUtils.getActivity(context);
        if (activity != null) {
            activity.setPictureInPictureParams(params);
        }
    }
}
