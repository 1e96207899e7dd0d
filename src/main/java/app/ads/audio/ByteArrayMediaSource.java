package app.ads.audio;

import android.media.MediaDataSource;

/**
 * Serves an in-memory byte array to the media framework; close has nothing to release.
 */
class ByteArrayMediaSource extends MediaDataSource {
    private final byte[] data;

    public ByteArrayMediaSource(byte[] data) {
        this.data = data;
    }

    @Override
    public void close() {

    }

    @Override
    public long getSize() {
        return data.length;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        // Reading at or past the end signals end of data with -1.
        if (position >= data.length) return -1;
        // Clamp the read so it does not run past the end of the data
        if (position + size > data.length) size -= (int) (position + size - data.length);
        System.arraycopy(data, (int) position, buffer, offset, size);
        return size;
    }
}
