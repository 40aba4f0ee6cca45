/*
 * Shared constants for the application: the text charset, a log pattern, date formats, MIME types
 * and file extensions, and URL and markup templates whose {n} placeholders are filled later with
 * MessageFormat. It also holds thread names and the strings used for event records. At class load
 * it finds a block of free local ports. Field initializers and the static block run in textual
 * order, so the block below already sees MIC_PORT and the empty PORTS list.
 */
package com.ralrino;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.directory.daemon.AvailablePortFinder;

public class Constant
{
    /**
     * Java platforms are required to support UTF-8, so this normally resolves to UTF-8; the
     * platform default is only the other branch of the check.
     */
    public static final Charset    CHARSET                            = (Charset.isSupported("utf-8")) ? Charset.forName("utf-8") : Charset.defaultCharset();
    /**
     * Log4j layout: time with milliseconds, thread name, caller location, level, message and line
     * break.
     */
    public static final String          LOGGER_PATTERN                     = "%d{HH:mm:ss,SSS} [%t][%l] %p - %m%n";
    public static final String          LOGGER_SIZE                        = "10MB";

    /**
     * Uses dots instead of colons in the time so the formatted text can be part of a file name,
     * since Windows forbids ':' there; TITLE_TIMESTAMP keeps the colon for display.
     */
    public static final DateFormat FILENAME_TIMESTAMP = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
    public static final DateFormat TITLE_TIMESTAMP = new SimpleDateFormat("yyyy.MM.dd HH:mm");
    public static final DateFormat     MESSAGE_DATE_FORMAT                = new SimpleDateFormat("HH:mm");
    public static final DateFormat     DATE_FORMAT                        = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    public static final String          NOTE_FOOTER_LINK                   = "<a href=\"http://www.recorder-app.example\" target=\"_blank\">www.recorder-app.example</a>";

    /**
     * MessageFormat pattern; formatting it with the argument "X" gives "Call X".
     */
    public static final String          FILENAME_PATTERN                   = "Call {0}";

    public static final String          AUDIO_MIME_TYPE                    = "audio/mpeg";
    public static final String          VIDEO_MIME_TYPE                   = "video/mp4";
    public static final String          IMAGE_MIME_TYPE                    = "image/jpeg";
    public static final String          TEXT_MIME_TYPE                     = "text/plain";
    /**
     * Wildcard type rather than one concrete caption format.
     */
    public static final String          CAPTION_MIME_TYPE                  = "*/*";
    public static final String          FACEBOOK_CAPTION_MIME_TYPE         = "application/octet-stream";
    public static final String          DOCUMENT_MIME_TYPE                  = "application/msword";
    public static final String          ZIP_MIME_TYPE                      = "application/zip";

    public static final String          SNAPSHOT_FILE_EXTENSION            = ".jpg";
    public static final String         AUDIO_FILE_EXTENSION               = ".mp3";
    /**
     * Built from AUDIO_FILE_EXTENSION, giving ".author.mp3"; the next constant gives
     * ".participants.mp3". Both still end in ".mp3", so FileHelper.getMimeType reports them as
     * audio.
     */
    public static final String          AUTHOR_AUDIO_FILE_EXTENSION        = ".author" + AUDIO_FILE_EXTENSION;
    public static final String          PARTICIPANTS_AUDIO_FILE_EXTENSION  = ".participants" + AUDIO_FILE_EXTENSION;
    public static final String          LOG_FILE_EXTENSION                 = ".log";
    public static final String          VIDEO_FILE_EXTENSION                = ".mp4";
    public static final String          DOC_FILE_EXTENSION                 = ".doc" ;
    public static final String       EMAIL_FILE_EXTENSION               = ".eml" ;
    public static final String       ZIP_FILE_EXTENSION                 = ".zip" ;
    public static final String       SRT_FILE_EXTENSION                 = ".srt" ;

    public static final String          SYSTEM_LOG_FILE_NAME               = "system.log";

    public static final String          TRANSCRIPTION_FILE_POSTFIX         = "_transcription.txt";

    public static final String         DROPBOX_HOST                       = "dropbox.com";
    /**
     * Two path segments; formatting with "a" and "b" gives "/a/b".
     */
    public static final String         DROPBOX_FILE_PATH                  = "/{0}/{1}";

    /**
     * XHTML page wrapper; the body markup replaces {0}.
     */
    public static final String          DROPBOX_HTML_TEMPLATE              = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body>{0}</body></html>";

