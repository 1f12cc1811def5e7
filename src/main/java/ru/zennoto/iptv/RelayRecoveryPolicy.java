/*
 * Allows restoring from a feed only when the base revision is positive, the feed revision is
 * strictly newer, and the feed uid is non-null, passes the pattern and differs from the base uid.
 */
package ru.zennoto.iptv;

final class RelayRecoveryPolicy {
    private RelayRecoveryPolicy() {
    }

    static boolean canRestore(long baseRevision, String baseUid, long feedRevision, String feedUid) {
        return baseRevision > 0
                && feedRevision > baseRevision
                && feedUid != null
                && feedUid.matches("")
                && !feedUid.equals(baseUid);
    }
}
