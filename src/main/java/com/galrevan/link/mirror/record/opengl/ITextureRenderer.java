package com.galrevan.link.mirror.record.opengl;

import android.graphics.SurfaceTexture;

/**
 * OpenGL 渲染统一接口
 */
public interface ITextureRenderer {

    /**
     * 当Surface创建的时候，应当初始化OpenGL程序
     */
    void onSurfaceCreated();

    /**
     * 当Surface发生变化的时候
     *
     * @param width  Surface的宽
     * @param height Surface的高
     */
    void onSurfaceChanged(int width, int height);

    /**
     * 重新绘制帧
     *
     * @param st SurfaceTexture
     */
    void onDrawFrame(SurfaceTexture st);
}
