/*
 * Wraps a camera capturer observer so that each captured call frame passes through a GPU
 * skin-smoothing and brightening pass before it reaches the wrapped observer. onFrameCaptured
 * hands a retained frame to a private handler thread, and process runs everything there. The frame
 * is drawn, already rotated, into an input framebuffer, filtered by the shader into a pooled
 * output framebuffer, and sent on as a new RGB texture frame. Whenever something is not ready or
 * fails, the original frame is forwarded unchanged; a frame that comes while another is busy is
 * dropped. release tears down every GL object on the same thread.
 */
package org.telegram.messenger;

import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telegram.messenger.voip.VideoCapturerDevice;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.YuvConverter;

public class LuxGramCallBeautyFX implements CapturerObserver {

    /**
     * Receives every frame not dropped, processed or raw, and every capturer start and stop event.
     */
    private final CapturerObserver delegate;

    private EglBase egl;
    private Handler fxHandler;
    private HandlerThread fxThread;
    private boolean glInited;
    /**
     * Volatile because release() may be called from any thread while the handler thread reads it.
     */
    private volatile boolean released;
    /**
     * True while a frame is queued or being processed, so that at most one frame is in flight.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Counts failures since the last successful frame. The limit of 45 is shared by eglBroken()
     * and noteError().
     */
    private int consecutiveErrors;

    private final VideoFrameDrawer frameDrawer = new VideoFrameDrawer();
    private final GlRectDrawer passDrawer = new GlRectDrawer();

    private int program;
    private int quadBuffer;
    private int aPosLoc, uTexelLoc, uSmoothLoc, uBrightLoc, uWarmLoc, samplerLoc;

    /**
     * Holds the rotated, downscaled copy of the current frame that the shader samples. It is
     * resized for every frame.
     */
    private GlTextureFrameBuffer fboIn;
    private YuvConverter yuvConverter;
    private Handler toI420Handler;

    /**
     * Idle output framebuffers. Like outInUse, it is read and changed only on the handler thread.
     */
    private final List<GlTextureFrameBuffer> outPool = new ArrayList<>();
    /**
     * Output framebuffers whose texture is still held by an emitted frame until its release
     * callback runs.
     */
    private final List<GlTextureFrameBuffer> outInUse = new ArrayList<>();

    private static final String TAG = "LuxGramCallBeautyFX";

