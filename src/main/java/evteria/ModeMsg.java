/*
 * Java handle for a Go-side ModeMsg that holds only a Seq refnum. The public constructor asks
 * native code for a new object through __New, and the package constructor wraps a refnum that
 * already exists.
 */
package evteria;

import go.Seq;

import java.util.Arrays;

public final class ModeMsg implements Seq.Proxy {
    static {
        // Runs Evteria's static block so native setup happens before any ModeMsg is built.
        Evteria.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    ModeMsg(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public ModeMsg() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();


    @Override
    public boolean equals(Object o) {
        if ((o == null) || !(o instanceof ModeMsg)) {
            return false;
        }
        ModeMsg that = (ModeMsg)o;

        // No fields are compared, so any two ModeMsg instances are equal, which agrees with
        // hashCode hashing an empty array.
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
        });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ModeMsg").append("{");
        return b.append("}").toString();
    }
}
