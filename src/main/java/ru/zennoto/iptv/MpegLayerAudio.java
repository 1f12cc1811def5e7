package ru.zennoto.iptv;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/** Fallback renderer decoding MPEG Layer I/II audio tracks with JLayer. */
final class MpegLayerAudio extends DecoderAudioRenderer<MpegLayerAudio.MpegDecoder> {
  MpegLayerAudio(Handler handler, AudioRendererEventListener listener, AudioSink sink) {
    super(handler, listener, sink);
  }

  @Override
  public String getName() {
    return "YetiMpegLayerAudio";
  }

  @Override
  protected int supportsFormatInternal(Format format) {
    // Only the two MPEG Layer types are claimed, and a track with DRM init data is reported as
    // unsupported DRM because this decoder cannot decrypt.
    boolean supported = MimeTypes.AUDIO_MPEG_L2.equals(format.sampleMimeType)
        || MimeTypes.AUDIO_MPEG_L1.equals(format.sampleMimeType);
    int support = supported
        ? (format.drmInitData != null ? C.FORMAT_UNSUPPORTED_DRM : C.FORMAT_HANDLED)
        : C.FORMAT_UNSUPPORTED_TYPE;
    return RendererCapabilities.create(support);
  }

  @Nullable
  @Override
  protected MpegDecoder createDecoder(Format format, CryptoConfig cryptoConfig) {
    return new MpegDecoder(format.sampleRate, format.channelCount);
  }

  @Override
  protected Format getOutputFormat(MpegDecoder decoder) {
    // The rate and channel count come from the decoder's fields, so after the first frame they
    // reflect the stream rather than the container format.
    return new Format.Builder()
        .setSampleMimeType(MimeTypes.AUDIO_RAW)
        .setPcmEncoding(C.ENCODING_PCM_16BIT)
        .setSampleRate(decoder.sampleRate)
        .setChannelCount(decoder.channels)
        .build();
  }

  static DefaultRenderersFactory factory(Context context) {
    return new DefaultRenderersFactory(context) {
      @Override
      protected void buildAudioRenderers(Context c, int ext, MediaCodecSelector sel, boolean fb,
          AudioSink sink, Handler handler, AudioRendererEventListener listener,
          ArrayList<Renderer> out) {
        // Appending after the default renderers leaves them the first choice, so this one is used
        // only for formats they cannot handle.
        super.buildAudioRenderers(c, ext, sel, fb, sink, handler, listener, out);
        out.add(new MpegLayerAudio(handler, listener, sink));
      }
    }.setEnableDecoderFallback(true);
  }

  static final class MpegDecoder
      extends SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException> {
    private Bitstream bitstream;
    private Decoder decoder;
    private FrameInput source;
    int sampleRate;
    int channels;

    MpegDecoder(int initialSampleRate, int initialChannels) {
      // Eight input and eight output buffers are queued between the player and the decode thread.
      super(new DecoderInputBuffer[8], new SimpleDecoderOutputBuffer[8]);
      // Formats that carry no rate or channel count fall back to 48000 Hz stereo until the first
      // frame reports the real values.
      sampleRate = initialSampleRate > 0 ? initialSampleRate : 48_000;
      channels = initialChannels > 0 ? initialChannels : 2;
      setInitialInputBufferSize(8192);
    }

    @Override
    public String getName() {
      return "JLayer-1.0.1-MPEG-Layer-II";
    }

    @Override
    protected DecoderInputBuffer createInputBuffer() {
      return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
    }

    @Override
    protected SimpleDecoderOutputBuffer createOutputBuffer() {
      return new SimpleDecoderOutputBuffer(this::releaseOutputBuffer);
    }

    @Override
    protected DecoderException createUnexpectedDecodeException(Throwable error) {
      return new DecoderException("MPEG audio decoder", error);
    }

    @Nullable
    @Override
    protected DecoderException decode(DecoderInputBuffer inputBuffer,
        SimpleDecoderOutputBuffer outputBuffer, boolean reset) {
      try {
        // All remaining input bytes are copied out because the JLayer stream reads from a byte
        // array, not from the ByteBuffer.
        byte[] bytes = new byte[inputBuffer.data.remaining()];
        inputBuffer.data.get(bytes);
        // A reset, or the first call, rebuilds the stream, bitstream and decoder together so no
        // partial frame or decoder state leaks across a seek.
        if (reset || source == null) {
          source = new FrameInput();
          source.replace(bytes);
          bitstream = new Bitstream(source);
          decoder = new Decoder();
        } else source.replace(bytes);
        Header header = bitstream.readFrame();
        if (header == null) throw new IOException("Missing MPEG audio frame");
        // Exactly one frame is decoded per call, so each output buffer holds the PCM of one frame
        // at the input's timestamp.
        SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
        sampleRate = buffer.getSampleFrequency();
        channels = buffer.getChannelCount();
        int length = buffer.getBufferLength();
        // Each sample is two bytes, so a buffer length of 2304 shorts needs 4608 bytes, written in
        // little-endian order as 16-bit PCM expects.
        ByteBuffer output = outputBuffer.init(inputBuffer.timeUs, length * 2)
            .order(ByteOrder.LITTLE_ENDIAN);
        short[] shorts = buffer.getBuffer();
        for (int i = 0; i < length; i++) output.putShort(shorts[i]);
        ((Buffer) output).flip();
        bitstream.closeFrame();
        return null;
      } catch (Exception error) {
        // Returning rather than throwing the exception lets SimpleDecoder report it as a decode
        // error for this buffer.
        return new DecoderException("MPEG Layer audio decode failed", error);
      }
    }
  }

  /**
   * Exposes only the most recent input buffer as a stream: replace swaps in the array and restarts
   * the position at zero, and reads return -1 once it is used up.
   */
  static final class FrameInput extends InputStream {
    byte[] bytes;
    int at;

    void replace(byte[] next) {
      bytes = next;
      at = 0;
    }

    @Override
    public int available() {
      return bytes == null ? 0 : bytes.length - at;
    }

    @Override
    public int read() {
      return bytes == null || at >= bytes.length ? -1 : bytes[at++] & 0xFF;
    }

    @Override
    public int read(byte[] target, int offset, int length) {
      if (length == 0) return 0;
      if (bytes == null || at >= bytes.length) return -1;
      // A request larger than what remains is cut short, so with 10 bytes left a 4096-byte read
      // copies 10 and returns 10.
      int total = Math.min(length, bytes.length - at);
      System.arraycopy(bytes, at, target, offset, total);
      at += total;
      return total;
    }
  }
}
