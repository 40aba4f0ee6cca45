/*
 * Keeps a per-call .srt subtitle file in step with a remote server. getSubtitles downloads cues as
 * JSON, sorts them by start time and writes the file through writeToFile. regenerateSubtitles
 * posts edited transcription text, encrypted, and on success deletes the local file, so
 * hasSubtitlesBeenProcessed reports false until the file is fetched again. getSubtitlesFromFile
 * parses the same four-line blocks that writeToFile produces. Server URLs are joined from three
 * injected properties, so those must be set before any network call.
 */
package com.ralrino.service.subtitles;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;
import com.ralrino.service.StatusService;
import com.ralrino.service.transcribe.MarkerType;
import com.ralrino.tools.CryptUtil;
import com.ralrino.tools.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SubtitlesServiceImpl implements SubtitlesService {

    @Value("${server.host}")
    private String serverHost;
    @Value("${server.app.name}")
    private String serverAppName;
    @Value("${server.protocol}")
    private String serverProtocol;
    /**
     * Only reported through isEnabled; none of the other methods here checks it before going to
     * the network.
     */
    @Value("${subtitles.enabled}")
    private boolean isEnabled;

    private SettingService settingService;
    private LocaleMessageSource messageSource;
    private CallService callService;
    private StatusService statusService;
    private static final Logger LOGGER = Logger.getLogger(SubtitlesServiceImpl.class);

    @Autowired
    public SubtitlesServiceImpl(SettingService settingService, LocaleMessageSource messageSource,
                                CallService callService, StatusService statusService) {
        this.settingService = settingService;
        this.messageSource = messageSource;
        this.callService = callService;
        this.statusService = statusService;
    }

    /**
     * Leaves all four services null, so on an instance built this way any method that reaches one
     * of them throws NullPointerException.
     */
    public SubtitlesServiceImpl() {

    }

    /**
     * Returns true whenever the request completes, even on a non-200 status where nothing is
     * written. Only an IOException, including the UnsupportedEncodingException that URLEncoder can
     * throw, gives false.
     */
    @Override
    public boolean getSubtitles(Call call) {
        CloseableHttpClient client = HttpClientBuilder.create().build();
        try {
            HttpGet get = new HttpGet(getSubtitlesUrl(settingService.getEmail(),
                    URLEncoder.encode(String.valueOf(call.getId()), "UTF-8")));
            HttpResponse response = client.execute(get);

            if (response.getStatusLine().getStatusCode() == 200) {
                // A body that is not a JSON array throws org.json's unchecked JSONException, which
                // the IOException handler does not catch.
                JSONArray jsonArray = new JSONArray(EntityUtils.toString(response.getEntity(), Charset.forName("UTF-8")));
                processSubtitles(jsonArray, call.getFilePath());
            }
            return true;
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * True only when the derived .srt path is an existing regular file; a directory with that name
     * counts as not processed.
     */
    @Override
    public Boolean hasSubtitlesBeenProcessed(File file) {
        String subtitlesFilePath = getSubtitlesFilePath(file);
        File subtitlesFile = new File(subtitlesFilePath);
        return subtitlesFile.exists() && !subtitlesFile.isDirectory();
    }

    /**
     * Fails fast with a localized message when there is no connection. Every failure inside the
     * try below is reported through the false return and statusService instead of being thrown.
     */
    @Override
    public boolean regenerateSubtitles(String text, Long callId) throws Exception {
        if (!NetUtil.hasInternetConnection()) {
            LOGGER.error("No Internet connection during send contact us");
            throw new Exception(messageSource.getMessage("no.internet.connection"));
        }
        HttpClient client = HttpClientBuilder.create().build();
        HttpPost post = new HttpPost(MessageFormat.format("{0}://{1}/{2}/subtitles/regenerate", serverProtocol, serverHost, serverAppName));
        // The body carries the account email, the call id, the text split into paragraphs by
        // formatText, and the message source's locale as a BCP 47 tag such as en-US.
        JSONObject requestBody = (new JSONObject()).put("email", settingService.getEmail())
                .put("id", callId)
                .put(TRANSCRIPTION_TEXT, formatText(text))
                .put(LOCALE, messageSource.getLocale().toLanguageTag());

        try {
            // The whole JSON text is encrypted by CryptUtil and sent as a string entity.
            post.setEntity(new StringEntity(CryptUtil.encrypt(requestBody.toString())));
            LOGGER.info("Regenerate subtitles: send request for call " + callId);
            HttpResponse response = client.execute(post);
            // On 200, the stale local .srt is deleted so the next getSubtitles call writes a fresh
            // one. The result is then the outcome of the delete, or true if no file was there.
            if (response.getStatusLine().getStatusCode() == 200) {
                Call call = callService.getCallById(String.valueOf(callId));
                File subtitles = new File(getSubtitlesFilePath(call.getFile()));
                if (subtitles.exists()) {
                    return subtitles.delete();
                } else {
                    return true;
                }
            } else {
                statusService.appendError("Cannot regenerate subtitles from updated transcription for call id= " + callId);
                LOGGER.error("Cannot regenerate subtitles from updated transcription for call id= " + callId);
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("Can't send transcription for subtitles regeneration ", e);
            statusService.appendError("Cannot regenerate subtitles from updated transcription for call id= " + callId);
            return false;
        }
    }

    /**
     * Expects the layout writeToFile produces: an index line, a timing line, one or more text
     * lines and a blank line. A missing file gives an empty list. A truncated last block throws
     * IndexOutOfBoundsException, and a non-numeric index throws NumberFormatException.
     * readAllLines splits on \n, \r and \r\n, so either platform separator parses the same way.
     */
    public List<SubtitleLineDto> getSubtitlesFromFile(Call call) throws IOException {
        List<SubtitleLineDto> subtitles = new ArrayList<>();
        if (call.getSubtitles().exists()) {
            List<String> lines = Files.readAllLines(Paths.get(call.getSubtitles().getAbsolutePath()), StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i = i + 4) {
                // For "00:00:01,500 --> 00:00:03,000", the start substring keeps a trailing space
                // that getTimestampFromString trims. The end substring begins 4 characters past
                // the arrow, skipping the arrow and its following space. Frames are built without
                // a marker.
                SubtitleLineDto frame = new SubtitleLineDto(Integer.parseInt(lines.get(i)),
                        lines.get(i + 2),
                        getTimestampFromString(lines.get(i + 1).substring(0, lines.get(i + 1).indexOf(SUBTITLES_SEPARATOR))),
                        getTimestampFromString(lines.get(i + 1).substring(lines.get(i + 1).indexOf(SUBTITLES_SEPARATOR) + 4)));
                subtitles.add(frame);

                // append continuation lines of a multi-line subtitle to the same frame
                while (i + 3 < lines.size() && !lines.get(i + 3).trim().isEmpty()) {
                    // remove matches by identity here, and the frame was just added, so removing
                    // and re-adding it keeps it last in the list.
                    subtitles.remove(frame);
                    frame.value += " " + lines.get(i + 3);
                    subtitles.add(frame);
                    // Each extra text line shifts i by one, so the outer i += 4 still lands on the
                    // next index line; for a block with two text lines, i goes from 0 to 1 to 5.
                    i++;
                }
            }
        }
        return subtitles;

    }

    /**
     * Reads fixed positions, so hours must be exactly two digits. For 01:02:05,500 it returns
     * 1*3,600,000,000 + 2*60,000,000 + 5*1,000,000 + 500*1,000 = 3,725,500,000. The millis field
     * is everything after the comma, trimmed, so ",5" counts as 5, not 500.
     */
    private Double getTimestampFromString(String timestamp) {
        int hours = Integer.parseInt(timestamp.substring(0, 2));
        int minutes = Integer.parseInt(timestamp.substring(3, 5));
        int seconds = Integer.parseInt(timestamp.substring(6, 8));
        int millis = Integer.parseInt(timestamp.substring(9).trim());

        return hours * NANOS_IN_HOUR + minutes * NANOS_IN_MINUTE + seconds * NANOS_IN_SECOND + millis * NANOS_IN_MILLIS + 0.0;
    }

    /**
     * Splits on exactly two consecutive \n characters: "a\n\nb" gives [a, b], a single newline
     * stays inside a paragraph, and \r\n\r\n endings do not split.
     */
    private String[] formatText(String text) {
        return text.split("\\n\\n");
    }

    /**
     * For example, /calls/rec.mp4 becomes /calls/rec.srt.
     */
    private String getSubtitlesFilePath(File file) {
        String filePath = file.getAbsolutePath();
        String extension = FilenameUtils.getExtension(filePath);
        return filePath.replace("." + extension, ".srt");
    }


    private String getSubtitlesUrl(String email, String callId) {
        return MessageFormat.format("{0}://{1}/{2}/subtitles/{3}/{4}",
                serverProtocol,
                serverHost,
                serverAppName,
                email,
                callId);
    }

    /**
     * Each object needs the keys index, value, start, end and marker. A missing key throws
     * JSONException, and an unknown marker name throws IllegalArgumentException from valueOf;
     * getSubtitles catches neither.
     */
    private void processSubtitles(JSONArray response, String filePath) throws IOException {
        List<SubtitleLineDto> list = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject object = response.getJSONObject(i);

            list.add(new SubtitleLineDto(object.getInt("index"),
                    object.getString("value"),
                    object.getDouble("start"),
                    object.getDouble("end"),
                    MarkerType.valueOf(object.getString("marker"))));
        }

        // Sorts by start so cues are written in time order; the index values are kept as sent, not
        // renumbered.
        list.sort(Comparator.comparing(o -> o.start));

        // Replaces everything after the last dot, so /calls/a.b/rec.mp4 becomes
        // /calls/a.b/rec.srt. A path without a dot makes substring throw
        // StringIndexOutOfBoundsException.
        String file = filePath.substring(0, filePath.lastIndexOf('.')).concat(".srt");

        writeToFile(file, list);
    }

    /**
     * Replaces any existing file. If createNewFile still returns false, for example because the
     * delete failed, nothing is written and no error is raised.
     */
    public void writeToFile(String filePath, List<SubtitleLineDto> list) throws IOException {
        File subtitlesFile = new File(filePath);
        if (subtitlesFile.exists()) subtitlesFile.delete();

        if (subtitlesFile.createNewFile()) {
            // UTF-8 matches the charset getSubtitlesFromFile reads with.
            Writer writer = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
            for (SubtitleLineDto line : list) {
                // Each cue takes four lines: index, timing, text and a blank separator. A value
                // containing line breaks spreads over more lines, which the reader joins back
                // together with spaces.
                writer.write(String.valueOf(line.index) + System.lineSeparator());
                writer.write(getTimestamp(line.start, line.end) + System.lineSeparator());
                writer.write(line.value + System.lineSeparator());
                writer.write(System.lineSeparator());
            }
            writer.close();
        }
    }

    /**
     * Treats start and end as seconds and formats each as hh:mm:ss,mmm. For start 3725.5 the value
     * is 3,725,500 ms. Its hours are 1, printed as 01, and its minutes are 62 % 60 = 2, printed as
     * 02. Subtracting the hour and then 2 minutes leaves 5.5 s, printed as 05. The remaining
     * 500,000,000 nanoseconds divided by 1,000,000 give 500, so the result is 01:02:05,500.
     */
    private String getTimestamp(Double start, Double end) {
        String result = "";

        // The cast truncates, so 1.9999 s becomes 1999 ms.
        Duration durationStart = Duration.ofMillis((long) (start * MILLIS_IN_SECOND));
        // A single-digit hour gets a leading zero, and hours of 100 or more print with all their
        // digits.
        result = result + (durationStart.toHours() == 0 ?
                "00:" :
                (String.valueOf(durationStart.toHours()).length() == 1 ? "0" + durationStart.toHours() : durationStart.toHours()) + ":");
        result = result + (durationStart.toMinutes() % 60 == 0 ?
                "00:" :
                (String.valueOf(durationStart.toMinutes() % 60).length() == 1 ? "0" + durationStart.toMinutes() % 60 : durationStart.toMinutes() % 60) + ":");
        // Subtracting whole hours and then the remaining whole minutes leaves under a minute, so
        // getSeconds is 0 to 59.
        durationStart = durationStart.minusHours(durationStart.toHours());
        durationStart = durationStart.minusMinutes(durationStart.toMinutes());
        result = result + (durationStart.getSeconds() == 0 ?
                "00" :
                String.valueOf(durationStart.getSeconds()).length() == 1 ? "0" + durationStart.getSeconds() : durationStart.getSeconds());
        durationStart = durationStart.minusSeconds(durationStart.getSeconds());
        // getNano is below one second here, and dividing by 1,000,000 turns it into milliseconds,
        // zero-padded to three digits.
        result = result + "," + String.format(Locale.ROOT, "%03d", durationStart.getNano() / NANOS_IN_SECOND);
        // The spaces around the arrow matter, because the reader takes the end time from 4
        // characters after the arrow's start.
        result = result + " --> ";

        // The end time goes through the same steps as the start.
        Duration durationEnd = Duration.ofMillis((long) (end * MILLIS_IN_SECOND));
        result = result + (durationEnd.toHours() == 0 ?
                "00:" :
                (String.valueOf(durationEnd.toHours()).length() == 1 ? "0" + durationEnd.toHours() : durationEnd.toHours()) + ":");
        result = result + (durationEnd.toMinutes() % 60 == 0 ?
                "00:" :
                (String.valueOf(durationEnd.toMinutes() % 60).length() == 1 ? "0" + durationEnd.toMinutes() % 60 : durationEnd.toMinutes() % 60) + ":");
        durationEnd = durationEnd.minusHours(durationEnd.toHours());
        durationEnd = durationEnd.minusMinutes(durationEnd.toMinutes());
        result = result + (durationEnd.getSeconds() == 0 ?
                "00" :
                String.valueOf(durationEnd.getSeconds()).length() == 1 ? "0" + durationEnd.getSeconds() : durationEnd.getSeconds());
        durationEnd = durationEnd.minusSeconds(durationEnd.getSeconds());
        result = result + "," + String.format(Locale.ROOT, "%03d", durationEnd.getNano() / NANOS_IN_SECOND);

        return result;
    }
}
