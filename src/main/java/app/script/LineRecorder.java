/*
 * Records audio into a single temporary file and passes the recorder's Handler messages on to one
 * RecorderListener. A caller sets the listener and then calls start with a RecordingData object.
 * The recorder then posts progress, error codes, or a finished message that carries that same
 * object. On finish, the whole temporary file is read into a byte array and handed to the listener
 * together with the object. The Handler is built in the constructor, so it is tied to the
 * constructing thread's Looper, and every callback runs on that thread.
 */
package app.script;

import android.os.Handler;

import com.fentavex.fentavex3.AppHelper;
import com.fentavex.fentavex3.Mp3Recorder;
import com.fentavex.fentavex3free.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class LineRecorder {

    private RecorderListener listener;
    /**
     * Created with the shared temporary path, which readRecording later reads back.
     */
    private Mp3Recorder recorder;

    /**
     * An empty marker type: a subclass carries caller data given to start, and that data comes
     * back unchanged as message.obj in the finished message.
     */
    abstract static class RecordingData {
    }

    public LineRecorder() {
        recorder = new Mp3Recorder(AppHelper.tempRecordPath);
        initHandler();
    }

    /**
     * Reads the gain straight from the recorder; setLevel writes it the same way.
     */
    float getLevel() {
        return recorder.getGain();
    }

    /**
     * Copies the temporary file into memory. On a failure it reports through require(false, ...)
     * and returns whatever was read so far, which may be empty.
     */
    byte[] readRecording() {
        byte[] fileBytes = new byte[2048];
        final File fin = new File(AppHelper.tempRecordPath);
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            FileInputStream fis = new FileInputStream(fin);
            int in;
            // The loop ends when read returns -1 at end of file. For example, a 5000-byte file is
            // read as 2048, 2048 and then 904 bytes.
            while ((in = fis.read(fileBytes, 0, 2048)) > 0) {
                os.write(fileBytes, 0, in);
            }
            fis.close();
        } catch (FileNotFoundException e) {
            FentavexUtil.instance
                    .require(false, "copyRecordingToLine can't read temporary file (1) " + e.getMessage());
        } catch (IOException e) {
            FentavexUtil.instance
                    .require(false, "copyRecordingToLine can't read temporary file (2) " + e.getMessage());
        }

        return os.toByteArray();
    }

    void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    /**
     * Passes the recorder's messages on to the listener.
     */
    void initHandler() {
        // The listener is called directly with no null check, so setListener must be called before
        // the recorder posts any message.
        recorder.setHandler(new Handler(message -> {

            // Code 1 means finished, codes 2 to 8 each map to one error string resource, and code
            // 9 carries progress. Any other code is ignored.
            switch (message.what) {
                case 1:
                    RecordingData data = (RecordingData) message.obj;
                    // The file is read here, on the handler's thread, only once the recorder
                    // reports that it has finished.
                    listener.onRecordingFinished(readRecording(), data);
                    break;
                case 2:
                    listener.onError(ResourceProvider.instance.getString(R.string.line_rec_error_start_get_min_buffersize));
                    break;
                case 3:
                    listener.onError(ResourceProvider.instance.getString(R.string.line_rec_error_start_create_temp_file));
                    break;
                case 4:
                    listener.onError(ResourceProvider.instance.getString(R.string.line_rec_error_start));
                    break;
                case 5:
                    listener.onError(ResourceProvider.instance.getString(R.string.line_rec_error_audio_record));
                    break;
                case 6:
                    listener.onError(ResourceProvider.instance.getString(R.string.line_rec_error_audio_encode));
                    break;
                case 7:
                    listener.onError(ResourceProvider.instance.getString(R.string.line_rec_error_write_temp_file));
                    break;
                case 8:
                    listener.onError(ResourceProvider.instance.getString(R.string.line_rec_error_close_temp_file));
                    break;
                case 9:
                    // arg1 holds the peak value that is passed to onProgress.
                    listener.onProgress(message.arg1);
                    break;
            }

            // Returning true marks every message as handled, including codes that match no case.
            return true;
        }));
    }

    void setLevel(final float level) {
        recorder.setGain(level);
    }

    void start(final RecordingData data) {
        recorder.startRecording(data);
    }

    void stop() {
        recorder.stop();
    }

    interface RecorderListener {
        void onProgress(final int peak);

        void onRecordingFinished(final byte[] data, RecordingData info);

        void onError(final String message);
    }


}
