/*
 * Wraps the system AudioManager as one shared instance that switches call audio between speaker,
 * earpiece and headset routes and steps volume up or down. The constructor puts system audio into
 * a call mode, so the first getManager() call already changes device audio state. The change
 * methods record the chosen route in currentMode and set the system mode and speakerphone flag,
 * and resetAudio returns the system to normal mode. The volume methods without a Context adjust
 * the voice-call stream, and those with one set the music stream.
 */
package com.zentaria.baselib;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public class AudioControlManager {
    /**
     * Route codes reported by getCurrentMode; these are this class's own values, not AudioManager
     * constants.
     */
    private static final int MODE_SPEAKER = 0;//扬声器模式
    private static final int MODE_HEADSET = 1;//耳机模式
    private static final int MODE_EARPIECE = 2;//听筒模式
    private static AudioControlManager instance;
    private AudioManager audioManager;
    private int currentMode = MODE_SPEAKER;

    private AudioControlManager(){
        initAudioManager();
    }

    private static class AudioControlManagerHolder{
        private static AudioControlManager instance = new AudioControlManager();
    }

    public static AudioControlManager getManager(){
        if (instance == null){
            // Reading the holder's field loads that nested class, which creates the instance once;
            // later calls return the cached field.
            instance = AudioControlManagerHolder.instance;
        }
        return instance;
    }

    /**
     * 初始化音频管理器
     */
    public void initAudioManager(){
        // 获取系统音频管理器
        audioManager = (AudioManager) AppUtils.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // API 11及以上
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            // API 11以下  设置通话模式
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    /**
     * 获取当前模式
     * */
    public int getCurrentMode(){
        return currentMode;
    }

    /**
     * 切换扬声器模式
     * */
    public void changeToSpeakerMode(){
        currentMode = MODE_SPEAKER;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * 切换听筒模式
     * */
    public void changeToEarpieceMode(){
        currentMode = MODE_EARPIECE;
        audioManager.setMode(AudioManager.MODE_IN_CALL);//设置成听筒模式
        audioManager.setSpeakerphoneOn(false);//关闭扬声器
    }

    /**
     * 恢复正常模式
     * */
    public void resetAudio(){
        // Only the system mode changes here; currentMode and the speakerphone flag keep their last
        // values.
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }


    /**
     * 切换耳机模式
     * */
    public void changeToHeadsetMode(){
        currentMode = MODE_HEADSET;
        // Leaves the system mode as it was and only turns the speakerphone off.
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * 增加音量
     * */
    public void raiseVolume(){
        // The bound check skips a raise at the maximum; each adjust call moves the stream one step
        // and shows the system volume UI.
        if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                < audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)){
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * 减小音量
     * */
    public void lowerVolume(){
        if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 0){
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * 增加音量
     * */
    public void raiseVolume(Context context){
        setVolume(context,true);
    }

    /**
     * 减小音量
     * */
    public void lowerVolume(Context context){
        setVolume(context,false);
    }

    /**
     * 设置音量
     * */
    private void setVolume(Context context,boolean flag){
        //获得当前音量
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // 增加或减小音量
        if (flag){
            // Steps the music stream by one from its current level. For example, with max 15,
            // raising from 15 gives 16, which fails the range check below, so nothing is set.
            // Lowering from 0 gives -1 and is ignored the same way.
            current = current + 1;
        }else {
            current = current - 1;
        }
        //获得最大音量
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        //判断音量的范围
        if (current >= 0 && current <= max){
            //设置到系统的音量服务中去
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    current, AudioManager.FLAG_SHOW_UI);
        }
    }

}
