package com.rennono.RatSounds;

/**
 * StreamMetadata under the name Audio105271_StreamInfoListener uses.
 */
class StreamInfo extends StreamMetadata {
}
