package com.JalnoVo.Parole.Android.Setup;

import com.JalnoVo.Parole.Android.ParoleActivity;

/**
 * Publishes the file that the setup made: once it is on the server the setup goes on with the
 * identity and the token (createIdentity); when publishing is cancelled the setup screen reacts as
 * to a failed publish (onPublishFailed).
 */
class SetupLauncher extends ParoleActivity.PublishFlow {
    private final ActivitySetupCreate owner;

    SetupLauncher(ActivitySetupCreate activity) {
        activity.super();
        owner = activity;
    }

    void launch() {
        start();
    }

    @Override
    protected void onPublished() {
        owner.createIdentity();
    }

    @Override
    protected void onCancelled() {
        owner.onPublishFailed();
    }
}
