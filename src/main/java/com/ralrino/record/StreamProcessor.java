/*
 * Joins the accepted audio sockets to the audio capture. It wraps each socket as an AudioStream,
 * starts and stops AudioCapture off the caller's thread, and passes capture errors to the
 * registered listeners. Static helpers mix PCM frames: they read little-endian bytes as 16-bit
 * shorts or 32-bit floats, add the samples and write the result back into the buffer. On bean init
 * it adds its own listener that keeps the last error, runs AudioCapture.process on the executor
 * and installs a shutdown hook that calls stopProcessor.
 */
package com.ralrino.record;

import com.ralrino.Constant;
import com.ralrino.media.AudioPacket;
import com.ralrino.record.listener.ErrorListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;

import javax.sound.sampled.AudioFormat;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StreamProcessor implements InitializingBean {
    @Autowired
    private ServerSocketsManager serverSocketsManager;
    @Autowired
    private ScheduledExecutorService taskExecutor;
    @Autowired
    private AudioCapture audioCapture;
    /**
     * addSocket and closeConnections also lock this list, so a socket can't be added while the
     * streams are being closed.
     */
    private final List<AudioStream> inputStreams = Collections.synchronizedList(new ArrayList<>());

    /**
     * Keyed by id, so adding a listener under an id already in use replaces the earlier one.
     */
    private Map<String, ErrorListener> errorListeners = new HashMap<>();

    private String lastErrorMessage;

    private static final Logger LOGGER = Logger.getLogger(StreamProcessor.class);


    public void setSaveDataListener(SaveDataListener saveDataListener) {
        audioCapture.addSaveDataListener(saveDataListener);
    }

    public boolean isStarted() {
        return audioCapture.isStarted();
    }

    public AudioFormat getAudioFormat() {
        return audioCapture.getFormat();
    }

    /**
     * The stop is submitted and not awaited, so the mic flag may be cleared and the connections
     * closed before capture has actually stopped.
     */
    public void stopProcessor() {
        LOGGER.info("Stopping stream processor");

        taskExecutor.submit(() -> {
            try {
                audioCapture.stop();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        });

        serverSocketsManager.setMicUsed(false);
        closeConnections();

        LOGGER.info("Stopped stream processor");
    }

    public void startProcessor() {
        LOGGER.info("Started stream processor");

        // Start runs on its own named thread; any Throwable is passed to the error listeners and
        // then stopProcessor runs, so a failed start also closes the connections.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    audioCapture.start();
                } catch (Throwable e) {
                    LOGGER.error(e.getMessage(), e);
                    onError(e.getMessage());
                    stopProcessor();
                }

            }

        };
        thread.setName(Constant.STREAM_PROCESSOR_THREAD_NAME);
        thread.start();
    }

    // 44-byte PCM WAV header (mono, 16 kHz, 16-bit); the size fields are left as placeholders
    public static byte[] WAV_HEADER = {'R', 'I', 'F', 'F', '?', '?', '?', '?', 'W',
            'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
            (byte) 0x80, 0x3E, 0, 0, 0, 125, 0, 0, 2, 0, 16, 0,
            'd', 'a', 't', 'a', '?', '?', '?', '?'};


    public void addSocket(Socket socket) {
        synchronized (inputStreams) {
            try {
                InputStream inputStream = new BufferedInputStream(socket.getInputStream(), 16);
                // The local port is the listening port the client connected to, so each stream
                // keeps which managed port it came from.
                inputStreams.add(new AudioStream(socket.getLocalPort(), inputStream, socket));

                LOGGER.info("Created a new audio stream object for port " + socket.getLocalPort());
                LOGGER.info("There are " + inputStreams.size() + " audio streams");

            } catch (IOException e) {
                LOGGER.error("Can't create audio stream object for port " + socket.getLocalPort(), e);
            }
        }
    }

    public String getInputName() {
        return audioCapture.getInputDeviceName();
    }

    public String getOutputName() {
        return audioCapture.getOutputDeviceName();
    }

    public String getMixName() {
        return audioCapture.getMixName();
    }

    public List<String> getAudioNames() {
        return audioCapture.getAvailableAudioNames();
    }

    public Queue<AudioPacket> getAudioPackets(String id) {
        return audioCapture.getAudioPackets(id);
    }

    public Map<String, Queue<AudioPacket>> getAudioPackets() {
        return audioCapture.getAudioPackets();
    }

    private void onError(String message) {
        LOGGER.error(message);
        getErrorListeners().forEach((listener) -> listener.onError(message));
    }

    /**
     * For 16-bit formats it reads length/2 shorts, dropping an odd trailing byte; otherwise it
     * reads length/4 floats and scales each by 32768, so 0.5f becomes 16384.
     */
    public static short[] toShort(byte[] bytes, int length, AudioFormat format) {
        if (format.getSampleSizeInBits() == 16) {
            short[] out = new short[length / 2];

            // copyOf takes the first length bytes and pads with zeros if length is longer than the
            // array.
            ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(bytes, length)).order(ByteOrder.LITTLE_ENDIAN);

            for (int i = 0; i < out.length; i++) {
                out[i] = b.getShort();
            }
            return out;
        } else {
            short[] out = new short[length / 4];

            ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(bytes, length)).order(ByteOrder.LITTLE_ENDIAN);

            for (int i = 0; i < out.length; i++) {
                try {
                    out[i] = (short) (b.getFloat() * 32768.0f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return out;
        }
    }

    public static float[] toFloat(byte[] bytes, int length, AudioFormat format) {
        float[] out = new float[length / 4];
        ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(bytes, length)).order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < out.length; i++) {
            try {
                out[i] = b.getFloat();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return out;
    }


    /**
     * Mixes data into buffer starting at byte offset: buffer is decoded up to offset+length, so
     * its sample offset/2 pairs with data sample 0. Each sum is clamped, so 30000 + 10000 gives
     * 32767, and the result is written back from offset, cut at the end of buffer.
     */
    public static void sum16Bit(final byte[] buffer, int offset, final byte[] data, final int length, AudioFormat format) {
        short[] bufferShort = toShort(buffer, offset + length, format);
        short[] dataShort = toShort(data, length, format);

        short[] resultShort = new short[dataShort.length];

        for (int i = 0; i < resultShort.length; i++) {
            int sum = 0;
            if (i + offset / 2 < bufferShort.length) {
                sum += bufferShort[i + offset / 2];
            }
            if (i < dataShort.length) {
                sum += dataShort[i];
            }
            resultShort[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
        }

        byte[] result = toByte(resultShort, resultShort.length);
        System.arraycopy(result, 0, buffer, offset, Math.min(result.length, buffer.length - offset));
    }

    /**
     * Same mixing for 32-bit floats, but sums are not clamped, so 0.75f + 0.5f is stored as 1.25f.
     */
    public static void sum32Bit(final byte[] buffer, int offset, final byte[] data, final int length, AudioFormat format) {

        float[] bufferFloat = toFloat(buffer, offset + length, format);
        float[] dataFloat = toFloat(data, length, format);

        float[] resultFloat = new float[dataFloat.length];

        for (int i = 0; i < resultFloat.length; i++) {
            resultFloat[i] = 0.0f;

            if (i + offset / 4 < bufferFloat.length) {
                resultFloat[i] += bufferFloat[i + offset / 4];
            }

            if (i < dataFloat.length) {
                resultFloat[i] += dataFloat[i];
            }

        }

        byte[] result = toByte(resultFloat, resultFloat.length);
        System.arraycopy(result, 0, buffer, offset, Math.min(result.length, buffer.length - offset));

    }

    /**
     * Any other sample size matches neither branch, and buffer is left unchanged.
     */
    public static void sum(final byte[] buffer, int offset, final byte[] data, final int length, AudioFormat format) {
        if (format.getSampleSizeInBits() == 32) {
            sum32Bit(buffer, offset, data, length, format);
        } else if (format.getSampleSizeInBits() == 16) {
            sum16Bit(buffer, offset, data, length, format);
        }
    }

    public static byte[] toByte(float[] buffer, int length) {
        // One float takes four bytes, so the returned array is exactly length*4 long.
        ByteBuffer byteBuffer = ByteBuffer.allocate(length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < length; i++) {
            byteBuffer.putFloat(buffer[i]);
        }

        return byteBuffer.array();
    }

    public static byte[] toByte(short[] buffer, int length) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < length; i++) {
            byteBuffer.putShort(buffer[i]);
        }

        return byteBuffer.array();
    }

    /**
     * Closing under the list lock and clearing afterwards means each stream is closed once and
     * addSocket waits until the list is empty.
     */
    public void closeConnections() {
        LOGGER.info("Closing streams");
        synchronized (inputStreams) {
            if (inputStreams.size() > 0) {
                LOGGER.info("There are " + inputStreams.size() + " streams. Close all.");
                for (AudioStream stream :
                        inputStreams) {
                    stream.close(serverSocketsManager);
                }
                inputStreams.clear();
            }
        }
        LOGGER.info("Closed streams");
    }

    public void addErrorListener(String id, ErrorListener errorListener) {
        if (errorListener != null) {
            this.errorListeners.put(id, errorListener);
        }
    }

    /**
     * Returns a copy of the listeners, so callers can iterate it without touching the map.
     */
    public List<ErrorListener> getErrorListeners() {
        return new ArrayList<>(this.errorListeners.values());
    }

    public boolean hasMic() {
        return this.audioCapture.hasMic();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Own listener, so getLastErrorMessage returns the latest message passed to onError.
        addErrorListener(getClass().getName(), this::setLastErrorMessage);

        taskExecutor.submit(() -> {
            // The error listener is registered before process starts, so errors raised during
            // processing reach onError.
            audioCapture.addErrorListener(this::onError);
            try {
                audioCapture.process();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        });

        // On JVM exit, stopProcessor stops capture and closes any open connections.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                stopProcessor();
            }
        });
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public void setLastErrorMessage(String lastErrorMessage) {
        this.lastErrorMessage = lastErrorMessage;
    }
}
