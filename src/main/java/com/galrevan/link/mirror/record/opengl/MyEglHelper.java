/*
 * Renders frames from a video decoder onto an output Surface through EGL and OpenGL ES 2, doing
 * all of its GL work on its own HandlerThread. init(), draw() and destroy() only post messages,
 * and TextureHandler runs them in order on that thread, where the EGL context is current. MSG_INIT
 * builds the display, config, context and window surface, then a renderer and a SurfaceTexture on
 * its OES texture; the Surface wrapped around that texture goes to the Callback for the decoder to
 * write into. MSG_RENDER latches the newest frame and draws it, and MSG_DESTROY tears everything
 * down. The callback must be set before the init message is handled, or the decode Surface is
 * never delivered.
 */
package com.galrevan.link.mirror.record.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import lie.assist.xlog.XLog;

/**
 * Egl 管理类
 * 执行顺序：
 * 1.getDisplay() —— 获得显示设备
 * 2.initialize() —— 初始化
 * 3.chooseConfig() —— 选择配置参数
 * 4.createContext() —— 创建上下文
 * 5.createWindowSurface() —— 创建渲染的surface
 * 6.makeCurrent() —— 将创建的上下文绑定到当前线程
 * 操作完成后要释放相应的资源需要执行以下方法：
 * 7.makeCurrent 传EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT
 * 8.destroySurface
 * 9.destroyContext
 */
