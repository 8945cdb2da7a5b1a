/*
 * Lifecycle contract for a packet source: start, stop, and report diagnostics.
 */
package dev.marc.flashbackrecorder.capture;

public interface PacketCaptureService {
    void start();
    void stop();
    PacketCaptureDiagnostics diagnostics();
}