    /*
     * Le FBO d'entree est lu avec y retourne (fy = 1 - vUv.y).
     *
     * Lissage "skin-only" : flou bilateral 2 anneaux + masque teint/saturation/
     * luminance (chair uniquement) + blend calibre + eclairage/chaleur.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPos;\n"
            + "varying vec2 vUv;\n"
            + "void main() {\n"
            + "  vUv = vec2(aPos.x * 0.5 + 0.5, 0.5 - aPos.y * 0.5);\n"
            + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
            + "}\n";

    /**
     * The vertex shader flips y, and this shader samples at 1 - vUv.y, so the net lookup is y =
     * 0.5 + aPos.y * 0.5 and the image keeps its orientation. The radius is r = (1.4 + 3.4 *
     * uSmooth) texels, which gives 2.76 texels at uSmooth 0.40 and 3.44 at 0.60. The second ring
     * uses 2.1 r. A neighbour's weight falls to zero once its colour distance reaches 1/6 (first
     * ring) or 0.2 (second ring), which keeps edges sharp. skinMask is 1 only when r - g is
     * between 0.09 and 0.16, g - b is at most 0.10, luma is at least 0.30 and saturation is at
     * most 0.55.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vUv;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform vec2 uTexel;\n"
            + "uniform float uSmooth;\n"
            + "uniform float uBright;\n"
            + "uniform float uWarm;\n"
            + "mediump float skinMask(mediump vec3 c) {\n"
            + "  mediump float mx = max(c.r, max(c.g, c.b));\n"
            + "  mediump float mn = min(c.r, min(c.g, c.b));\n"
            + "  mediump float sat = mx - mn;\n"
            + "  mediump float rG = c.r - c.g;\n"
            + "  mediump float gB = c.g - c.b;\n"
            + "  mediump float lum = dot(c, vec3(0.299, 0.587, 0.114));\n"
            + "  mediump float m = 1.0;\n"
            + "  m *= smoothstep(0.02, 0.09, rG);\n"
            + "  m *= 1.0 - smoothstep(0.16, 0.30, rG);\n"
            + "  m *= 1.0 - smoothstep(0.10, 0.22, gB);\n"
            + "  m *= smoothstep(0.12, 0.30, lum);\n"
            + "  m *= 1.0 - smoothstep(0.55, 0.92, sat);\n"
            + "  return clamp(m, 0.0, 1.0);\n"
            + "}\n"
            + "void main() {\n"
            + "  mediump float fy = 1.0 - vUv.y;\n"
            + "  mediump vec3 base = texture2D(sTexture, vec2(vUv.x, fy)).rgb;\n"
            + "  mediump vec3 rgb = base;\n"
            + "  if (uSmooth > 0.001) {\n"
            + "    mediump vec2 r = (1.4 + 3.4 * uSmooth) * uTexel;\n"
            + "    mediump vec3 sum = base;\n"
            + "    mediump float wsum = 1.0;\n"
            + "    for (int i = 0; i < 12; i++) {\n"
            + "      mediump float ang = float(i) * 0.52359877;\n"
            + "      mediump vec2 off = vec2(cos(ang), sin(ang)) * r;\n"
            + "      mediump vec3 S = texture2D(sTexture, vec2(vUv.x + off.x, fy - off.y)).rgb;\n"
            + "      mediump float d = distance(S, base);\n"
            + "      mediump float w = max(0.0, 1.0 - d * 6.0);\n"
            + "      sum += S * w;\n"
            + "      wsum += w;\n"
            + "    }\n"
            + "    mediump vec3 smoothC = sum / wsum;\n"
            + "    mediump vec3 sum2 = smoothC;\n"
            + "    mediump float wsum2 = 1.0;\n"
            + "    for (int i = 0; i < 8; i++) {\n"
            + "      mediump float ang = float(i) * 0.78539816 + 0.39;\n"
            + "      mediump vec2 off = vec2(cos(ang), sin(ang)) * r * 2.1;\n"
            + "      mediump vec3 S = texture2D(sTexture, vec2(vUv.x + off.x, fy - off.y)).rgb;\n"
            + "      mediump float d = distance(S, smoothC);\n"
            + "      mediump float w = max(0.0, 1.0 - d * 5.0);\n"
            + "      sum2 += S * w;\n"
            + "      wsum2 += w;\n"
            + "    }\n"
            + "    smoothC = mix(smoothC, sum2 / wsum2, 0.5);\n"
            + "    mediump float mask = skinMask(base);\n"
            + "    rgb = mix(base, smoothC, clamp(uSmooth * mask * 1.25, 0.0, 0.92));\n"
            + "  }\n"
            + "  if (uBright > 0.001) {\n"
            + "    rgb += uBright * 0.055 * skinMask(rgb);\n"
            + "  }\n"
            + "  if (uWarm > 0.001) {\n"
            + "    mediump float lum = dot(rgb, vec3(0.299, 0.587, 0.114));\n"
            + "    rgb += uWarm * 0.035 * (1.0 - lum) * skinMask(rgb) * vec3(1.0, 0.68, 0.45);\n"
            + "  }\n"
            + "  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), 1.0);\n"
            + "}\n";

    public LuxGramCallBeautyFX(CapturerObserver delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onFrameCaptured(final VideoFrame frame) {
        // The level is read once per frame and passed along, so a change applies from the next
        // frame. 0 or less means off, and 2 selects the strong settings.
        final int level = LuxGramMedia.callBeautyLevel();
        if (released || level <= 0 || eglBroken()) {
            delegate.onFrameCaptured(frame);
            return;
        }
        // A frame that arrives while another is still being processed is dropped, so frames
        // reach the observer in capture order.
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        // The frame is retained before posting so it outlives this call. process() always releases
        // it in its finally block.
        frame.retain();
        handler().post(() -> process(frame, level));
    }

    @Override
    public void onCapturerStarted(boolean success) {
        delegate.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
        delegate.onCapturerStopped();
    }

    private boolean eglBroken() {
        // After more than 45 consecutive failures, every frame is bypassed without posting.
        return consecutiveErrors > 45;
    }

    /**
     * Creates the thread and its handler lazily on the first processed frame. The second null
     * check under the lock keeps two callers from each starting a thread.
     */
    private Handler handler() {
        if (fxThread == null) {
            synchronized (this) {
                if (fxThread == null) {
                    fxThread = new HandlerThread("LuxGramCallFX");
                    fxThread.start();
                    fxHandler = new Handler(fxThread.getLooper());
                }
            }
        }
        return fxHandler;
    }