    public static final String          EVERNOTE_HOST                      = "www.evernote.com";
    public static final String          EVERNOTE_STORE_URL                 = MessageFormat.format("https://{0}/edam/user", EVERNOTE_HOST);
    public static final String          EVERNOTE_COMPANY_NAME              = "Acme/Recorder ";
    /**
     * The name constant ends with a space and the pattern adds another, so the result has two
     * spaces before the version text "1.25"; the short values are formatted as plain numbers.
     */
    public static final String          EVERNOTE_USER_AGENT                = MessageFormat.format("{0} {1}.{2}", EVERNOTE_COMPANY_NAME, (short) 1, (short) 25);

    /**
     * {0} and {1} are placed one after the other inside en-note; EVERNOTE_MEDIA_TEMPLATE fills in
     * a media element's type and hash.
     */
    public static final String          EVERNOTE_NOTE_TEMPLATE             = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>{0}{1}</en-note>";
    public static final String          EVERNOTE_MEDIA_TEMPLATE            = "<en-media type=\"{0}\" hash=\"{1}\"/>";

    public static final String          FACEBOOK_HOST                      = "www.facebook.com";
    public static final String         FACEBOOK_API_HOST                  = "graph.facebook.com/v3.0";
    public static final String          FACEBOOK_VIDEO_API_HOST            = "graph-video.facebook.com";
    /**
     * Left unformatted: host, client id, redirect URI and state are all supplied by the caller.
     */
    public static final String          FACEBOOK_CONNECT_URL               = "https://{0}/dialog/oauth?client_id={1}&redirect_uri={2}&scope=public_profile,publish_actions&state={3}";
    /**
     * {0} appears twice, so one host argument fills both the logout path and the "next" parameter.
     */
    public static final String         FACEBOOK_DISCONNECT_URL            = "https://{0}/logout.php?access_token={1}&next=https://{0}";
    /**
     * Formatted once here with the literal text "{0}" as the second argument. The host is filled
     * in now and a fresh {0} remains for the access token in a later MessageFormat call.
     */
    public static final String         FACEBOOK_USER_URL                  = MessageFormat.format("https://{0}/me?access_token={1}", FACEBOOK_API_HOST, "{0}");
    public static final String         FACEBOOK_UPLOAD_VIDEO_URL          = MessageFormat.format("https://{0}/me/videos/", FACEBOOK_VIDEO_API_HOST);
    public static final String         FACEBOOK_UPLOAD_MESSAGE_URL        = MessageFormat.format("https://{0}/me/feed/", FACEBOOK_API_HOST);
    public static final String         FACEBOOK_UPLOAD_PHOTOS_URL         = MessageFormat.format("https://{0}/me/photos/", FACEBOOK_API_HOST);
    /**
     * Same two-stage trick: the host is set now, and {1} becomes a literal "{0}", which a later
     * call replaces with the path segment before "/captions".
     */
    public static final String          FACEBOOK_UPLOAD_CAPTIONS_URL       = MessageFormat.format("https://{0}/{1}/captions", FACEBOOK_API_HOST, "{0}");
    /**
     * Host names and path pieces that are joined elsewhere into OAuth and API URLs.
     */
    public static final String          MS_OAUTH_HOST                      = "login.live.com";
    public static final String          MS_API_HOST                        = "apis.live.net";
    public static final String          MS_OAUTH_AUTH_PATH                 = "oauth20_authorize.srf";
    public static final String          MS_API_ME_PATH                     = "me";
    public static final String          MS_API_SKYDRIVE_PATH               = "skydrive";
    public static final String          MS_API_FILES_PATH                  = "files";
    public static final String          MS_API_QUOTA_PATH                  = "quota";
    public static final String          MS_API_VERSION_PATH                = "v5.0";
    public static final String          MS_OAUTH_REDEEM_PATH               = "oauth20_token.srf";
    public static final String          MS_REDIRECT_PATH                   = "/microsoft/token/add";

    /**
     * Taken from the running platform, whereas LINE_SEPARATOR is always "\n" whatever the
     * platform.
     */
    public static final String          FILE_SEPARATOR                     = System.getProperty("file.separator");
    public static final String          LINE_SEPARATOR                     = "\n";
    public static final String          LINE_BREAK                         = "<br/>";

    public static final String          SPRING_THREAD_NAME                 = "spring-init-thread";
    public static final String          CONNECTION_THREAD_NAME             = "check-connection-init-thread";
    public static final String          MP3_THREAD_NAME                    = "mp3-coder-thread";
    public static final String          VIDEO_THREAD_NAME                  = "video-recorder-thread";
    public static final String          STREAM_PROCESSOR_THREAD_NAME       = "stream-processor-thread";
    public static final String          SERVER_SOCKET_THREAD               = "server-socket-thread";
    public static final String          CALL_DETECTOR_THREAD               = "call-detector-thread";
    public static final String          AUDIO_CAPTURE_THREAD               = "audio-capture-thread";
    /**
     * Thread name with a placeholder, so each capture thread can get its own formatted name.
     */
    public static final String          VIDEO_CAPTURE_THREAD               = "video-capture-{0}-thread";
    public static final String          CHECK_PARTICIPANTS_THREAD          = "check-participants-thread";

