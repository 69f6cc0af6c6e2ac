/*
 * Plays a sound as soon as SoundPool finishes loading it. Mode 0 loops the sound without end and
 * stores the stream id in RunTrackFragment.soundStreamId so it can be stopped later. Any other
 * mode plays it once.
 */
package app.run;

import android.media.SoundPool;

/**
 * 音频加载完成监听器
 */
public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final int mode;

    public SoundLoadListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        switch (mode) {
            case 0:
                // 循环播放提示音（返回streamId，后续可 stop）
                RunTrackFragment.soundStreamId = soundPool.play(
                        sampleId,  // 音频 ID
                        1.0f,       // 左声道音量
                        1.0f,       // 右声道音量
                        1,          // 优先级
                        -1,         // 循环次数：-1 = 无限循环
                        1.0f        // 播放速度
                );
                break;
            default:
                // 播放一次提示音
                soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
                break;
        }
    }
}
