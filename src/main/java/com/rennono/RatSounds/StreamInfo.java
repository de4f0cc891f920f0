package com.rennono.RatSounds;

/**
 * StreamMetadata under the name Audio105271$16 uses.
 */
class StreamInfo extends StreamMetadata {
}
