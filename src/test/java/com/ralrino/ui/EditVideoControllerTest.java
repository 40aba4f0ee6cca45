package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.licenceStage;
import static com.ralrino.RunningCallnote.onFx;
import static com.ralrino.RunningCallnote.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.media.Metadata;
import com.ralrino.media.TestMedia;
import com.ralrino.media.editor.tool.Point;
import com.ralrino.media.editor.tool.UserActionQueue;
import com.ralrino.media.editor.tool.addimage.AddImageAction;
import com.ralrino.media.editor.tool.addtextoverlay.AddTextOverlayAction;
import com.ralrino.media.editor.tool.replaceaudio.ReplaceAudioAction;
import com.ralrino.service.EditorService;
import com.ralrino.tools.ImageUtils;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.MediaToolAdapter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IAudioSamples;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.web.HTMLEditor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the video editor window and EditorService. The first test cuts one second and saves, then
 * reopens the result and adds titles in all three modes, an image and a replaced stretch of audio,
 * and saves again. It then decodes the file, counting frames by what their middle shows and audio
 * packets by whether they carry the 1000 Hz tone. Other tests check that the preview and the
 * titles dialog show the frame at the selection's start, that a capture applies actions given
 * after an earlier capture, and that a JPEG wider than the video is scaled to its width. All UI
 * calls go through onFx and each save is awaited by waiting for the stage to close.
 */
class EditVideoControllerTest {

    /**
     * JUnit creates a new folder for each test, holding the image and audio inputs.
     */
    @TempDir
    File folder;

    @Test
    void cutsAndAddsTitlesAnImageAndAnotherAudioToTheSavedVideo() throws Exception {
        Call call = EditorTests.call(RecordType.Video, "Call video editor.mp4", file -> TestMedia.video(file, 5));
        EditVideoController editor = openOn(call);
        waitFor(() -> ((ImageView) editor.getView().lookup("#imageView")).getImage() != null);
        // Cutting 1 s to 2 s from a 5 s video should leave 4 s, within 150 ms.
        select(editor, 1000, 2000);
        onFx(() -> {
            editor.handleCutButtonAction();
            editor.handleSaveButton();
            return null;
        });
        waitFor(() -> !editor.getStage().isShowing());
        long cut = duration(call.getFile());
        assertEquals(TimeUnit.SECONDS.toMicros(4), cut, TimeUnit.MILLISECONDS.toMicros(150));

        // The editor is reopened on the shortened file. The controller instance held in editor is
        // used from here on.
        openOn(call);
        waitFor(() -> ((ImageView) editor.getView().lookup("#imageView")).getImage() != null);
        select(editor, 500, 1000);
        // Three titles of one second each, one per mode, at separate places on the timeline.
        addTitles(editor, EditVideoTitlesDialogController.TEXT_MODE_OVERLAY);
        select(editor, 2000, 2500);
        addTitles(editor, EditVideoTitlesDialogController.TEXT_MODE_STAND_ALONE);
        select(editor, 3000, 3200);
        addTitles(editor, EditVideoTitlesDialogController.TEXT_MODE_INSERT);
        select(editor, 1500, 1700);
        File image = new File(folder, "logo.png");
        // A 100×50 solid red image that look() reports as "image" on a black frame.
        ImageIO.write(filled(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), Color.RED), "png", image);
        onFx(() -> {
            editor.showDialog(bean(StageFactory.class).getAddImageDialog(editor.getWindow(), image.getPath(), editor::addImage));
            // The image is shown for one second.
            bean(AddImageDialogController.class).duration.setText("1");
            bean(AddImageDialogController.class).handleSaveButtonAction();
            return null;
        });
        select(editor, 2500, 3500);
        // Two seconds of a 1000 Hz tone, later recognised by frequency().
        File audio = tone(new File(folder, "music.mp3"), 1000, 2);
        onFx(() -> {
            // The audio replacement goes straight into the action queue over the selected part,
            // 2.5 s to 3.5 s, without a dialog.
            editor.actionQueue.addUserAction(new ReplaceAudioAction(editor.getFile().getCanonicalPath(),
                    editor.getSelectedPart().getBegin(), editor.getSelectedPart().getEnd(), audio.getCanonicalPath()));
            editor.handleSaveButton();
            return null;
        });
        waitFor(() -> !editor.getStage().isShowing());

