/*
 * startRecording starts a worker that runs record once. The worker opens the file and the
 * microphone, wires and configures the encoder, and then loops: it reads, scales and encodes
 * buffers until stop or an error. At the end it flushes, closes and sends one outcome message. The
 * volatile thread field is the only stop signal, and gain may be changed from another thread while
 * recording. setHandler must be called before startRecording, because the worker posts to the
 * handler without a null check.
 */
package com.fentavex.fentavex3;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import app.script.ScriptTypes;
import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone (16-bit mono PCM from AudioRecord) on its own thread and encodes it to MP3
 * (LAME, pure Java) into one file. Messages to the handler: 9 with the peak amplitude in arg1 while
 * recording; 1 when the file is closed after stop, with the data given to startRecording; 2 to 8 for
 * the errors (min buffer size, create file, start, read, encode, write, close).
 */
public class Mp3Recorder {
    private static final int RATE = 44100;
    private final String path;
    private Handler handler;
    /**
     * Read for every sample, so setGain takes effect even in the middle of a buffer.
     */
    private volatile float gain = ScriptTypes.DEFAULT_SCALE;
    private volatile Thread thread;

    public Mp3Recorder(String path) {
        this.path = path;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public float getGain() {
        return gain;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void startRecording(final Object data) {
        thread = new Thread(() -> record(data));
        thread.start();
    }

    public void stop() {
        // Clearing the field ends the worker's loop after its current read and encode. Calling
        // startRecording again also ends an earlier worker, since that worker no longer matches
        // the field.
        thread = null;
    }

    private void record(Object data) {
        int bufSize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code when the rate or format is not supported.
        if (bufSize <= 0) {
            handler.sendEmptyMessage(2);
            return;
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(path);
        } catch (IOException e) {
            handler.sendEmptyMessage(3);
            return;
        }
        AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufSize * 2);
        try {
            audio.startRecording();
        } catch (IllegalStateException e) {
            handler.sendEmptyMessage(4);
            audio.release();
            return;
        }

        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        // Each encoder component is given the other components it calls, and all of this wiring is
        // done before lame_init.
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = 1;
        flags.in_samplerate = RATE;
        flags.bWriteVbrTag = false;
        flags.write_id3tag_automatic = false;
        lame.lame_init_params(flags);

        // bufSize is in bytes and each sample takes two, so one read holds the minimum buffer. For
        // example, 3584 bytes gives 1792 samples and an mp3 buffer of 1792*5/4+7200 = 9440 bytes,
        // the encoder's worst-case output for that many samples.
        short[] pcm = new short[bufSize / 2];
        int[] samples = new int[pcm.length];
        byte[] mp3 = new byte[pcm.length * 5 / 4 + 7200];
        int error = 0;
        while (error == 0 && thread == Thread.currentThread()) {
            int count = audio.read(pcm, 0, pcm.length);
            if (count < 0) {
                error = 5;
                break;
            }
            int peak = 0;
            for (int n = 0; n < count; n++) {
                // Each sample is scaled, rounded and clamped to 16 bits. For example, 20000 at
                // gain 2 gives 40000, which is clamped to 32767.
                int sample = Math.max(-32768, Math.min(32767, Math.round(pcm[n] * gain)));
                peak = Math.max(peak, Math.abs(sample));
                // Shifted into the top 16 bits because the int encoder input treats the full int
                // range as full scale.
                samples[n] = sample << 16;
            }
            handler.obtainMessage(9, peak, 0).sendToTarget();
            // The same array is passed for both channels, since num_channels is 1.
            int len = lame.lame_encode_buffer_int(flags, samples, samples, count, mp3, 0, mp3.length);
            if (len < 0) {
                error = 6;
                break;
            }
            try {
                out.write(mp3, 0, len);
            } catch (IOException e) {
                // No break is needed here, because the loop test sees the error and stops.
                error = 7;
            }
        }
        audio.stop();
        audio.release();
        try {
            if (error == 0) {
                out.write(mp3, 0, lame.lame_encode_flush(flags, mp3, 0, mp3.length));
            }
            out.close();
        } catch (IOException e) {
            // A close failure is reported only when nothing failed earlier, so the first error is
            // the one sent.
            error = error == 0 ? 8 : error;
        }
        lame.lame_close(flags);
        if (error != 0) {
            handler.sendEmptyMessage(error);
        } else {
            handler.obtainMessage(1, data).sendToTarget();
        }
    }
}
