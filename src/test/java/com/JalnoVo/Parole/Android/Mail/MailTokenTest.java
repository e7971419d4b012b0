package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.File.ActivityCreateMailIdentity;
import com.JalnoVo.Parole.Android.File.ActivityCreateToken;
import com.JalnoVo.Parole.Android.File.ActivityManageToken;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * From the start, with the file put on the server and its mail identity made in the file hub: a
 * mail token made there (Token -> mail -> Create), used from the address book's "Use mail token",
 * finds the identity it stands for; a made-up one is not found.
 */
@RunWith(RobolectricTestRunner.class)
public class MailTokenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        StartVault.reset();
        ParoleSettings.instance.syncServer.resetToDefault();
    }

    /** Types the token into the screen and uses it. */
    private static void use(ActivityUseMailToken screen, String token) {
        ((EditText) screen.findViewById(R.id.aumt_token)).setText(token);
        screen.findViewById(R.id.aumt_btnUse).performClick();
    }

    @Test
    public void mailTokenFindsItsIdentity() throws Exception {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new MailVault.NoContacts());
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            Activity list = FromStart.setUp();
            FromStart.publish(list);
            ActivityCreateMailIdentity identity = FromStart.hub(list, R.id.fv_btn_createMailIdentity, ActivityCreateMailIdentity.class);
            ((EditText) identity.findViewById(R.id.acmi_name)).setText("Mia");
            identity.findViewById(R.id.acmi_btnCreate).performClick();
            FromStart.waitFor("identity", () -> ParoleActivity.currentMaster.operations.hasCredential());

            ActivityManageToken tokens = FromStart.hub(list, R.id.fv_btn_token, ActivityManageToken.class);
            assertTrue(shadowOf(tokens).clickMenuItem(R.id.menuItem_token_mail));
            ActivityCreateToken create = FromStart.follow(tokens, ActivityCreateToken.class);
            create.findViewById(R.id.act_create).performClick();
            FromStart.waitFor("token", () -> create.findViewById(R.id.act_buttons).getVisibility() == View.VISIBLE);
            String token = ((TextView) create.findViewById(R.id.act_token)).getText().toString();

            FromStart.navi(list, R.id.an_btn_adressbuch);
            ActivityController<ActivityReceivers> book = Robolectric.buildActivity(ActivityReceivers.class, StartVault.next(list)).setup();
            assertTrue(shadowOf(book.get()).clickMenuItem(R.id.menuItem_useMailToken));
            Intent request = shadowOf(book.get()).getNextStartedActivityForResult().intent;
            book.pause().stop();
            ActivityUseMailToken screen = Robolectric.buildActivity(ActivityUseMailToken.class, request).setup().get();
            use(screen, "made-up-token");
            FromStart.waitFor("not found", () -> screen.findViewById(R.id.aumt_error).getVisibility() == View.VISIBLE);

            use(screen, token);
            FromStart.waitFor("found", screen::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            ActivityUseMailToken.IdentityResult found = new ActivityUseMailToken.IdentityResult();
            found.readFrom(shadowOf(screen).getResultIntent());
            assertEquals(ParoleActivity.currentMaster.operations.getCredentialId().toString(), found.keyField.get());
            // back in the address book, which takes the identity in
            shadowOf(book.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
            book.restart().start().resume();
            FromStart.idle();
        } finally {
            server.stop();
        }
    }

    /**
     * A mail token sent by mail from its screen ("Send by mail") goes into a new mail; the mail to
     * Ann in front of the mail folder keeps its subject and fields.
     */
    @Test
    public void mailedTokenMakesANewMail() throws Exception {
        MailStart.contacts();
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            Activity list = FromStart.setUp();
            MailStart.identity(list, "Mia");
            MailStart.commitMail(list, "Ann");
            Knoten folder = new CardFactory(ParoleActivity.currentMaster).getFolder(28);
            MailConversation toAnn = (MailConversation) folder.getFirstChild();
            String subject = toAnn.getTitle();
            int fields = toAnn.getTagList().size();

            ActivityManageToken tokens = FromStart.hub(list, R.id.fv_btn_token, ActivityManageToken.class);
            assertTrue(shadowOf(tokens).clickMenuItem(R.id.menuItem_token_mail));
            ActivityCreateToken create = FromStart.follow(tokens, ActivityCreateToken.class);
            create.findViewById(R.id.act_create).performClick();
            FromStart.waitFor("token", () -> create.findViewById(R.id.act_buttons).getVisibility() == View.VISIBLE);
            create.findViewById(R.id.act_KMail).performClick();
            FromStart.idle();

            assertEquals(2, folder.getChildren().stream().filter(k -> k instanceof MailConversation).count());
            assertEquals(subject, toAnn.getTitle());
            assertEquals(fields, toAnn.getTagList().size());
        } finally {
            server.stop();
        }
    }
}
