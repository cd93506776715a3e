/*
 * Checks that SubscriptionStore keys subscribers and topics by their exact strings: a package name
 * that is a prefix of another, or a topic differing only in letter case, stays separate. Each test
 * initialises the store with the Robolectric application before any update.
 */
package com.welnovik.ebpush.ebpushservice;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The subscribers of a topic, kept for resubscribing and dispatching, are whole package names. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionStoreTest {
    @Test
    public void packageNamesAreNotMatchedAsSubstrings() {
        Context context = RuntimeEnvironment.getApplication();
        SubscriptionStore.init(context);
        String topic = "c/5e1f/t/SafeMove-MDM";

        // com.example.a is a prefix of com.example.ab, and the subscriber list keeps the order of
        // subscription, so ab comes first.
        SubscriptionStore.updateSubscription(topic, "com.example.ab", true);
        SubscriptionStore.updateSubscription(topic, "com.example.a", true);
        assertEquals(Arrays.asList("com.example.ab", "com.example.a"), SubscriptionStore.getSubscribers(topic));
        assertEquals(Collections.singletonList(topic), SubscriptionStore.getTopicsForSubscriber("com.example.a"));

        // Removing the shorter name must leave com.example.ab subscribed and com.example.a with no
        // topics.
        SubscriptionStore.updateSubscription(topic, "com.example.a", false);
        assertEquals(Collections.singletonList("com.example.ab"), SubscriptionStore.getSubscribers(topic));
        assertEquals(Collections.emptyList(), SubscriptionStore.getTopicsForSubscriber("com.example.a"));
    }

    /** A package subscribed to one topic does not receive messages on a topic differing only in case. */
    @Test
    public void topicsDifferingInCaseAreKeptApart() {
        SubscriptionStore.init(RuntimeEnvironment.getApplication());
        String lower = "c/5e1f/t/alerts";
        // Differs from lower only in the case of the first letter after the last slash.
        String upper = "c/5e1f/t/Alerts";

        SubscriptionStore.updateSubscription(lower, "com.example.lower", true);
        SubscriptionStore.updateSubscription(upper, "com.example.upper", true);
        assertEquals(Collections.singletonList("com.example.lower"), SubscriptionStore.getSubscribers(lower));
        assertEquals(Collections.singletonList("com.example.upper"), SubscriptionStore.getSubscribers(upper));
    }
}
