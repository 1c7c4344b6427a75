/*
 * Decodes an audio file with MediaExtractor and MediaCodec, reduces it to mono 16-bit samples,
 * denoises it 480 samples at a time with RNNoise, smooths it with a one-pole low-pass filter and
 * streams the result to a 48000 Hz AudioTrack. play48kMp3WithRNNoise runs this whole loop on the
 * calling thread until the decoder reports end of stream, then reports through Callback. The
 * filter's last output lives in a field that carries over between frames and is reset at the start
 * of each playback, so concurrent calls on one instance would share that state.
 */
package com.system.jni.rnn;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class RNNPlayer {


    // 10ms = 480 samples @48k
    private static final int FRAME_SIZE = 480;

    // Low-pass filter state carried from one frame to the next.
    private float lowPassPrev = 0;

    /**
     * onSuccess runs after playback stops normally; onError runs when anything in the try block
     * throws, including a throw from onSuccess itself.
     */
    public interface Callback {

        void onSuccess();

        void onError();
    }


    /**
     * Blocks until the file has been played. Exceptions are logged and reported to onError rather
     * than rethrown, and the finally block releases whatever was created before a failure.
     */
    public void play48kMp3WithRNNoise(String mp3Path, Callback callback) {
        RNNoise rnnoise = null;
        MediaCodec codec = null;
        MediaExtractor extractor = null;
        AudioTrack audioTrack = null;

        try {
            // 初始化 RNNoise（480 samples frame @48k）
            rnnoise = new RNNoise(480);
            // Resetting the filter state keeps the last sample of a previous playback from leaking
            // into the first frame of this one.
            lowPassPrev = 0;

            // 设置 MediaExtractor 解 MP3
            extractor = new MediaExtractor();
            extractor.setDataSource(mp3Path);

            int trackIndex = -1;
            // Takes the first track whose MIME starts with audio/; any later audio tracks are
            // ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    trackIndex = i;
                    break;
                }
            }
            if (trackIndex == -1) throw new RuntimeException("No audio track found");
            extractor.selectTrack(trackIndex);

            // 验证音频格式
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            int sourceSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int sourceChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            Log.i("RNNPlayer", "Source: " + sourceSampleRate + "Hz, " + sourceChannelCount + "ch");

            // RNNoise 只支持 48000Hz
            if (sourceSampleRate != 48000) {
                // Only a warning: no resampling follows, so a 44100 Hz source is written to the
                // 48000 Hz track as is and plays about 9% faster.
                Log.w("RNNPlayer", "Source sample rate is " + sourceSampleRate + ", expected 48000. Audio may sound incorrect!");
            }
            if (sourceChannelCount != 1) {
                Log.w("RNNPlayer", "Source is not mono, will mix to mono");
            }

            // The decoder is picked by the track's own MIME type and configured with the track
            // format, with no surface and no crypto.
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            // 初始化播放器（48000 Hz mono）
            int sampleRate = 48000;
            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int minBuf = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

            // 缓冲区至少 FRAME_SIZE * 16 字节
            int bufferSize = Math.max(minBuf, FRAME_SIZE * 16);

            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelConfig)
                            .setEncoding(audioFormat)
                            .build())
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            audioTrack.play();

            // 帧重组缓冲区
            List<Short> sampleBuffer = new ArrayList<>();

            // 主循环
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean isEOS = false;
            boolean inputDone = false;
            while (!isEOS) {
                // 输入解码
                int inputIndex = inputDone ? -1 : codec.dequeueInputBuffer(10000);
                if (inputIndex >= 0) {
                    ByteBuffer inputBuf = codec.getInputBuffer(inputIndex);
                    if (inputBuf != null) {
                        // A negative size means the extractor has no more samples.
                        int sampleSize = extractor.readSampleData(inputBuf, 0);
                        if (sampleSize < 0) {
                            // inputDone is set once end of stream is queued on the input side;
                            // the loop ends when the decoder reports end of stream on output.
                            codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The timestamp must be read before advance, because advance moves the
                            // extractor to the next sample.
                            long pts = extractor.getSampleTime();
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, pts, 0);
                            extractor.advance();
                        }
                    }
                }

                // 输出读取
                int outputIndex = codec.dequeueOutputBuffer(info, 10000);
                if (outputIndex >= 0) {
                    ByteBuffer outputBuf = codec.getOutputBuffer(outputIndex);
                    if (outputBuf != null && info.size > 0) {
                        // 读取 PCM short[] 数据
                        byte[] outBytes = new byte[info.size];
                        outputBuf.get(outBytes);

                        outputBuf.position(info.offset);
                        // The decoder's PCM is read as little-endian 16-bit samples; asShortBuffer
                        // drops an odd trailing byte.
                        ShortBuffer sb = ByteBuffer.wrap(outBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

                        int sampleCount = sb.remaining();
                        short[] rawSamples = new short[sampleCount];
                        sb.get(rawSamples);

                        // 步骤1：立体声转单声道（如果源文件是立体声）
                        short[] monoSamples = rawSamples;
                        // Mixing applies only when the count is exactly 2. Pairs are interleaved
                        // left and right, and the sum is done in int so two full-scale samples
                        // cannot overflow before halving; for example, 1000 and -200 give 400.
                        if (sourceChannelCount == 2) {
                            int monoSampleCount = sampleCount / 2;
                            monoSamples = new short[monoSampleCount];

                            for (int i = 0; i < monoSampleCount; i++) {
                                int sample1 = rawSamples[i * 2];
                                int sample2 = rawSamples[i * 2 + 1];
                                monoSamples[i] = (short) ((sample1 + sample2) / 2);
                            }
                        }

                        // 步骤2：将单声道样本添加到缓冲区
                        for (short s : monoSamples) {
                            sampleBuffer.add(s);
                        }

                        // 步骤3：将缓冲区中的完整帧提取出来并处理
                        while (sampleBuffer.size() >= FRAME_SIZE) {
                            short[] frame = new short[FRAME_SIZE];
                            for (int i = 0; i < FRAME_SIZE; i++) {
                                // Samples are taken from the front, so each frame keeps the
                                // decoded order.
                                frame[i] = sampleBuffer.remove(0);
                            }

                            // 步骤4：RNNoise降噪
                            short[] denoised = rnnoise.process(frame);

                            // 步骤5：低通滤波去除高频噪声
                            short[] filtered = lowPassFilter(denoised);

                            // 步骤6：播放降噪后的音频
                            audioTrack.write(filtered, 0, filtered.length);
                        }
                    }
                    // The buffer goes back to the codec before the flag check, and render is false
                    // because there is no surface.
                    codec.releaseOutputBuffer(outputIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        isEOS = true;
                    }
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    // The channel count is replaced with what the decoder actually outputs, and
                    // the mixing step above uses this value for every later buffer.
                    sourceChannelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    Log.i("RNNPlayer", "Output format changed: channels = " + sourceChannelCount);
                }
            }

            // 处理剩余的样本数据
            if (!sampleBuffer.isEmpty()) {
                // 如果剩余数据不足一帧，用零填充
                short[] lastFrame = new short[FRAME_SIZE];
                // For example, 100 leftover samples are followed by 380 zeros to fill one full
                // frame for RNNoise.
                for (int i = 0; i < sampleBuffer.size(); i++) {
                    lastFrame[i] = sampleBuffer.get(i);
                }
                // 后面自动是0，无需手动填充

                short[] denoised = rnnoise.process(lastFrame);
                short[] filtered = lowPassFilter(denoised);
                audioTrack.write(filtered, 0, filtered.length);
            }

            // 停止播放
            audioTrack.stop();
            Log.i("RNNPlayer", "Playback finished successfully");

            if (callback != null) {
                // The callback runs on the thread that called this method.
                callback.onSuccess();
            }

        } catch (Exception e) {
            Log.e("RNNPlayer", "Error during playback", e);
            if (callback != null) {
                callback.onError();
            }
        } finally {
            // 清理资源
            if (rnnoise != null) rnnoise.destroy();
            if (audioTrack != null) {
                audioTrack.release();
            }
            if (codec != null) {
                // stop can throw if the codec never started, for example when configure failed;
                // ignoring that still lets release run.
                try {
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
            if (extractor != null) extractor.release();
        }
    }

    /**
     * 简单的低通滤波器（一阶IIR滤波器）
     * 用于去除RNNoise处理后的高频噪声
     *
     * @param samples 输入样本
     * @return 滤波后的样本
     */
    private short[] lowPassFilter(short[] samples) {
        // prev continues from the previous frame, so filter state carries across frames. Starting
        // from 0 with a constant input of 1000, the outputs are 300, 510, 657 and so on.
        short[] filtered = new short[samples.length];

        // 滤波器系数，alpha越小，滤波越强
        float alpha = 0.3f;
        // With alpha 0.3, beta is 0.7, so each output keeps 70% of the previous output.
        float beta = 1.0f - alpha;

        float prev = lowPassPrev;
        for (int i = 0; i < samples.length; i++) {
            // Dividing by 32768 maps the sample range onto -1 up to just under 1.
            float current = (float) samples[i] / 32768.0f;

            // 一阶IIR滤波：y[n] = alpha * x[n] + beta * y[n-1]
            float output = alpha * current + beta * prev;
            prev = output;

            // 转回short并限幅
            int sample = Math.round(output * 32768.0f);
            if (sample > 32767) sample = 32767;
            if (sample < -32768) sample = -32768;
            filtered[i] = (short) sample;
        }

        // The last output is saved so the next frame starts where this one ended.
        lowPassPrev = prev;
        return filtered;
    }
}
