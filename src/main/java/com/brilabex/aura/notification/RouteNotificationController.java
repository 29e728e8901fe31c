/*
 * Keeps a route notification up to date from navigation instructions. setInstruction hands each
 * instruction to a single reusable runnable posted on the activity's UI thread. That runnable
 * caches the instruction's icon, distance and HTML text in fields. showNotification sets mShow and
 * either cancels the notification or rebuilds both the small and the big layout from those cached
 * values before GuiUtils shows them.
 */
package com.brilabex.aura.notification;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.brilabex.aura.R;
import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.utils.GuiUtils;

public class RouteNotificationController {

    private final Context mContext;

    private RemoteViews mBigNotificationView;
    private RemoteViews mSmallNotificationView;

    private int mInstructionDrawable;
    private String mInstructionDistance;
    private Spanned mInstructionText;

    /**
     * While false, the runnable still caches new instructions but does not show them.
     */
    private boolean mShow;

    private final SetRouteNotificationRunnable mRunnable = new SetRouteNotificationRunnable();

    public RouteNotificationController(Context context) {
        this.mContext = context;
        initRemoteViews();
        this.mShow = false;
    }

    private void initRemoteViews() {
        this.mBigNotificationView = new RemoteViews(mContext.getPackageName(), R.layout.notification_route);

        this.mSmallNotificationView = new RemoteViews(mContext.getPackageName(), R.layout.notification_route_small);
    }

    public void showNotification(boolean show) {

        // Calling with true before any instruction renders the initial values: the distance
        // hidden, null text and the fallback icon.
        this.mShow = show;

        if (!show)
            GuiUtils.cancelRouteNotification(mContext);
        else
            refreshRouteNotification();
    }

    public void setInstruction(RouteNotificationInstruction instruction) {

        // The one runnable is reused, so if several calls land before it runs, it applies
        // whichever instruction was stored last. With no activity nothing is posted, and the next
        // call replaces the stored instruction.
        this.mRunnable.instruction = instruction;

        if (BrilabexMain.getActivity() != null)
            BrilabexMain.getActivity().runOnUiThread(mRunnable);
    }

    private void refreshRouteNotification() {

        refreshNotificationView(mSmallNotificationView, mInstructionDrawable, mInstructionDistance, mInstructionText);
        refreshNotificationView(mBigNotificationView, mInstructionDrawable, mInstructionDistance, mInstructionText);

        // On any Throwable both views are replaced by new RemoteViews, which the next refresh
        // refills from the cached fields.
        try {
            GuiUtils.showRouteNotification(mContext, mInstructionDrawable, mBigNotificationView, mSmallNotificationView);
        } catch (Throwable e) {
            // showing the notification failed, recreate the views
            initRemoteViews();
        }
    }

    private void refreshNotificationView(RemoteViews views, int instructionDrawable, String instructionDistance, Spanned instructionText) {

        if (TextUtils.isEmpty(instructionDistance)) {
            views.setViewVisibility(R.id.routeNotificationDistance, View.GONE);
        } else {
            views.setViewVisibility(R.id.routeNotificationDistance, View.VISIBLE);
            views.setTextViewText(R.id.routeNotificationDistance, instructionDistance);
        }
        views.setTextViewText(R.id.routeNotificationInstruction, instructionText);
        // A drawable id of 0 means no command icon, and brilabex_bar is shown instead.
        views.setImageViewResource(R.id.routeNotificationSign, instructionDrawable == 0 ? R.drawable.brilabex_bar : instructionDrawable);
    }

    private class SetRouteNotificationRunnable implements Runnable {

        private RouteNotificationInstruction instruction;

        @Override
        public void run() {

            // instruction.text is parsed as HTML once here, and the result is kept for every later
            // refresh.
            mInstructionDrawable = instruction.getCommandDrawable();
            mInstructionText = Html.fromHtml(instruction.text);
            mInstructionDistance = instruction.distance;

            if (mShow)
                refreshRouteNotification();
        }
    }
}
