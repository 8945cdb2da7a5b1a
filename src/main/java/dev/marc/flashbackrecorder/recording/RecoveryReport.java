/*
 * Result of a recovery pass: how many recordings were recovered, skipped or failed, or only a
 * message when no pass was attempted.
 */
package dev.marc.flashbackrecorder.recording;

public record RecoveryReport(
        boolean attempted,
        int recovered,
        int skipped,
        int failed,
        String statusMessage
) {
    /**
     * Builds a report for a pass that was not attempted, with all counts zero; its summary is just
     * the reason.
     */
    public static RecoveryReport skipped(String reason) {
        return new RecoveryReport(false, 0, 0, 0, reason);
    }

    /**
     * Example: an attempted pass with 2 recovered, 1 skipped and 0 failed gives "recovered=2,
     * skipped=1, failed=0".
     */
    public String summary() {
        if (!attempted) {
            return statusMessage;
        }
        return "recovered=" + recovered + ", skipped=" + skipped + ", failed=" + failed;
    }
}