    /**
     * Runs only on the handler thread, where ensureGl made the EGL context current. Every exit
     * path forwards exactly one frame, and the finally block releases the input frame and clears
     * busy so the next frame can be taken.
     */
    private void process(VideoFrame frame, int level) {
        try {
            if (released) {
                delegate.onFrameCaptured(frame);
                return;
            }
            // If setup fails, glInited stays false and this frame goes through raw. The next frame
            // tries setup again.
            ensureGl();
            if (!glInited) {
                delegate.onFrameCaptured(frame);
                return;
            }
            int rw = frame.getRotatedWidth();
            int rh = frame.getRotatedHeight();
            if (rw <= 0 || rh <= 0) {
                delegate.onFrameCaptured(frame);
                return;
            }
            // Caps the longer side at 1280 and keeps both sides even and at least 2. For example,
            // 1920x1080 gives a scale of 1280/1920, which yields 1280x720. A 640x481 frame keeps
            // scale 1 and becomes 640x480.
            float scale = Math.max(rw, rh) > 1280 ? 1280f / Math.max(rw, rh) : 1f;
            int w = Math.max(2, ((int) (rw * scale)) & ~1);
            int h = Math.max(2, ((int) (rh * scale)) & ~1);

            // 1) frame (rotation incluse) -> FBO d'entree @w x h
            fboIn.setSize(w, h);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboIn.getFrameBufferId());
            GLES20.glViewport(0, 0, w, h);
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // frameDrawer applies the frame's rotation and texture transform, so the later output
            // needs rotation 0 and an identity matrix.
            frameDrawer.drawFrame(frame, passDrawer, null, 0, 0, w, h);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // 2) passe de lissage -> texture de sortie
            GlTextureFrameBuffer out = obtainOut(w, h);
            if (out == null) {
                delegate.onFrameCaptured(frame);
                return;
            }
            // The shader reads fboIn's texture while drawing into the output framebuffer. Both are
            // w x h, so one texel step is 1/w by 1/h.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, out.getFrameBufferId());
            GLES20.glViewport(0, 0, w, h);
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboIn.getTextureId());
            GLES20.glUniform1i(samplerLoc, 0);
            GLES20.glUniform2f(uTexelLoc, 1f / w, 1f / h);
            // Any level other than 2 uses the normal values. At normal strength the blend weight
            // is 0.40 * mask * 1.25 = 0.5 * mask, and the brightness lift is at most 0.22 * 0.055
            // = 0.0121. Strong gives 0.75 * mask and 0.01925.
            boolean strong = level == 2;
            GLES20.glUniform1f(uSmoothLoc, strong ? 0.60f : 0.40f);
            GLES20.glUniform1f(uBrightLoc, strong ? 0.35f : 0.22f);
            GLES20.glUniform1f(uWarmLoc, strong ? 0.50f : 0.30f);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadBuffer);
            GLES20.glEnableVertexAttribArray(aPosLoc);
            GLES20.glVertexAttribPointer(aPosLoc, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            GLES20.glDisableVertexAttribArray(aPosLoc);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // Any GL error in the two passes counts as a failure. The output buffer goes back to
            // the pool, and the raw frame is forwarded.
            int err = GLES20.glGetError();
            if (err != GLES20.GL_NO_ERROR) {
                returnOut(out);
                FileLog.e("LuxGramCallFX: gl error " + err);
                noteError();
                delegate.onFrameCaptured(frame);
                return;
            }

            // 3) emission avec une matrice identite
            TextureBufferImpl buffer = new TextureBufferImpl(
                    w, h, VideoFrame.TextureBuffer.Type.RGB, out.getTextureId(),
                    new Matrix(), toI420Handler, yuvConverter, () -> returnOut(out));
            // The emitted frame has rotation 0 because the rotation is already baked into the
            // pixels. It keeps the source timestamp. Its buffer calls returnOut when the consumer
            // releases it, and it converts to I420 on the handler thread.
            VideoFrame outFrame = new VideoFrame(buffer, 0, frame.getTimestampNs());
            // Only a fully successful frame resets the failure count.
            consecutiveErrors = 0;
            delegate.onFrameCaptured(outFrame);
            // The producer's reference goes once the consumer has had the frame; its last release returns the buffer.
            outFrame.release();
        } catch (Throwable t) {
            FileLog.e(t);
            noteError();
            try {
                delegate.onFrameCaptured(frame);
            } catch (Throwable ignored) {
            }
        } finally {
            frame.release();
            busy.set(false);
        }
    }

    /**
     * Called only on the handler thread. Crossing the limit calls release(), whose cleanup is
     * queued behind the current process() call.
     */
    private void noteError() {
        consecutiveErrors++;
        if (consecutiveErrors > 45) {
            FileLog.e("LuxGramCallFX: too many GL failures — beauty disabled for this session");
            release();
        }
    }

    private void ensureGl() {
        if (glInited || released) {
            return;
        }
        try {
            // The new context shares the capture EGL context when one exists, so output textures
            // can be read by consumers in that share group.
            EglBase.Context shared = VideoCapturerDevice.eglBase == null
                    ? null : VideoCapturerDevice.eglBase.getEglBaseContext();
            egl = EglBase.create(shared, EglBase.CONFIG_PLAIN);
            // There is no window to draw to, only framebuffers, so a 1x1-style dummy pbuffer lets
            // the context be made current on this thread.
            egl.createDummyPbufferSurface();
            egl.makeCurrent();

            program = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            if (program == 0) {
                throw new IllegalStateException("program build failed");
            }
            aPosLoc = GLES20.glGetAttribLocation(program, "aPos");
            samplerLoc = GLES20.glGetUniformLocation(program, "sTexture");
            uTexelLoc = GLES20.glGetUniformLocation(program, "uTexel");
            uSmoothLoc = GLES20.glGetUniformLocation(program, "uSmooth");
            uBrightLoc = GLES20.glGetUniformLocation(program, "uBright");
            uWarmLoc = GLES20.glGetUniformLocation(program, "uWarm");

            // Two triangles covering clip space: 6 vertices of 2 floats, which is 48 bytes,
            // uploaded once as a static vertex buffer.
            float[] quad = { -1, -1, 1, -1, -1, 1, 1, -1, 1, 1, -1, 1 };
            int[] vbo = new int[1];
            GLES20.glGenBuffers(1, vbo, 0);
            quadBuffer = vbo[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadBuffer);
            ByteBuffer bb = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder());
            bb.asFloatBuffer().put(quad);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quad.length * 4, bb, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            fboIn = new GlTextureFrameBuffer(GLES20.GL_RGBA);
            yuvConverter = new YuvConverter();
            // I420 conversion of emitted frames runs on this thread, where this context is
            // current.
            toI420Handler = fxHandler;
            glInited = true;
        } catch (Throwable e) {
            FileLog.e(e);
            glInited = false;
            if (egl != null) {
                try { egl.release(); } catch (Throwable ignored) { }
                egl = null;
            }
        }
    }

    /**
     * Returns 0 if compiling either shader or linking fails, and logs the GL info log. On success
     * the shader objects are flagged for deletion and are freed together with the program.
     */
    private int buildProgram(String vs, String fs) {
        int v = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(v, vs);
        GLES20.glCompileShader(v);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(v, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            FileLog.e("LuxGramCallFX vs: " + GLES20.glGetShaderInfoLog(v));
            return 0;
        }
        int f = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(f, fs);
        GLES20.glCompileShader(f);
        GLES20.glGetShaderiv(f, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            FileLog.e("LuxGramCallFX fs: " + GLES20.glGetShaderInfoLog(f));
            return 0;
        }
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, v);
        GLES20.glAttachShader(p, f);
        GLES20.glLinkProgram(p);
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
        if (ok[0] == 0) {
            FileLog.e("LuxGramCallFX link: " + GLES20.glGetProgramInfoLog(p));
            return 0;
        }
        GLES20.glDeleteShader(v);
        GLES20.glDeleteShader(f);
        return p;
    }

    /** Borne dure des FBO de sortie en usage simultane.
     *  Au-dela : bypass (frame brute) plutot qu'allocation infinie. */
    private static final int MAX_POOL = 3;

    /**
     * Reuses the most recently returned pooled buffer first and resizes it to the current frame.
     * It allocates a new one only while fewer than MAX_POOL are in use. A null return makes
     * process() forward the raw frame.
     */
    private GlTextureFrameBuffer obtainOut(int w, int h) {
        if (!outPool.isEmpty()) {
            GlTextureFrameBuffer fb = outPool.remove(outPool.size() - 1);
            fb.setSize(w, h);
            outInUse.add(fb);
            return fb;
        }
        if (outInUse.size() >= MAX_POOL) {
            return null; // saturation : bypass au lieu d'allouer
        }
        try {
            GlTextureFrameBuffer fb = new GlTextureFrameBuffer(GLES20.GL_RGBA);
            fb.setSize(w, h);
            outInUse.add(fb);
            return fb;
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * The buffer's release callback may run on a consumer thread, so the list updates are posted
     * to the handler thread that also runs obtainOut. The contains check keeps a buffer from being
     * pooled twice, and the pool holds at most 4.
     */
    private void returnOut(GlTextureFrameBuffer fb) {
        if (released) {
            return;
        }
        handler().post(() -> {
            outInUse.remove(fb);
            if (!outPool.contains(fb) && outPool.size() < 4) {
                outPool.add(fb);
            }
        });
    }

    /**
     * Can be called from any thread. Setting released first makes new and queued frames bypass at
     * once, while the GL cleanup is queued on the handler thread behind any pending work.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        // Makes the context current so the GL deletes act on this object's context. Each release
        // is guarded so that one failure does not skip the rest.
        Runnable cleanup = () -> {
            try {
                if (egl != null) {
                    egl.makeCurrent();
                }
                for (int i = 0; i < outInUse.size(); i++) {
                    try { outInUse.get(i).release(); } catch (Throwable ignored) { }
                }
                for (int i = 0; i < outPool.size(); i++) {
                    try { outPool.get(i).release(); } catch (Throwable ignored) { }
                }
                outInUse.clear();
                outPool.clear();
                if (fboIn != null) {
                    try { fboIn.release(); } catch (Throwable ignored) { }
                    fboIn = null;
                }
                if (yuvConverter != null) {
                    try { yuvConverter.release(); } catch (Throwable ignored) { }
                    yuvConverter = null;
                }
                try { frameDrawer.release(); } catch (Throwable ignored) { }
                try { passDrawer.release(); } catch (Throwable ignored) { }
                if (quadBuffer != 0) {
                    GLES20.glDeleteBuffers(1, new int[]{quadBuffer}, 0);
                    quadBuffer = 0;
                }
                if (program != 0) {
                    GLES20.glDeleteProgram(program);
                    program = 0;
                }
                if (egl != null) {
                    try { egl.release(); } catch (Throwable ignored) { }
                    egl = null;
                }
            } catch (Throwable ignored) {
            }
        };
        // If no frame was ever processed, the handler was never created and there is nothing to
        // free. Otherwise quitSafely lets already queued messages finish before the thread ends.
        if (fxHandler != null) {
            fxHandler.post(() -> {
                cleanup.run();
                if (fxThread != null) {
                    fxThread.quitSafely();
                }
            });
        }
    }
}
