/*
 * Lists admin messages from AdminMessageStore in a RecyclerView and keeps the list in step with
 * SharedPreferences. onCreate loads and sorts the messages and shares the same ArrayList with
 * MessageAdapter. When a key containing admin_messages_json changes, the listener edits that list
 * in place, re-sorts it and notifies the adapter. Each message body is shown as HTML only if every
 * tag in it is on a fixed allowlist and its '<' and '>' counts match. Otherwise it is shown as
 * plain text. An empty list swaps the RecyclerView for a placeholder text view.
 */
package net.fenrirel.android.cip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public class AdminMessagesActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private RecyclerView recyclerView;
    private AdminMessagesActivity.MessageAdapter adapter;
    private ArrayList<TimedValue> messages;
    private SharedPreferences prefs;
    private TextView emptyView;

    /**
     * Returns early until onCreate has set both the list and the placeholder view, so a preference
     * callback that arrives before that does nothing here.
     */
    private void updateEmptyState() {
        if (emptyView == null || messages == null) {
            return;
        }
        if (messages.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Registered here and unregistered in onDestroy, so the callback is active for this
        // activity's whole lifetime.
        prefs.registerOnSharedPreferenceChangeListener(this);

        setContentView(R.layout.activity_admin_messages);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        recyclerView = findViewById(R.id.admin_messages_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // Each store read returns its own list. This one becomes the single list that the activity
        // and adapter share.
        messages = new AdminMessageStore(getApplicationContext()).getMessages();

        // Sorting uses TimedValue's natural ordering. The same sort is repeated after every sync
        // so the display order stays consistent.
        Collections.sort(messages);
        // The adapter keeps this exact list object. That is why later syncs edit the list in place
        // instead of assigning a new one.
        adapter = new AdminMessagesActivity.MessageAdapter(messages, this);
        recyclerView.setAdapter(adapter);

        emptyView = findViewById(R.id.no_admin_messages_text_view);
        updateEmptyState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // Matching uses contains, so any key whose name includes admin_messages_json triggers a
        // sync, not only an exact match.
        if (key.contains("admin_messages_json")) {
            // Sync the shown list with the stored messages
            if (adapter != null) {
                // Compares a fresh store read with the shown list through TimedValue's equals.
                // Unchanged entries stay where they are, new ones are appended, and entries gone
                // from the store are removed.
                ArrayList<TimedValue> new_messages = new AdminMessageStore(getApplicationContext()).getMessages();
                for (TimedValue new_message : new_messages) {
                    if (!messages.contains(new_message)) {
                        messages.add(new_message);
                    }
                }
                // Removal goes through the iterator because removing from the list directly inside
                // a for-each loop would throw ConcurrentModificationException.
                Iterator<TimedValue> it = messages.iterator();
                while (it.hasNext()) {
                    TimedValue message = it.next();
                    if (!new_messages.contains(message)) {
                        it.remove();
                    }
                }
                Collections.sort(messages);
                // Invalidates every row, because the additions, removals and re-sort can move any
                // item.
                adapter.notifyDataSetChanged();
            }
            // Runs even when the adapter is null, relying on updateEmptyState's own null guard.
            updateEmptyState();
        }
    }

    /**
     * Binds each TimedValue to a row that shows its formatted timestamp and its content. The
     * content is parsed as HTML only after isSafeHtml accepts it.
     */
    private class MessageAdapter extends RecyclerView.Adapter<AdminMessagesActivity.MessageAdapter.MessageViewHolder> {
        ArrayList<TimedValue> messages;
        Context context;

        class MessageViewHolder extends RecyclerView.ViewHolder {
            public TextView timestampView;
            public TextView contentView;

            public MessageViewHolder(View itemView) {
                super(itemView);
                timestampView = (TextView) itemView.findViewById(R.id.admin_message_timestamp_textview);
                contentView = (TextView) itemView.findViewById(R.id.admin_message_content_textview);
            }
        }

        public MessageAdapter(ArrayList<TimedValue> messages, Context context) {
            this.messages = messages;
            this.context = context;
        }

        /**
         * Gets at most 13 characters starting at a '<' and reports whether they begin with an
         * allowed tag. An opening tag must have a space or '>' right after its name, so "<b>" and
         * "<b class" pass. "<body>" fails, because it starts with neither "<b " nor "<b>". A
         * closing tag must match exactly, as in "</b>".
         */
        private boolean isSafeHtmlTag(String element) {
            // Lowercasing with a fixed English locale lets "<P>" match "<p>". It also keeps the
            // result independent of the device locale, which could otherwise change how the letter
            // i is cased.
            element = element.toLowerCase(Locale.ENGLISH);
            if (element.startsWith("<br ")) {
                return true;
            } else if (element.startsWith("<br>")) {
                return true;
            } else if (element.startsWith("<p ")) {
                return true;
            } else if (element.startsWith("<p>")) {
                return true;
            } else if (element.startsWith("<ul ")) {
                return true;
            } else if (element.startsWith("<ul>")) {
                return true;
            } else if (element.startsWith("<li ")) {
                return true;
            } else if (element.startsWith("<li>")) {
                return true;
            } else if (element.startsWith("<div ")) {
                return true;
            } else if (element.startsWith("<div>")) {
                return true;
            } else if (element.startsWith("<span ")) {
                return true;
            } else if (element.startsWith("<span>")) {
                return true;
            } else if (element.startsWith("<strong ")) {
                return true;
            } else if (element.startsWith("<strong>")) {
                return true;
            } else if (element.startsWith("<b ")) {
                return true;
            } else if (element.startsWith("<b>")) {
                return true;
            } else if (element.startsWith("<em ")) {
                return true;
            } else if (element.startsWith("<em>")) {
                return true;
            } else if (element.startsWith("<cite ")) {
                return true;
            } else if (element.startsWith("<cite>")) {
                return true;
            } else if (element.startsWith("<dfn ")) {
                return true;
            } else if (element.startsWith("<dfn>")) {
                return true;
            } else if (element.startsWith("<i ")) {
                return true;
            } else if (element.startsWith("<i>")) {
                return true;
            } else if (element.startsWith("<big ")) {
                return true;
            } else if (element.startsWith("<big>")) {
                return true;
            } else if (element.startsWith("<small ")) {
                return true;
            } else if (element.startsWith("<small>")) {
                return true;
            } else if (element.startsWith("<font ")) {
                return true;
            } else if (element.startsWith("<font>")) {
                return true;
            } else if (element.startsWith("<blockquote ")) {
                return true;
            } else if (element.startsWith("<blockquote>")) {
                return true;
            } else if (element.startsWith("<tt ")) {
                return true;
            } else if (element.startsWith("<tt>")) {
                return true;
            } else if (element.startsWith("<a ")) {
                return true;
            } else if (element.startsWith("<a>")) {
                return true;
            } else if (element.startsWith("<u ")) {
                return true;
            } else if (element.startsWith("<u>")) {
                return true;
            } else if (element.startsWith("<del ")) {
                return true;
            } else if (element.startsWith("<del>")) {
                return true;
            } else if (element.startsWith("<s ")) {
                return true;
            } else if (element.startsWith("<s>")) {
                return true;
            } else if (element.startsWith("<strike ")) {
                return true;
            } else if (element.startsWith("<strike>")) {
                return true;
            } else if (element.startsWith("<sup ")) {
                return true;
            } else if (element.startsWith("<sup>")) {
                return true;
            } else if (element.startsWith("<sub ")) {
                return true;
            } else if (element.startsWith("<sub>")) {
                return true;
            } else if (element.startsWith("<h1 ")) {
                return true;
            } else if (element.startsWith("<h1>")) {
                return true;
            } else if (element.startsWith("<h2 ")) {
                return true;
            } else if (element.startsWith("<h2>")) {
                return true;
            } else if (element.startsWith("<h3 ")) {
                return true;
            } else if (element.startsWith("<h3>")) {
                return true;
            } else if (element.startsWith("<h4 ")) {
                return true;
            } else if (element.startsWith("<h4>")) {
                return true;
            } else if (element.startsWith("<h5 ")) {
                return true;
            } else if (element.startsWith("<h5>")) {
                return true;
            } else if (element.startsWith("<h6 ")) {
                return true;
            } else if (element.startsWith("<h6>")) {
                return true;
            } else if (element.startsWith("</br>")) {
                return true;
            } else if (element.startsWith("</p>")) {
                return true;
            } else if (element.startsWith("</ul>")) {
                return true;
            } else if (element.startsWith("</li>")) {
                return true;
            } else if (element.startsWith("</div>")) {
                return true;
            } else if (element.startsWith("</span>")) {
                return true;
            } else if (element.startsWith("</strong>")) {
                return true;
            } else if (element.startsWith("</b>")) {
                return true;
            } else if (element.startsWith("</em>")) {
                return true;
            } else if (element.startsWith("</cite>")) {
                return true;
            } else if (element.startsWith("</dfn>")) {
                return true;
            } else if (element.startsWith("</i>")) {
                return true;
            } else if (element.startsWith("</big>")) {
                return true;
            } else if (element.startsWith("</small>")) {
                return true;
            } else if (element.startsWith("</font>")) {
                return true;
            } else if (element.startsWith("</blockquote>")) {
                return true;
            } else if (element.startsWith("</tt>")) {
                return true;
            } else if (element.startsWith("</a>")) {
                return true;
            } else if (element.startsWith("</u>")) {
                return true;
            } else if (element.startsWith("</del>")) {
                return true;
            } else if (element.startsWith("</s>")) {
                return true;
            } else if (element.startsWith("</strike>")) {
                return true;
            } else if (element.startsWith("</sup>")) {
                return true;
            } else if (element.startsWith("</sub>")) {
                return true;
            } else if (element.startsWith("</h1>")) {
                return true;
            } else if (element.startsWith("</h2>")) {
                return true;
            } else if (element.startsWith("</h3>")) {
                return true;
            } else if (element.startsWith("</h4>")) {
                return true;
            } else if (element.startsWith("</h5>")) {
                return true;
            } else if (element.startsWith("</h6>")) {
                return true;
            }
            // Anything else starting with '<' is refused, including a bare '<' used as text, so
            // such a message is shown unparsed.
            return false;
        }

        /**
         * Returns false as soon as any '<' starts a tag outside the allowlist. Otherwise it
         * returns whether the number of '<' equals the number of '>'. For example, "<b>hi</b>" has
         * two of each and passes, while "a < b" has one '<' and fails at the tag check.
         */
        private boolean isSafeHtml(String val) {
            // Checks that all html tags used are in a small set of
            // formatting tags and that the counts of '<' and '>' match.
            int startTagCount = 0;
            int endTagCount = 0;

            try {
                // indexOf moves i to the next '<', and the loop's i++ then resumes the search just
                // past it, so each '<' is counted once.
                for (int i=0; i<val.length(); i++) {
                    i = val.indexOf("<", i);
                    if (i < 0) {
                        break;
                    }
                    String  element = "";
                    // Takes whatever remains when 12 or fewer characters follow the '<', and
                    // otherwise exactly 13. For a 20-character string with '<' at index 5, 20-1-5
                    // = 14, so substring(5, 18) is used. With '<' at index 10, 20-1-10 = 9, so
                    // substring(10) gives the last 10 characters.
                    if (val.length() - 1 - i < 12) {
                        element = val.substring(i);
                    } else {
                        // 13 characters: the longest tag name plus the
                        // following space or ">"
                        element = val.substring(i, i + 13);
                    }
                    if (!isSafeHtmlTag(element)) {
                        // UNSAFE CODE
                        return false;
                    }
                    // Each accepted '<' counts as one tag start, to be balanced against the '>'
                    // count below.
                    startTagCount += 1;
                }
                // Counts every '>' in the whole string the same way. A '>' used as plain text
                // therefore upsets the balance, and the message is shown unparsed.
                for (int i=0; i<val.length(); i++) {
                    i = val.indexOf(">", i);
                    if (i < 0) {
                        break;
                    }
                    endTagCount += 1;
                }
            } catch (IndexOutOfBoundsException e) {
                // UNSAFE CODE
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Error when parsing html tags from admin message" +
                            ", showing it as plain text");
                }
                return false;
            }
            // An empty string or one with no angle brackets gives 0 == 0 and is accepted, so it is
            // passed through Html.fromHtml.
            return startTagCount == endTagCount;
        }

        @Override
        public int getItemCount() {
            return this.messages.size();
        }

        @Override
        public void onBindViewHolder(AdminMessagesActivity.MessageAdapter.MessageViewHolder holder, int position)  {
            // Rows index straight into the shared list, so the list must not change without a
            // notify call that follows it.
            TimedValue msg = messages.get(position);
            holder.timestampView.setText(msg.formatTimestamp());
            String value = msg.getValue();
            CharSequence content = value;

            // Only render as html when all tags are in the allowed set
            if (isSafeHtml(value)) {
                // Newlines become br tags before parsing, because HTML parsing would otherwise
                // fold them into spaces. The br tags are added only after the check, so they never
                // affect it.
                content = Html.fromHtml(value.replace("\n", "<br>"));
                // Lets anchors in the parsed message respond to taps.
                holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Rejected messages are set as the raw string, so their markup appears as literal
            // text.
            holder.contentView.setText(content);
        }

        @Override
        public AdminMessagesActivity.MessageAdapter.MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, because RecyclerView attaches row views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.admin_message_list_item, parent, false);
            return new AdminMessagesActivity.MessageAdapter.MessageViewHolder(view);
        }
    }
}
