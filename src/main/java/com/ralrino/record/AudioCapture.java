package com.ralrino.record;

import com.ralrino.Constant;
import com.ralrino.media.AudioPacket;
import com.ralrino.record.listener.ErrorListener;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFormat;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Captures the microphone and the speaker side of a call through an external util, which writes the sound of one
 * device to its standard output. The samples of each device are queued as audio packets, and the two devices are
 * summed into a third queue, the mix.
 */
public abstract class AudioCapture implements InitializingBean {

    public static final String MIX_NAME = "mix";

    private static final Logger LOGGER = Logger.getLogger(AudioCapture.class);

    private final List<SaveDataListener> saveDataListeners = new CopyOnWriteArrayList<>();
    private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Queue<AudioPacket>> audioPackets = new ConcurrentHashMap<>();
    private final Map<String, Process> processes = new ConcurrentHashMap<>();

    private volatile boolean started = false;
    private volatile boolean hasMic = true;
    private AudioFormat format;
    private String inputDeviceName = "input";
    private String outputDeviceName = "output";
    private String lastDeviceName;

    private final Object mixLock = new Object();
    private byte[] mixBuffer = new byte[0];
    private int micPosition;
    private int speakerPosition;

    /**
     * Records from the device until the capture stops
     */
    public abstract void merge(String device, boolean isMic) throws InterruptedException, IOException;