    public static final Long            MAX_RECORDS_PER_MONTH                        = 30L;
    public static final Long            MAX_RECORDS_PER_MONTH_FOR_REGULAR_LICENSE    = 10L;
    public static final Long            CALL_REGISTRATION_DURATION_THRESHOLD = 10000L;

    public static final String          RECORDS_DIR_NAME                     = "records";
    public static final String         LOGS_DIR_NAME                        = "logs";
    public static final String         SNAP_DIR_NAME                        = "snapshots";
    /**
     * Lowest port tried by the port search that starts at MIC_PORT.
     */
    public static final int             MIN_PORT                           = 8091;

    /**
     * Key names for event records. The string groups that follow supply their values: a heading
     * string such as SHARING, LIBRARY or SETTINGS, followed by action strings.
     */
    public static final String         CATEGORY                             = "category";
    public static final String          ACTION                             = "action";
    public static final String          LABEL                              = "label";

    public static final String          SHARING                            = "Sharing";
    public static final String          CONNECT                            = "Connect";
    public static final String          DISCONNECT                         = "Disconnect";

    public static final String          LIBRARY                            = "Library";
    public static final String          PLAY_CLICKED                       = "PlayClicked";
    public static final String          EDIT_CLICKED                       = "InfoEditorOpened";
    public static final String          SAVE_CLICKED                       = "InfoEditorSaved";
    public static final String          DELETE_CLICKED                     = "DeleteClicked";
    public static final String		 VIDEO_EDITOR_OPENED                 = "VideoEditorOpened";
    public static final String		 VIDEO_EDITOR_SAVED                 = "VideoEditorSaved";
    public static final String		 AUDIO_EDITOR_OPENED                 = "AudioEditorOpened";
    public static final String		 AUDIO_EDITOR_SAVED                 = "AudioEditorSaved";
    public static final String		 TRANSCRIBE_EDITOR_OPENED            = "TranscribeEditorOpened";
    public static final String		 TRANSCRIBE_EDITOR_SAVED            = "TranscribeEditorSaved";
    public static final String		 SUBS_EDITOR_OPENED                  = "SubsEditorOpened";
    public static final String		 SUBS_EDITOR_SAVED                  = "SubsEditorSaved";
    public static final String		 EMOTIONS_ANALYZED                   = "EmotionsAnalyzed";
    public static final String		 EMOTIONS_OPEN                   = "EmotionsViewerOpened";

    public static final String          VIDEO                              = "video";
    public static final String          AUDIO                              = "audio";
    public static final String          SNAPSHOTS                          = "snapshots";
    public static final String          CHAT                               = "chat";

    public static final String          SETTINGS                           = "Settings";
    public static final String          SETTINGS_UPDATED                   = "SettingsUpdated";
    public static final String          LANGUAGE                           = "language";
    public static final String          TRANSCRIPTION_SERVICE              = "transcriptionService";
    public static final String          DIRECTORY                          = "directory";
    public static final String          QUALITY                            = "quality";
    /**
     * Name of the macOS environment variable that lists directories searched for dynamic
     * libraries.
     */
    public static final String         DYLD_LIBRARY_PATH                  = "DYLD_LIBRARY_PATH";

    public static final String          PERMISSION_SERVICE_APP_NAME        = "PermissionServiceApp";
    public static final int             PAUSE_BEFORE_REQUEST_ON_SCREEN_PERMISSION = 2;

    /**
     * First free port at or above MIN_PORT, found once at class load. The field is not final, so
     * other code can reassign it.
     */
    public static int               MIC_PORT              = AvailablePortFinder.getNextAvailable(MIN_PORT);

    /**
     * The 0 is replaced by the static block below.
     */
    public static int                MAC_PROXY_PORT        = 0;

    public static List<Integer>     PORTS                             = new ArrayList<>();

    /**
     * Searches ten more times, each time starting one above the previous result, so PORTS holds
     * ten distinct ports in increasing order, all above MIC_PORT. MAC_PROXY_PORT is the next free
     * port after the tenth. Example: if 8091 to 8102 are all free, MIC_PORT is 8091, PORTS is 8092
     * to 8101 and MAC_PROXY_PORT is 8102.
     */
    static
    {
        int port = MIC_PORT;
        for ( int i = 0; i < 10; i++ )
        {
            // Searching from port + 1 is what prevents the same port from being returned again.
            port  = AvailablePortFinder.getNextAvailable(port + 1);
            PORTS.add(port);
        }
        MAC_PROXY_PORT = AvailablePortFinder.getNextAvailable(port+1);
    }
}
