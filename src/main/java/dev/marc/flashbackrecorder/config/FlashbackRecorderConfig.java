/*
 * Immutable snapshot of every setting ConfigService reads, with one component per config.yml key.
 * maxFileSizeBytes holds bytes from ByteSize.parse, and the duration components come from
 * DurationParser.parseOrDisabled. The range limits on radius, padding, flush interval, thread
 * count and compression level are enforced only by ConfigService when it builds the record. The
 * record performs no validation, so an instance constructed elsewhere carries whatever values it
 * is given.
 */
package dev.marc.flashbackrecorder.config;

import java.nio.file.Path;
import java.time.Duration;

/**
 * ConfigService fills these components positionally in this exact order. Many neighbouring
 * components are booleans, so reordering or inserting one without changing that call still
 * compiles but assigns settings to the wrong fields.
 */
public record FlashbackRecorderConfig(String defaultEncodingMode,
                                     String worldName,
                                     String serverName,
                                     Path outputRoot,
                                     String playerRecordingPathPattern,
                                     String chunkRecordingPathPattern,
                                     long maxFileSizeBytes,
                                     Duration maxDuration,
                                     boolean restartAfterMaxFileSize,
                                     boolean restartAfterMaxDuration,
                                     boolean recoverUnsavedRecordings,
                                     Duration deleteRecordingsAfter,
                                     int chunkRecorderInitialLoadRadius,
                                     int chunkEdgePadding,
                                     boolean includeResourcePackReference,
                                     boolean ignoreCustomPayloads,
                                     boolean ignoreSoundPackets,
                                     boolean ignoreLightPackets,
                                     boolean ignoreChatPackets,
                                     boolean ignoreActionBarPackets,
                                     boolean ignoreScoreboardPackets,
                                     boolean optimizeExplosionPackets,
                                     boolean optimizeEntityPackets,
                                     boolean recordHotbarIfSupported,
                                     boolean automaticPlayerRecordingEnabled,
                                     String automaticPlayerRecordingPredicate,
                                     boolean allPlayersModeAutoRecordNewJoins,
                                     boolean autoResumePlayerRecordingsOnRejoin,
                                     int flushIntervalTicks,
                                     int asyncWriteThreads,
                                     int compressionLevel,
                                     boolean debugLogging) {
}
