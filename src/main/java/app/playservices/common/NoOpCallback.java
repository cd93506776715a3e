/*
 * Callback that calls b() on the task it receives and returns null; the ListenerHost argument is
 * not kept.
 */
package app.playservices.common;

import androidx.annotation.NonNull;

import c.b.a.a.l.a_2;
import c.b.a.a.l.h;

final class NoOpCallback implements a_2 {
    NoOpCallback(ListenerHost host) {
    }

    @Override
    public final Object a(@NonNull h task) {
        task.b();
        return null;
    }
}
