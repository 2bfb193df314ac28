/*
 * A SoundPool of up to four streams on the music stream backs a map from the caller's sound index
 * to the pool's load id. initSounds must run before the other methods, and playSound records the
 * stream that stopPlay later stops.
 */
package com.ixvavan;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Loads the meditation sounds from R.raw into a SoundPool under the app's own sound ids, plays
 * them and stops the one playing.
 */
public class SoundManager {

	private SoundPool mSoundPool;
	private SparseIntArray mSoundPoolMap;
	private Context mContext;
	private int mStreamId;

	public void initSounds(Context theContext) {
		mContext = theContext;
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new SparseIntArray();
	}

	public boolean soundLoaded(int index) {
		return mSoundPoolMap.indexOfKey(index) >= 0;
	}

	public void addSound(int index, int soundId) {
		mSoundPoolMap.put(index, mSoundPool.load(mContext, soundId, 1));
	}

	public void playSound(int index) {
		// Each play overwrites the stored stream id, so stopPlay reaches only the latest playback.
		mStreamId = mSoundPool.play(mSoundPoolMap.get(index), 1f, 1f, 1, 0, 1f);
	}

	public void stopPlay() {
		mSoundPool.stop(mStreamId);
	}
}