    /**
     * Reads the sound the util process writes for the device (WAV or raw samples in the capture format) until the
     * capture stops. Each line the util writes to its error stream goes to the line handler; the first line it
     * accepts makes the process ready.
     */
    public void merge(String device, Process process, boolean isMic, Predicate<String> lineHandler) throws IOException {
        getProcesses().put(device, process);
        Thread errorReader = new Thread(() -> {
            boolean isReady = false;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (lineHandler.test(line) && !isReady) {
                        isReady = true;
                        ready(process);
                    }
                }
            } catch (IOException e) {
                LOGGER.info("Stopped reading util messages for " + device);
            }
        });
        errorReader.setName(Constant.AUDIO_CAPTURE_THREAD + "-" + device);
        errorReader.start();

        try (DataInputStream input = new DataInputStream(skipWavHeader(process.getInputStream()))) {
            // a tenth of a second a packet, in the format known once the sound begins
            byte[] buffer = new byte[getBufferSize() / 10];
            while (isStarted()) {
                input.readFully(buffer);
                long time = System.nanoTime();
                getAudioPackets(device).add(new AudioPacket(time, StreamProcessor.toShort(buffer, buffer.length, getFormat())));
                mix(isMic, buffer, time);
            }
        } catch (EOFException e) {
            LOGGER.info("Util stream of " + device + " has ended");
        } finally {
            process.destroy();
        }
    }

    /**
     * Skips the header of a WAV stream up to its samples; a stream without one is passed on whole
     */
    private InputStream skipWavHeader(InputStream stream) throws IOException {
        PushbackInputStream input = new PushbackInputStream(stream, 4);
        DataInputStream data = new DataInputStream(input);
        byte[] id = new byte[4];
        data.readFully(id);
        if (!"RIFF".equals(new String(id, StandardCharsets.US_ASCII))) {
            input.unread(id);
            return input;
        }
        data.readFully(new byte[8]);
        byte[] size = new byte[4];
        while (true) {
            data.readFully(id);
            data.readFully(size);
            if ("data".equals(new String(id, StandardCharsets.US_ASCII))) {
                return input;
            }
            long length = ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            data.readFully(new byte[(int) (length + length % 2)]);
        }
    }

    /**
     * Sums the samples of one side into the mix and queues the part both sides have reached
     */
    private void mix(boolean isMic, byte[] data, long time) {
        synchronized (mixLock) {
            int position = isMic ? micPosition : speakerPosition;
            if (position + data.length > mixBuffer.length) {
                mixBuffer = Arrays.copyOf(mixBuffer, position + data.length);
            }
            StreamProcessor.sum(mixBuffer, position, data, data.length, getFormat());
            if (isMic) {
                micPosition += data.length;
            } else {
                speakerPosition += data.length;
            }
            int mixed = hasMic() ? Math.min(micPosition, speakerPosition) : speakerPosition;
            if (mixed > 0) {
                getAudioPackets(getMixName()).add(new AudioPacket(time, StreamProcessor.toShort(mixBuffer, mixed, getFormat())));
                mixBuffer = Arrays.copyOfRange(mixBuffer, mixed, mixBuffer.length);
                micPosition = Math.max(micPosition - mixed, 0);
                speakerPosition -= mixed;
            }
        }
    }

    /**
     * The util is ready to give its sound
     */
    public void ready(Process process) {
    }

    /**
     * Starts recording the input and the output device
     *
     * @return false when the capture was already started
     */
    public boolean start() throws IOException, InterruptedException {
        if (isStarted()) {
            return false;
        }
        synchronized (mixLock) {
            mixBuffer = new byte[0];
            micPosition = 0;
            speakerPosition = 0;
        }
        getAudioPackets().clear();
        started = true;
        startMerge(getInputDeviceName(), true);
        startMerge(getOutputDeviceName(), false);
        return true;
    }

    private void startMerge(String device, boolean isMic) {
        Thread thread = new Thread(() -> {
            try {
                merge(device, isMic);
            } catch (Throwable e) {
                LOGGER.error("Can't record " + device, e);
                onError(e.getMessage());
            }
        });
        thread.setName(Constant.AUDIO_CAPTURE_THREAD + "-" + (isMic ? "mic" : "speaker"));
        thread.start();
    }

    public void stop() throws IOException {
        started = false;
        for (String device : Arrays.asList(getInputDeviceName(), getOutputDeviceName())) {
            Process process = getProcesses().remove(device);
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Finds the devices to record; the capture itself knows no devices
     */
    public void process() throws IOException {
    }

    public void switchDevice(String name) throws IOException {
        setLastDeviceName(name);
    }

    public boolean isStarted() {
        return started;
    }

    public void addSaveDataListener(SaveDataListener saveDataListener) {
        saveDataListeners.add(saveDataListener);
    }

    public void addErrorListener(ErrorListener errorListener) {
        errorListeners.add(errorListener);
    }

    /**
     * The sound is ready to be saved
     */
    public void onSave() {
        saveDataListeners.forEach(SaveDataListener::onSave);
    }

    public void onError(String message) {
        errorListeners.forEach(listener -> listener.onError(message));
    }

    public AudioFormat getFormat() {
        return format;
    }

    public void setFormat(AudioFormat format) {
        this.format = format;
    }

    public int getSampleRate() {
        return (int) getFormat().getSampleRate();
    }

    public int getBits() {
        return getFormat().getSampleSizeInBits();
    }

    public int getChannels() {
        return getFormat().getChannels();
    }

    /**
     * @return the bytes of one second of sound
     */
    public int getBufferSize() {
        return getSampleRate() * getFormat().getFrameSize();
    }

    public String getInputDeviceName() {
        return inputDeviceName;
    }

    public void setInputDeviceName(String inputDeviceName) {
        this.inputDeviceName = inputDeviceName;
    }

    public String getOutputDeviceName() {
        return outputDeviceName;
    }

    public void setOutputDeviceName(String outputDeviceName) {
        this.outputDeviceName = outputDeviceName;
    }

    public void setLastDeviceName(String lastDeviceName) {
        this.lastDeviceName = lastDeviceName;
    }

    public String getMixName() {
        return MIX_NAME;
    }

    /**
     * @return the names of the recorded sounds: input device, output device and their mix
     */
    public List<String> getAvailableAudioNames() {
        return Arrays.asList(getInputDeviceName(), getOutputDeviceName(), getMixName());
    }

    public Map<String, Queue<AudioPacket>> getAudioPackets() {
        return audioPackets;
    }

    public Queue<AudioPacket> getAudioPackets(String id) {
        return audioPackets.computeIfAbsent(id, key -> new ConcurrentLinkedQueue<>());
    }

    public boolean hasMic() {
        return hasMic;
    }

    public void setHasMic(boolean hasMic) {
        this.hasMic = hasMic;
    }

    public Map<String, Process> getProcesses() {
        return processes;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // 16 kHz, 16 bit, mono, as StreamProcessor.WAV_HEADER
        setFormat(new AudioFormat(16000, 16, 1, true, false));
    }
}