public class MyEglHelper implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * These start as the EGL "none" values, so drawFrame and destroyEGL can tell whether init got
     * that far.
     */
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;//EGL显示链接
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;//渲染上下文
    /**
     * Holds a single slot, so eglChooseConfig returns at most one matching config, and configs[0]
     * is used for both the context and the window surface.
     */
    private EGLConfig[] configs = new EGLConfig[1];//EGLConfig
    private EGLSurface mEglSurface;//输出窗口
    //负责将一帧一帧的解码数据输出
    private SurfaceTexture mSurfaceTexture;

    /**
     * This is the OES texture that the renderer creates, and it is also the texture the
     * SurfaceTexture writes decoded frames into.
     */
    private int mOESTextureId; // OpenGL id
    private MySurfaceRenderer mySurfaceRenderer;
    private Surface mSurface; //渲染到外边的 Surface

    //解码器输出数据所用的Surface
    private Surface decodeSurface;
    private Callback callback;
    private int mWidth;
    private int mHeight;
    private boolean isGrey;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * The thread starts here, but no EGL object exists until init() is called and its message is
     * handled.
     */
    public MyEglHelper(Surface mSurface, int width, int height, boolean isGrey) {
        this.mSurface = mSurface;
        this.mWidth = width;
        this.mHeight = height;
        this.isGrey = isGrey;
        mHandlerThread = new HandlerThread("MyEglHelper");
        mHandlerThread.start();
        mHandler = new TextureHandler(mHandlerThread.getLooper());
    }

    /**
     * These constants exist only at source level and serve as msg.what values for TextureHandler.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EGLMessage {
        int MSG_INIT = 100;//初始化
        int MSG_RENDER = 200;// 重新绘制帧
        int MSG_DESTROY = 300;// 释放EGL
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void init() {
        mHandler.sendEmptyMessage(EGLMessage.MSG_INIT);
    }

    /**
     * Each failed step logs the EGL error and returns early, leaving the later fields unset;
     * drawFrame's guard then skips drawing. The version argument becomes the context's client
     * version, and TextureHandler passes 2.
     */
    private void initEGLContext(int version) {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            XLog.e("eglGetDisplay error: " + EGL14.eglGetError());
            return;
        }

        int[] versions = new int[2];
        versions[0] = 2;
        // eglInitialize writes the major version into index 0 and the minor version into index 1
        // of the same array.
        if (!EGL14.eglInitialize(mEGLDisplay, versions, 0, versions, 1)) {
            XLog.e("eglInitialize error: " + EGL14.eglGetError());
            return;
        }
        // This asks for 8 bits per RGBA channel (32 in all), a config usable by ES 2, and window
        // surfaces, and the list ends with EGL_NONE.
        int[] attlist = {
                EGL14.EGL_BUFFER_SIZE, 32,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE
        };
        int[] numConfig = new int[1];

        if (!EGL14.eglChooseConfig(mEGLDisplay, attlist, 0, configs, 0,
                configs.length, numConfig, 0)) {
            XLog.e("eglChooseConfig error: " + EGL14.eglGetError());
            return;
        }
        int[] contextAttrs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, version,
                EGL14.EGL_NONE
        };
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttrs, 0);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY || mEGLContext == EGL14.EGL_NO_CONTEXT) {
            XLog.e("eglCreateContext error: " + EGL14.eglGetError());
            return;
        }
        int[] surfaceAttrs = {
                EGL14.EGL_NONE
        };
        mEglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mSurface, surfaceAttrs, 0);
        if (mEglSurface == null) {
            XLog.e("mEglSurface is null");
            return;
        }
        // Binding the context to this handler thread is why every later GL call, including
        // updateTexImage, has to go through mHandler.
        if (!EGL14.eglMakeCurrent(mEGLDisplay, mEglSurface, mEglSurface, mEGLContext)) {
            XLog.e("eglMakeCurrent error: " + EGL14.eglGetError());
            return;
        }

        // 创建OpenGL OES纹理
        mySurfaceRenderer = new MySurfaceRenderer(isGrey);
        // The renderer's GL objects, its texture among them, must be created after makeCurrent,
        // because they belong to the current context.
        mySurfaceRenderer.onSurfaceCreated();
        // 创建SurfaceTexture
        mOESTextureId = mySurfaceRenderer.getmTextureID();
        mSurfaceTexture = new SurfaceTexture(mOESTextureId);
        // This sets the size of the frames the producer writes, mWidth by mHeight.
        mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        //基于SurfaceTexture创建供解码输出的Surface
        decodeSurface = new Surface(mSurfaceTexture);
        if (callback != null) {
            callback.notifyDecodeSurface(decodeSurface);
        }
    }

    // 当有数据上来后会进到这里
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    }


    /**
     * 重新绘制帧
     */
    private void drawFrame() {
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY || mEGLContext == EGL14.EGL_NO_CONTEXT || mEglSurface == null) {
            XLog.e("drawFrame NO NO NO return");
            return;
        }
        // 进行绘制
        if (mySurfaceRenderer != null) {
            mySurfaceRenderer.onDrawFrame(mSurfaceTexture);
            // 将缓冲区的图像显示到View上
            EGL14.eglSwapBuffers(mEGLDisplay, mEglSurface);
        }
    }


    /**
     * updateTexImage copies the newest queued frame into the OES texture; it needs the context to
     * be current, so it runs only on the handler thread.
     */
    private void updateTexImage() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.updateTexImage();
        }
    }



    /**
     * onFrameAvailable does nothing, so a new frame reaches the screen only when this method is
     * called.
     */
    public void draw() {
        // 重新绘制帧
        mHandler.sendEmptyMessage(EGLMessage.MSG_RENDER);
    }


    /**
     * If init never got a display, there is nothing to release.
     */
    private void destroyEGL() {
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }

        /**
         * 算法是：先把当前线程的上下文设置成null，解绑，然后再销毁eglSurface, 销毁上下文，
         * 最后再terminate display
         */
        EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);

        EGL14.eglDestroySurface(mEGLDisplay, mEglSurface);
        mEglSurface = null;

        EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
        mEGLContext = null;

        EGL14.eglTerminate(mEGLDisplay);
        mEGLDisplay = null;
    }

    /**
     * 准备释放
     */
    public void destroy() {
        mHandler.sendEmptyMessage(EGLMessage.MSG_DESTROY);
    }

    public interface Callback {
        void notifyDecodeSurface(Surface surface);
    }



    private final class TextureHandler extends Handler {
        public TextureHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EGLMessage.MSG_INIT:
                    XLog.d("MSG_INIT start");
                    initEGLContext(2);
                    XLog.d("MSG_INIT end");
                    break;
                case EGLMessage.MSG_RENDER:
                    updateTexImage();
                    drawFrame();
                    break;
                // EGL is released first, then the decode Surface and the SurfaceTexture.
                // quitSafely lets messages already due run, and messages posted later are dropped.
                case EGLMessage.MSG_DESTROY:
                    XLog.d("MSG_DESTROY start");
                    destroyEGL();
                    if (decodeSurface != null) {
                        decodeSurface.release();
                        decodeSurface = null;
                    }
                    if (mSurfaceTexture != null) {
                        mSurfaceTexture.release();
                        mSurfaceTexture = null;
                    }
                    mHandlerThread.quitSafely();
                    XLog.d("MSG_DESTROY end");
                    break;
            }
        }
    }
}
