package com.zalrivia.caisse;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays short sounds from raw resources through a SoundPool. Each sound is loaded once under an
 * index of the caller's choice and played by that index.
 */
public class SoundManager {
	private SoundPool mSoundPool;
	private SparseIntArray mSoundIds;
	private AudioManager mAudioManager;
	private Context mContext;

	public void initSounds(Context theContext) {
		mContext = theContext;
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundIds = new SparseIntArray();
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public void addSound(int index, int soundResId) {
		mSoundIds.put(index, mSoundPool.load(mContext, soundResId, 1));
	}

	/**
	 * Plays at the current media volume, once, at normal speed.
	 */
	public void playSound(int index) {
		float volume = (float) mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mSoundPool.play(mSoundIds.get(index), volume, volume, 1, 0, 1f);
	}
}