        Map<String, Integer> frames = new HashMap<>();
        // The packet count is held in a one-element array so that the anonymous listener can
        // change it.
        int[] tonePackets = {0};
        IMediaReader reader = ToolFactory.makeReader(call.getFile().getPath());
        reader.addListener(new MediaToolAdapter() {
            @Override
            public void onVideoPicture(IVideoPictureEvent event) {
                frames.merge(look(ImageUtils.convert(event.getPicture())), 1, Integer::sum);
            }

            @Override
            public void onAudioSamples(IAudioSamplesEvent event) {
                if (Math.abs(frequency(event.getAudioSamples()) - 1000) < 50) {
                    tonePackets[0]++;
                }
            }
        });
        // readPacket gives null for each packet read, so the loop runs until it returns an error,
        // which includes the end of the file.
        while (reader.readPacket() == null) {
        }
        // Each threshold is a lower bound on frames or packets, so a few frames lost at the edges
        // of a part do not fail the test.
        assertTrue(frames.getOrDefault("overlay", 0) >= 8, frames.toString());
        assertTrue(frames.getOrDefault("titles", 0) >= 30, frames.toString());
        assertTrue(frames.getOrDefault("image", 0) >= 20, frames.toString());
        assertTrue(tonePackets[0] >= 20, "packets of the other audio: " + tonePackets[0]);
        // The result is expected to be 2 s longer than the cut video, within 700 ms.
        assertEquals(cut + TimeUnit.SECONDS.toMicros(2), duration(call.getFile()), TimeUnit.MILLISECONDS.toMicros(700));
    }

    @Test
    void previewShowsTheFrameTheSliderMovedTo() throws Exception {
        Call call = EditorTests.call(RecordType.Video, "Call video preview.mp4", file -> TestMedia.video(file, 5));
        EditVideoController editor = openOn(call);
        ImageView preview = (ImageView) editor.getView().lookup("#imageView");
        // Besides a preview image, the test waits until isShowing is false before moving the
        // slider.
        waitFor(() -> preview.getImage() != null && !editor.isShowing());
        onFx(() -> {
            editor.getSlider().setLowValue(TimeUnit.MILLISECONDS.toMicros(2800));
            return null;
        });
        waitFor(() -> !editor.isShowing());
        // The preview's gray must be within 3 levels of the gray that TestMedia paints at the
        // selection's start.
        assertEquals(TestMedia.grayAt(editor.getSelectedPart().getBegin()), onFx(() -> gray(preview.getImage())), 3);
        onFx(() -> {
            editor.close();
            return null;
        });
    }

    @Test
    void titlesDialogShowsTheSelectedFrameAfterACut() throws Exception {
        Call call = EditorTests.call(RecordType.Video, "Call video titles frame.mp4", file -> TestMedia.video(file, 5));
        EditVideoController editor = openOn(call);
        waitFor(() -> ((ImageView) editor.getView().lookup("#imageView")).getImage() != null);
        // Cutting 0.5 s to 1.5 s comes first, so the titles dialog is checked on a video that
        // already has a pending cut.
        select(editor, 500, 1500);
        onFx(() -> {
            editor.handleCutButtonAction();
            return null;
        });
        select(editor, 2000, 2500);
        EditVideoTitlesDialogController titles = bean(EditVideoTitlesDialogController.class);
        onFx(() -> {
            editor.handleTitlesButtonAction();
            return null;
        });
        // The dialog's frame is compared with TestMedia's gray at the selection's start, allowing
        // 3 levels.
        assertEquals(TestMedia.grayAt(editor.getSelectedPart().getBegin()), onFx(() -> gray(titles.videoFrameView.getImage())), 3);
        onFx(() -> {
            titles.handleCloseButtonAction();
            editor.close();
            return null;
        });
    }

    @Test
    void aCaptureAppliesTheActionsItIsGivenAfterAnEarlierCapture() throws Exception {
        File video = TestMedia.video(new File(folder, "capture.mp4"), 1);
        File image = new File(folder, "red.png");
        ImageIO.write(filled(new BufferedImage(TestMedia.WIDTH, TestMedia.HEIGHT, BufferedImage.TYPE_INT_RGB), Color.RED), "png", image);
        EditorService service = bean(EditorService.class);
        // The first capture, with an empty queue, comes before the capture whose result is
        // checked.
        service.captureImageWithAppliedActions(video, null, new UserActionQueue(), new Date(), false, 0L);
        UserActionQueue actions = new UserActionQueue();
        // The red image fills the whole frame from 0 to 1 s at point (0, 0), so the middle of the
        // captured frame at 0 must be red.
        actions.addUserAction(new AddTextOverlayAction(video.getPath(), image.getPath(), 0L, TimeUnit.SECONDS.toMicros(1), new Point(0, 0)));
        BufferedImage frame = service.captureImageWithAppliedActions(video, null, actions, new Date(), false, 0L);
        Color middle = new Color(frame.getRGB(TestMedia.WIDTH / 2, TestMedia.HEIGHT / 2));
        // Red above 200 and green below 60 allow for colour shifts from the codec.
        assertTrue(middle.getRed() > 200 && middle.getGreen() < 60, middle.toString());
    }

    @Test
    void aJpegImageBiggerThanTheVideoIsScaledIntoItsFrame() throws Exception {
        Call call = EditorTests.call(RecordType.Video, "Call video big image.mp4", file -> TestMedia.video(file, 3));
        EditVideoController editor = openOn(call);
        waitFor(() -> ((ImageView) editor.getView().lookup("#imageView")).getImage() != null);
        select(editor, 500, 1000);
        File image = new File(folder, "photo.jpg");
        // The JPEG is 640×360, wider than the test video.
        ImageIO.write(filled(new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB), Color.RED), "jpg", image);
        AddImageAction added = onFx(() -> {
            editor.addImage(image.getPath(), 1);
            // The action just added is the last one in the queue.
            return (AddImageAction) editor.actionQueue.getActions().get(editor.actionQueue.getActions().size() - 1);
        });
        BufferedImage scaled = ImageIO.read(new File(added.getImagePath()));
        // The width becomes the video's width and the height keeps the 16:9 ratio, using integer
        // division. For example, a width of 320 would give 320x180.
        assertEquals(TestMedia.WIDTH + "x" + TestMedia.WIDTH * 360 / 640, scaled.getWidth() + "x" + scaled.getHeight());
        onFx(() -> {
            editor.close();
            return null;
        });
    }

    private static EditVideoController openOn(Call call) throws Exception {
        return EditorTests.open(() -> bean(StageFactory.class).getEditVideoWindow(licenceStage(), call));
    }

    /**
     * The low end goes to 0 first so that the high end can be moved anywhere, whatever range was
     * selected before. Only then is the low end placed.
     */
    private static void select(EditVideoController editor, long fromMillis, long toMillis) throws Exception {
        onFx(() -> {
            editor.getSlider().setLowValue(0);
            editor.getSlider().setHighValue(TimeUnit.MILLISECONDS.toMicros(toMillis));
            editor.getSlider().setLowValue(TimeUnit.MILLISECONDS.toMicros(fromMillis));
            return null;
        });
    }

    /** Writes yellow titles in the titles dialog and saves them in the mode given, with a second for an insert. */
    private static void addTitles(EditVideoController editor, String mode) throws Exception {
        // The queue size is recorded so that the wait below can tell when the new titles have
        // arrived.
        int actions = editor.actionQueue.getActions().size();
        EditVideoTitlesDialogController titles = bean(EditVideoTitlesDialogController.class);
        onFx(() -> {
            editor.handleTitlesButtonAction();
            (EditVideoTitlesDialogController.TEXT_MODE_OVERLAY.equals(mode) ? titles.overlayButton
                    : EditVideoTitlesDialogController.TEXT_MODE_INSERT.equals(mode) ? titles.insertButton : titles.standAloneButton)
                    .setSelected(true);
            titles.duration.setText("1");
            ((HTMLEditor) titles.getView().lookup(".html-editor")).setHtmlText("<b style='color:#ffd700'>Titles</b>");
            titles.handleSaveButtonAction();
            return null;
        });
        // Saving is finished once the queue has grown and the dialog has closed.
        waitFor(() -> editor.actionQueue.getActions().size() > actions && !titles.getStage().isShowing());
    }

    /** The gray level in the middle of a frame the editor shows. */
    private static int gray(Image image) {
        // The red channel, from 0 to 1, is scaled to a level from 0 to 255. For example, 0.5 gives
        // 128.
        return (int) Math.round(image.getPixelReader().getColor((int) image.getWidth() / 2, (int) image.getHeight() / 2).getRed() * 255);
    }

    /** What a frame shows: titles or the image on black, titles over the recording's gray, or the recording. */
    private static String look(BufferedImage frame) {
        // The middle pixel tells red image or bright titles from the recording. The corner tells a
        // black background from the recording's picture.
        Color middle = new Color(frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2));
        Color corner = new Color(frame.getRGB(4, 4));
        // A corner green below 8 counts as black, which leaves room for codec noise.
        boolean black = corner.getGreen() < 8;
        if (middle.getRed() > 200 && middle.getGreen() < 60) {
            // Red on the recording instead of on black is reported as "other", which no assertion
            // counts.
            return black ? "image" : "other";
        }
        if (middle.getGreen() > 240 && middle.getRed() > 240) {
            return black ? "titles" : "overlay";
        }
        return "recording";
    }

    private static double frequency(IAudioSamples samples) {
        // The samples are read as little-endian 16-bit values.
        ByteBuffer bytes = ByteBuffer.wrap(samples.getData().getByteArray(0, samples.getSize())).order(ByteOrder.LITTLE_ENDIAN);
        int crossings = 0;
        short last = 0;
        for (int i = 0; i < samples.getNumSamples(); i++) {
            // Only the first channel is read: frame i starts at byte i × channels × 2.
            short value = bytes.getShort(i * samples.getChannels() * 2);
            if (i > 0 && (value < 0) != (last < 0)) {
                crossings++;
            }
            last = value;
        }
        // Two zero crossings make one cycle, and the packet lasts numSamples / sampleRate seconds.
        // For example, 52 crossings in 1152 samples at 44100 Hz give 26 × 44100 / 1152 ≈ 995 Hz.
        return crossings / 2.0 * samples.getSampleRate() / samples.getNumSamples();
    }

    private static File tone(File file, int hertz, int seconds) {
        IMediaWriter writer = ToolFactory.makeWriter(file.getPath());
        writer.addAudioStream(0, 0, ICodec.ID.CODEC_ID_MP3, TestMedia.CHANNELS, TestMedia.SAMPLE_RATE);
        // The buffer holds one second of interleaved samples and is refilled for each second.
        short[] samples = new short[TestMedia.SAMPLE_RATE * TestMedia.CHANNELS];
        for (int second = 0; second < seconds; second++) {
            for (int i = 0; i < TestMedia.SAMPLE_RATE; i++) {
                // The amplitude is 8000 of the 32767 a short allows. With a whole number of hertz,
                // the phase restarting at i = 0 each second leaves no jump.
                short value = (short) (8000 * Math.sin(2 * Math.PI * hertz * i / TestMedia.SAMPLE_RATE));
                samples[i * 2] = value;
                samples[i * 2 + 1] = value;
            }
            // Each second is stamped at its start in microseconds.
            writer.encodeAudio(0, samples, TimeUnit.SECONDS.toMicros(second), TimeUnit.MICROSECONDS);
        }
        writer.close();
        return file;
    }

    private static long duration(File media) throws Exception {
        return new Metadata(media.getPath(), null, true).getDuration();
    }

    private static BufferedImage filled(BufferedImage image, Color color) {
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        // The graphics context is released once the fill is done.
        graphics.dispose();
        return image;
    }
}
