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

        SubscriptionStore.updateSubscription(topic, "com.example.ab", true);
        SubscriptionStore.updateSubscription(topic, "com.example.a", true);
        assertEquals(Arrays.asList("com.example.ab", "com.example.a"), SubscriptionStore.getSubscribers(topic));
        assertEquals(Collections.singletonList(topic), SubscriptionStore.getTopicsForSubscriber("com.example.a"));

        SubscriptionStore.updateSubscription(topic, "com.example.a", false);
        assertEquals(Collections.singletonList("com.example.ab"), SubscriptionStore.getSubscribers(topic));
        assertEquals(Collections.emptyList(), SubscriptionStore.getTopicsForSubscriber("com.example.a"));
    }
}
