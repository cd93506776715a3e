/*
 * Checks the "adminmessage" push command from start to end: a signed command goes through
 * UpdaterService, lands in AdminMessageStore, raises notification 1004 on the admin-messages
 * channel, and opens AdminMessagesActivity. A second test drives the activity from the store alone
 * and checks the ordering and which HTML is rendered. PushTestSupport is reset before each test
 * and cleared after it, so the stored messages and signer never carry over between tests.
 */
package net.fenrirel.android.cip;

import static net.fenrirel.android.cip.testing.PushTestSupport.ANDROID_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.fenrirel.android.cip.testing.PushTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.List;

/** J9: the push command adminmessage is stored, notified (1004) and listed by AdminMessagesActivity. */
@RunWith(RobolectricTestRunner.class)
public class AdminMessagesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PushTestSupport.reset(app);
    }

    @After
    public void tearDown() throws Exception {
        PushTestSupport.clear();
    }

    /**
     * Reads the message text view of the row at the given adapter position, so the RecyclerView
     * must already have laid out that row.
     */
    private static TextView content(AdminMessagesActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.admin_messages_recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.admin_message_content_textview);
    }

    @Test
    public void adminMessageIsStoredNotifiedAndListed() throws Exception {
        // The command is signed with a signer installed into the app and addressed to the test
        // device's ANDROID_ID, with "a1" passed as its id and the HTML content as its payload.
        String message = PushTestSupport.command(PushTestSupport.installSigner(app), "adminmessage", ANDROID_ID, "a1",
                new JSONObject().put("content", "<b>Update</b> tonight"));
        // Gives UpdaterService an empty configuration file in the app's private files before the
        // push intent is delivered.
        try (OutputStream o = app.openFileOutput("config.xml", Context.MODE_PRIVATE)) {
            o.write("<config></config>".getBytes());
        }
        Robolectric.buildService(UpdaterService.class, new Intent("net.fenrirel.cip.ACTION_EB_PUSH_MESSAGE")
                .putExtra("eb_msg_content", message)).create().startCommand(0, 1);

        List<TimedValue> stored = new AdminMessageStore(app).getMessages();
        assertEquals(1, stored.size());
        assertEquals("<b>Update</b> tonight", stored.get(0).getValue());
        // the command's timestamp, in seconds
        assertEquals(1700000000000L, stored.get(0).getTimestamp());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1004);
        assertEquals("safemove_admin_messages", n.getChannelId());
        assertNotNull("its channel exists", nm.getNotificationChannel("safemove_admin_messages"));
        // The notification text is the content with its tags dropped: "<b>Update</b> tonight"
        // becomes "Update tonight".
        assertEquals("Update tonight", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The last saved intent of the content PendingIntent is the activity it opens; any earlier
        // ones form the back stack beneath it.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        Intent open = stack[stack.length - 1];
        assertEquals(AdminMessagesActivity.class.getName(), open.getComponent().getClassName());
        AdminMessagesActivity activity = Robolectric.buildActivity(AdminMessagesActivity.class, open).setup().get();
        TextView text = content(activity, 0);
        assertEquals("Update tonight", text.getText().toString());
        // A Spanned text shows that the tags were parsed as HTML rather than shown literally.
        assertTrue("shown as HTML", text.getText() instanceof Spanned);
        assertEquals(View.GONE, activity.findViewById(R.id.no_admin_messages_text_view).getVisibility());
    }

    @Test
    public void listFollowsTheStoreNewestFirstWithOnlySafeHtmlRendered() {
        AdminMessagesActivity activity = Robolectric.buildActivity(AdminMessagesActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_admin_messages_text_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.admin_messages_recycler_view).getVisibility());

        AdminMessageStore store = new AdminMessageStore(app);
        // Messages are added out of time order (1000, 2000, 1500), so the list order shows sorting
        // by timestamp and not by insertion.
        store.addMessage(new TimedValue("<script>alert(1)</script>", 1000));
        store.addMessage(new TimedValue("<i>newer</i> <a href=\"https://example.org\">link</a>", 2000));
        // allowed tags, but a stray '>'
        store.addMessage(new TimedValue("<b>x</b> > y", 1500));
        // The list's refresh after the store changes runs on the main looper, so it is drained
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.no_admin_messages_text_view).getVisibility());
        // The newest entry (2000) has its italic and link tags rendered, leaving only their text,
        // "newer link".
        assertEquals("newer link", content(activity, 0).getText().toString());
        assertEquals("<b>x</b> > y", content(activity, 1).getText().toString());
        // Oldest last; the script tag is not rendered and shows as literal text.
        assertEquals("<script>alert(1)</script>", content(activity, 2).getText().toString());
    }
}
